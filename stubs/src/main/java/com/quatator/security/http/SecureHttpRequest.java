// Stand-in for the host platform's com.quatator.security.http.SecureHttpRequest: here only its cache directory.
package com.quatator.security.http;

import com.quatator.cache.CacheDirectory;
import com.quatator.utils.AppProperties;

import java.io.File;

/**
 * Gives the folder where uploaded and outgoing files are cached (setting cache_directory, default the
 * system temporary folder's intkit-cache).
 */
public final class SecureHttpRequest {

    private SecureHttpRequest() {
    }

    public static CacheDirectory getCacheDirectory() {
        String path = AppProperties.getAppProperties().getStringProperty("cache_directory",
            new File(System.getProperty("java.io.tmpdir"), "intkit-cache").getPath());
        return new CacheDirectory(new File(path));
    }
}
