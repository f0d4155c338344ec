package com.quatator.intkit.core;

import com.quatator.utils.AppProperties;

/**
 * Thin helper class for the centralized integration kit enablement feature
 * 
 */
public final class IntegrationKitFeature {
	
	/**
	 * Do not allow construction
	 */
	private IntegrationKitFeature() {}
		
	/**
	 * Internal lookup helper... gets the boolean value of the referenced property (prefix and suffix will be combined)
	 * 
	 * @return boolean value
	 */
	public static boolean isEnabled(String prefix) {
			
		// Build the search string
		final String property = prefix + ".enable_integration_kits";
		
		// Missing property defaults to false. Example: prefix ACCOUNT reads
		// ACCOUNT.enable_integration_kits.
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(property, false);
	}
	
    /**
	 * @return boolean value  indicating whether account integration should be enabled
	 */ 
	public static boolean isAccountIntegrationEnabled() {
		// Account integration is enabled only when ACCOUNT.enable_integration_kits is true.
		return isEnabled("ACCOUNT");
	}	
}
