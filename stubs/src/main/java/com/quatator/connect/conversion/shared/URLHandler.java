// Stand-in for the host platform's com.quatator.connect.conversion.shared.URLHandler: the USERINFO token of upload URLs.
package com.quatator.connect.conversion.shared;

import com.quatator.connect.security.AuthenticationException;
import com.quatator.connect.security.UserCredentials;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.exception.SecurityException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and reads the user parameters carried by upload URLs: {@code name=value} pairs separated by commas.
 */
public final class URLHandler {

    private URLHandler() {
    }

    /** @return the pairs of "a=1,b=2" as a map (a pair without '=' maps to "") */
    public static Map<String, String> generateMapFromURLParameters(String parameters) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (parameters != null) {
            for (String pair : parameters.split(",")) {
                int at = pair.indexOf('=');
                if (at < 0) {
                    map.put(pair.trim(), "");
                } else {
                    map.put(pair.substring(0, at).trim(), pair.substring(at + 1).trim());
                }
            }
        }
        return map;
    }

    /**
     * @return {@code USERINFO=<token>}, the token being the encrypted pairs USERID, PASSWORD (Base64) and
     * CREATIONTIME of the credentials
     */
    public static String encryptUserCredentials(UserCredentials credentials) throws AuthenticationException {
        String password = credentials.getPassword() == null ? ""
                : Base64.getEncoder().encodeToString(credentials.getPassword().getBytes(StandardCharsets.UTF_8));
        try {
            return "USERINFO=" + EncryptionHelper.get().encrypt("USERID=" + credentials.getUserId() + ",PASSWORD=" + password
                    + ",CREATIONTIME=" + System.currentTimeMillis());
        } catch (SecurityException e) {
            throw new AuthenticationException(e);
        }
    }
}
