// Stand-in for the host platform's com.quatator.shutdown.IResourceDestroyer: a resource released when the application stops.
package com.quatator.shutdown;

import com.quatator.shared.APException;

/**
 * A resource that lets go of what it holds when the application shuts down.
 */
public interface IResourceDestroyer {

    void release() throws APException;
}
