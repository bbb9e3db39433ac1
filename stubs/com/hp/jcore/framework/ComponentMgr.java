/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

import java.util.Hashtable;

/**
 * Starts a framework's components and hands out their interfaces by name.
 */
public class ComponentMgr {

    protected ServerFramework framework;
    Hashtable components = new Hashtable();

    ComponentMgr(ServerFramework framework) {
        this.framework = framework;
    }

    public ServerFramework getFramework() {
        return framework;
    }

    /**
     * "EVENT_SERVER" is the framework's event server; other names, the interface of the started
     * component of that name; else null.
     */
    public Object getInterface(String name) {
        if (name.equals("EVENT_SERVER"))
            return framework.eventServer;
        ClientComponent component = (ClientComponent)components.get(name);
        return component == null ? null : component.getInterface();
    }

    public void startComponent(ClientComponent component) {
        component.initialize(new ComponentInfo(), this);
        components.put(component.getName(), component);
    }

    public void unitTest(String name) {
        ((ClientComponent)components.get(name)).unitTest();
    }
}
