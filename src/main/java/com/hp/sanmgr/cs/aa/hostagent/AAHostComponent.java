/*
 * Wraps an AAHostServer as a framework client component: initialize builds the server from the
 * component manager, getInterface hands it out, shutdown releases it, and unitTest runs checks
 * against it on a separate thread.
 */
package com.hp.sanmgr.cs.aa.hostagent;

import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;

import java.rmi.RemoteException;

public class AAHostComponent extends ClientComponent {

    public final static String NAME = "AAHostComponent";
    protected AAHostServer hostServer;

    public void initialize(ComponentInfo info, ComponentMgr mgr) {
        // A failed construction is only printed, leaving hostServer null, so getInterface then
        // returns null and shutdown skips it.
        try {
            hostServer = new AAHostServer(mgr);
        }
        catch (RemoteException re) {
            System.err.println("RemoteException caught creating AAHostServer: "+re);
        }
        catch (RuntimeException rr) {
            System.err.println("RuntimeException caught creating AAHostServer: "+rr);
        }
    }

    public String getName() {
        return NAME;
    }

    protected void unitTest() {
        AAHostServerUnitTest tester = new AAHostServerUnitTest(hostServer);
        Thread t = new Thread(tester);
        t.start();
    }

    public Object getInterface() {
        return hostServer;
    }

    public void shutdown() {
        if (hostServer!=null)
            hostServer.shutdown();
    }
}
