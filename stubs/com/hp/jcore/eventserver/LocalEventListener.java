/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.eventserver;

/**
 * Receives the events of its category whose id has a bit in mask.
 */
public abstract class LocalEventListener {

    protected long mask;

    public LocalEventListener(long mask) {
        this.mask = mask;
    }

    public abstract void processEvent(SEvent event);
}
