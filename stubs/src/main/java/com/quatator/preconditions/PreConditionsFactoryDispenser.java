// Stand-in for the host platform's com.quatator.preconditions.PreConditionsFactoryDispenser: hands out the PreConditions factory.
package com.quatator.preconditions;

/** The factory makes empty PreConditions (no data yet). */
public final class PreConditionsFactoryDispenser {

    private static final IPreConditionsFactory FACTORY = versionKey -> new PreConditions(null);

    private PreConditionsFactoryDispenser() {
    }

    public static IPreConditionsFactory getPreConditionsFactoryInstance() {
        return FACTORY;
    }
}
