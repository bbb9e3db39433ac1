/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

/**
 * The component manager of a framework reached through a ClientFramework.
 */
public class ClientComponentMgr {

    protected ComponentMgr serverMgr;

    ClientComponentMgr(ComponentMgr serverMgr) {
        this.serverMgr = serverMgr;
    }

    public Object getServerInterface(String name) {
        return serverMgr.getInterface(name);
    }
}
