// Stand-in for the host platform's com.quatator.servlets.base.RequestHelper: request helpers; here the file attachment cache folder.
package com.quatator.servlets.base;

import com.quatator.utils.AppProperties;

import java.io.File;

/**
 * Request helpers of the platform.
 */
public final class RequestHelper {

    private RequestHelper() {
    }

    /**
     * @return the folder for cached file attachments: setting {@code file_attachment_cache_directory}, default
     *         {@code target/fileattachment-cache}
     */
    public static File getFileAttachmentCacheDirectory() {
        File dir = new File(AppProperties.getAppProperties().getStringProperty("file_attachment_cache_directory",
                "target/fileattachment-cache"));
        dir.mkdirs();
        return dir;
    }
}
