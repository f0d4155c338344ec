// Stand-in for the host platform's com.quatator.account.AccountManagementFeature: whether the portal keeps accounts (setting account_management.enabled).
package com.quatator.account;

import com.quatator.utils.AppProperties;

public final class AccountManagementFeature {

    private static final AccountManagementFeature INSTANCE = new AccountManagementFeature();

    public static AccountManagementFeature get() {
        return INSTANCE;
    }

    public boolean isOn() {
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("account_management.enabled", false);
    }
}
