/*
 * Runs four permission checks against an AAHostServer on its own thread, tracing each result
 * beside the outcome expected, for two users with masks 1 and 3 each.
 */
package com.hp.sanmgr.cs.aa.hostagent;

import java.rmi.RemoteException;

public class AAHostServerUnitTest implements Runnable{

    protected AAHostServer server;

    public AAHostServerUnitTest(AAHostServer server) {
        this.server = server;
    }

    public void run() {
        // Yielding twice gives other threads a chance to run before the checks start; it does not
        // wait for any particular event.
        Thread.yield();
        Thread.yield();

        System.out.println("AAHostSERverUnitTest STARTING#####");
        try {
            boolean val = server.checkPermission("Guest","Guest","GENERAL_PERMISSION_MAP", 1L);
            AAHostServer.trace(5, "First permission check: should be true: "+val);
            val = server.checkPermission("Guest","Guest","GENERAL_PERMISSION_MAP", 3L);
            AAHostServer.trace(5, "First permission check: should be false: "+val);
            val = server.checkPermission("Administrator","Administrator","GENERAL_PERMISSION_MAP", 1L);
            AAHostServer.trace(5, "Second permission check: should be true: "+val);
            val = server.checkPermission("Administrator","Administrator","GENERAL_PERMISSION_MAP", 3L);
            AAHostServer.trace(5, "Second permission check: should be true: "+val);
        }
        catch (RemoteException re) {
            AAHostServer.stackTrace(3, "RemoteException caught: "+re, re);
        }
        System.out.println("AAHostSErverUnitTest FINISHED @####");
    }
}
