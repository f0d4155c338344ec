// Stand-in for the host platform's com.quatator.constants.PageConstantsProvider: the portal's fixed page names, from settings.
package com.quatator.constants;

import com.quatator.utils.AppProperties;

/** Page names (settings {@code login_page}, {@code password_change_page}) and the return-to request attribute. */
public final class PageConstantsProvider {

    private PageConstantsProvider() {
    }

    public static String getLoginPage() {
        return AppProperties.getAppProperties().getStringProperty("login_page", "/login.jsp");
    }

    public static String getPasswordChangePage() {
        return AppProperties.getAppProperties().getStringProperty("password_change_page", "/changePassword.jsp");
    }

    public static String getReturnToPageAttributeName() {
        return "RETURN_TO_PAGE";
    }
}
