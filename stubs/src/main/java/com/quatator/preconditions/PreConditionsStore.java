// Stand-in for the host platform's com.quatator.preconditions.PreConditionsStore: the thread's PreConditions.
package com.quatator.preconditions;

import com.quatator.domXML.APDataCollection;
import com.quatator.product.VersionKey;
import com.quatator.shared.APException;

import java.sql.Connection;

/** Binds PreConditions to the current thread. */
public final class PreConditionsStore {

    private static final ThreadLocal<PreConditions> CURRENT = new ThreadLocal<>();

    private PreConditionsStore() {
    }

    public static PreConditions getPreConditions() {
        return CURRENT.get();
    }

    public static void setPreConditions(PreConditions preConditions) {
        if (preConditions == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(preConditions);
        }
    }

    /** The platform saves the rule state with the work item; the stand-in keeps it only on the thread. */
    public static void persist(PreConditions preConditions, Connection connection) {
        setPreConditions(preConditions);
    }

    /** PreConditions on the work item's data, bound to the thread. */
    public static PreConditions acquire(VersionKey versionKey, APDataCollection dataCollection, Connection connection,
            boolean forUpdate) throws APException {
        PreConditions pc = PreConditionsFactoryDispenser.getPreConditionsFactoryInstance().create(versionKey);
        pc.attach(dataCollection, true);
        setPreConditions(pc);
        return pc;
    }
}
