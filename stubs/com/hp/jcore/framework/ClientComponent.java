/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

/**
 * A component that a framework's ComponentMgr starts, names and hands out the interface of.
 */
public abstract class ClientComponent {

    public abstract void initialize(ComponentInfo info, ComponentMgr mgr);

    public abstract String getName();

    public abstract Object getInterface();

    public abstract void shutdown();

    /**
     * The component's self-check, run by ComponentMgr.unitTest; none by default.
     */
    protected void unitTest() {
    }
}
