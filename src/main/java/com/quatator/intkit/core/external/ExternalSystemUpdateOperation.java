package com.quatator.intkit.core.external;

import com.quatator.threading.ThreadLocalStorage;

/**
 *  This is a utility class that can be used to indicate that system update 
 *  is taking place.
 *  
 *  NOTE: In order to keep the implementation simple, this class has a 
 *  Thread-local implementation scheme. The indicator is kept per thread.
 */
public final class ExternalSystemUpdateOperation {
    
    /**
     * This thread-local storage variable keeps track of whether an external update
     * system operation is executing in the current thread.
     */
    private static final ThreadLocalStorage<Boolean> EXTERNAL_SYSTEM_UPDATE_OPERATION_STORE = new ThreadLocalStorage<Boolean>();
    
    /**
     * Do not allow construction
     */
    private ExternalSystemUpdateOperation() {}
    
    /**
     * Indicates whether external system update is taking place.
     * @return boolean
     */
    public static boolean isInEffect() {
    	
        Boolean isInEffect = EXTERNAL_SYSTEM_UPDATE_OPERATION_STORE.get();
        // A thread that never set the flag, or was cleared, reports false.
        return isInEffect != null ? isInEffect.booleanValue() : false;
    }
    
    /**
     * Sets the in-effect indicator for external system update.
     * @param isInEffect  boolean
     */
    public static void setIsInEffect(boolean isInEffect) {
    	
    	// The flag is per thread and persists until clear is called; pooled threads keep it across
    	// tasks unless cleared.
    	EXTERNAL_SYSTEM_UPDATE_OPERATION_STORE.set(isInEffect);
    }
    
    /**
     * Clears all external system update settings in the current thread.
     */
    public static void clear() {
    	
        EXTERNAL_SYSTEM_UPDATE_OPERATION_STORE.clear();
    }
}
