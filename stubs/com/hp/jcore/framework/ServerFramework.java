/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.logger.LocalLoggerService;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One framework process. The running frameworks, by UniqueID, stand for the network.
 */
public class ServerFramework {

    static Hashtable frameworks = new Hashtable();

    protected ServiceDescriptor serviceDescriptor;
    protected ComponentMgr componentMgr;
    protected LocalEventServer eventServer = new LocalEventServer();
    protected LocalLoggerService loggerService = new LocalLoggerService();

    public ServerFramework(ServiceDescriptor descriptor) {
        serviceDescriptor = descriptor;
        componentMgr = new ComponentMgr(this);
        frameworks.put(descriptor.getStringValue("UniqueID"), this);
    }

    public ServiceDescriptor getServiceDescriptor() {
        return serviceDescriptor;
    }

    public boolean isJava2() {
        return true;
    }

    public ComponentMgr getComponentMgr() {
        return componentMgr;
    }

    public LocalLoggerService getLoggerService() {
        return loggerService;
    }

    /**
     * Shuts the components down; the framework can no longer be reached.
     */
    public void shutdown() {
        Enumeration e = componentMgr.components.elements();
        while (e.hasMoreElements())
            ((ClientComponent)e.nextElement()).shutdown();
        frameworks.remove(serviceDescriptor.getStringValue("UniqueID"));
        System.out.println("ServerFramework "+serviceDescriptor.getStringValue("UniqueID")+" shut down");
    }
}
