// Stand-in for the host platform's com.quatator.shutdown.ApplicationShutdownOfficer: keeps the resources to release at shutdown.
package com.quatator.shutdown;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the resources registered for release when the application stops.
 */
public final class ApplicationShutdownOfficer {

    private static final ApplicationShutdownOfficer INSTANCE = new ApplicationShutdownOfficer();

    private final List<IResourceDestroyer> destroyers = new ArrayList<IResourceDestroyer>();

    private ApplicationShutdownOfficer() {
    }

    public static ApplicationShutdownOfficer getApplicationShutdownOfficer() {
        return INSTANCE;
    }

    public synchronized void register(IResourceDestroyer destroyer) {
        destroyers.add(destroyer);
    }
}
