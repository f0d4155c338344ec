// Stand-in for the host platform's com.quatator.database.locking.RecordLock: the outcome of a lock request (1 = locked).
package com.quatator.database.locking;

public class RecordLock {

    private final int locked;

    public RecordLock(int locked) {
        this.locked = locked;
    }

    public int getLocked() {
        return locked;
    }
}
