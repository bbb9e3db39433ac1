/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

import com.hp.jcore.util.ProfileDictionary;

/**
 * A client's logon to another framework, named by the target's UniqueID and, where the target
 * sets it, SERVER_HOST; without SERVER_HOST only frameworks on this host are reached.
 */
public class ClientFramework {

    protected ProfileDictionary config;
    protected ServiceDescriptor target;
    protected ServerFramework reached;

    public ClientFramework(ProfileDictionary config, ServiceDescriptor target) {
        this.config = config;
        this.target = target;
    }

    /**
     * 0 once logged on, else the reason it failed; the stand-in answers at once.
     */
    public int waitForLogon(long timeout) {
        ServerFramework framework = (ServerFramework)ServerFramework.frameworks.get(target.getStringValue("UniqueID"));
        if (framework == null)
            return 1;
        String wanted = target.getStringValue("SERVER_HOST");
        String host = framework.getServiceDescriptor().getStringValue("SERVER_HOST");
        if (wanted == null ? host != null && !host.equals("localhost") : !wanted.equals(host))
            return 2;
        reached = framework;
        return 0;
    }

    public ClientComponentMgr getComponentMgr() {
        return new ClientComponentMgr(reached.getComponentMgr());
    }

    public static String getLoginResultMsg(int status) {
        if (status == 1)
            return "no framework with that UniqueID is running";
        if (status == 2)
            return "the framework is not on the host asked for";
        return "status "+status;
    }
}
