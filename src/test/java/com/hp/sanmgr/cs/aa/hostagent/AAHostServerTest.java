/*
 * Runs AAHostServer against an in-process management server. Each test registers both frameworks
 * by UniqueID and takes the host's interface from its component manager. It then drives logins,
 * cached checks, ageing, A&A events and shutdown. Tests reach into the host's cache to force stale
 * entries, and poll with bounded sleeps where work is expected in the background.
 */
package com.hp.sanmgr.cs.aa.hostagent;

import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.sanmgr.cs.aa.managementserver.AAServerComponent;
import com.hp.sanmgr.cs.aa.managementserver.PermissionCheck;
import com.hp.sanmgr.cs.aa.managementserver.PrincipalToken;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Each job of the component, run through a management server framework with the A&A stand-in and
 * a host framework that starts AAHostComponent, as the host agent joins them.
 */
public class AAHostServerTest {

    /**
     * The A&A stand-in with its open sessions counted, and a slow login or failing permission
     * fetch on request.
     */
    static class TestAAServer extends AAServerComponent {
        /**
         * When set, every fetch throws, including loggedOut's, so that helper is meaningful only
         * while this is false.
         */
        boolean failPermissions;
        long loginDelay;

        TestAAServer(Properties users) {
            super(users);
        }

        int sessions() {
            return loggedIn.size();
        }

        /**
         * Not synchronized, so the sleep holds no monitor and concurrent logins overlap; an
         * interrupt only ends the delay early.
         */
        public PrincipalToken login(String username, String password) {
            try {
                Thread.sleep(loginDelay);
            }
            catch (InterruptedException ie) {
            }
            return super.login(username, password);
        }

        public PermissionCheck getCachedPrincipalPermissions(PrincipalToken token) throws RemoteException {
            if (failPermissions)
                throw new RemoteException("permissions not available");
            return super.getCachedPrincipalPermissions(token);
        }
    }

    protected ServerFramework managementServer;
    protected ServerFramework host;
    protected TestAAServer aaServer;
    protected AAHostServer hostServer;

    @Before
    public void start() throws Exception {
        Properties users = new Properties();
        FileInputStream in = new FileInputStream("stubs/users.properties");
        users.load(in);
        in.close();
        // The management server starts first, so its UniqueID is registered before the host
        // component starts.
        managementServer = framework("ManagementServer", null);
        aaServer = new TestAAServer(users);
        managementServer.getComponentMgr().startComponent(aaServer);
        host = framework("HostAgent", "ManagementServer");
        host.getComponentMgr().startComponent(new AAHostComponent());
        hostServer = (AAHostServer)host.getComponentMgr().getInterface(AAHostComponent.NAME);
    }

    @After
    public void stop() {
        // The host goes first, while the management server can still take the logouts of its
        // cached tokens.
        host.shutdown();
        managementServer.shutdown();
    }

    /**
     * A null managementServerId leaves MANAGEMENT_SERVER_UID unset, giving a host with no server
     * to join.
     */
    protected ServerFramework framework(String id, String managementServerId) {
        ServiceDescriptor descriptor = new ServiceDescriptor();
        descriptor.setStringValue("UniqueID", id);
        if (managementServerId != null)
            descriptor.setStringValue("MANAGEMENT_SERVER_UID", managementServerId);
        return new ServerFramework(descriptor);
    }

    /**
     * Matches by user name, not by key; null when that user has no cached entry.
     */
    protected AAHostServer.TokenCacheEntry entry(String username) {
        Enumeration e = hostServer.tokenCache.elements();
        while (e.hasMoreElements()) {
            AAHostServer.TokenCacheEntry entry = (AAHostServer.TokenCacheEntry)e.nextElement();
            if (entry.permissionCheck.getUserName().equals(username))
                return entry;
        }
        return null;
    }

    /**
     * The server refuses to build permissions for any token not in its session table, which marks
     * the token as logged out.
     */
    protected boolean loggedOut(PrincipalToken token) {
        try {
            aaServer.getCachedPrincipalPermissions(token);
            return false;
        }
        catch (RemoteException re) {
            return true;
        }
    }

    @Test
    public void startGivesTheServerOnlyWithAManagementServer() throws Exception {
        assertEquals(2, hostServer.getComponentStatus(true).getGeneralStatus());
        assertEquals(500, hostServer.getSuggestedTimeout());

        // Without MANAGEMENT_SERVER_UID the component starts but offers no interface.
        ServerFramework bare = framework("BareHost", null);
        bare.getComponentMgr().startComponent(new AAHostComponent());
        assertNull(bare.getComponentMgr().getInterface(AAHostComponent.NAME));
        bare.shutdown();
    }

    @Test
    public void loginAsksTheManagementServer() throws Exception {
        assertNotNull(hostServer.login("Guest", "Guest"));
        assertNull(hostServer.login("Guest", "wrong"));
        // Once shut down, the UniqueID is unregistered, so the host cannot log on and must throw
        // rather than return null.
        managementServer.shutdown();
        try {
            hostServer.login("Guest", "Guest");
            fail("no management server, yet no RemoteException");
        }
        catch (RemoteException expected) {
        }
    }

    @Test
    public void checkPermissionNeedsEveryBitAndIsCached() throws Exception {
        // Assumes the users file grants Guest bit 1 but not bit 2 here: mask 3 fails since 1 & 3
        // is 1; an ungranted category or a wrong password also gives false.
        assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
        assertFalse(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 3L));
        assertFalse(hostServer.checkPermission("Guest", "Guest", "OTHER_MAP", 1L));
        assertFalse(hostServer.checkPermission("Guest", "wrong", "GENERAL_PERMISSION_MAP", 1L));

        managementServer.shutdown();
        // Only a cached user can still be answered.
        assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
        try {
            hostServer.checkPermission("Administrator", "Administrator", "GENERAL_PERMISSION_MAP", 1L);
            fail("not cached and no management server, yet no RemoteException");
        }
        catch (RemoteException expected) {
        }
    }

    @Test
    public void staleEntryIsAnsweredThenRenewedAndOthersPurged() throws Exception {
        hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L);
        hostServer.checkPermission("Administrator", "Administrator", "GENERAL_PERMISSION_MAP", 1L);
        // Backdating both entries 5000 ms against a 1000 ms interval makes them stale at once.
        hostServer.cacheAgeOutInterval = 1000;
        AAHostServer.TokenCacheEntry guest = entry("Guest");
        AAHostServer.TokenCacheEntry admin = entry("Administrator");
        guest.timeStamp -= 5000;
        admin.timeStamp -= 5000;

        // The stale entry answers immediately; renewal and purging are then polled for up to 100 ×
        // 50 ms.
        assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
        for (int i = 0; i < 100 && entry("Administrator") != null; i++)
            Thread.sleep(50);
        assertNull(entry("Administrator"));
        // Both old tokens must be logged out, and Guest's entry must hold a new, live token.
        assertTrue(loggedOut(admin.principalToken));
        assertTrue(loggedOut(guest.principalToken));
        assertNotSame(guest.principalToken, entry("Guest").principalToken);
        assertFalse(loggedOut(entry("Guest").principalToken));
    }

    @Test
    public void checkWithoutEventRegistrationLogsItsTokenOut() throws Exception {
        managementServer.shutdown();
        // The initializer runs after the superclass constructor, so this framework replaces the
        // old one under the same UniqueID but offers no event server to subscribe to.
        managementServer = new ServerFramework(managementServer.getServiceDescriptor()) {
            {
                eventServer = null;
            }
        };
        managementServer.getComponentMgr().startComponent(aaServer);
        // The check still answers, yet nothing is cached and the login's token is given back.
        assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
        assertEquals(0, hostServer.tokenCache.size());
        assertEquals(0, aaServer.sessions());
    }

    @Test
    public void staleEntryIsRenewedOnceForSeveralChecks() throws Exception {
        hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L);
        hostServer.cacheAgeOutInterval = 1000;
        AAHostServer.TokenCacheEntry guest = entry("Guest");
        guest.timeStamp -= 5000;
        // A 300 ms login keeps the renewal running across the three checks, so a duplicate renewal
        // would leave an extra session.
        aaServer.loginDelay = 300;
        for (int i = 0; i < 3; i++)
            assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
        // The extra 500 ms lets any duplicate login finish before sessions are counted.
        for (int i = 0; i < 100 && entry("Guest") == guest; i++)
            Thread.sleep(50);
        Thread.sleep(500);
        assertEquals(1, aaServer.sessions());
    }

    @Test
    public void staleEntryIsDroppedWhenItsPermissionsCannotBeFetched() throws Exception {
        hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L);
        hostServer.cacheAgeOutInterval = 1000;
        entry("Guest").timeStamp -= 5000;
        // When the fetch fails, both the stale token and the renewal's token are expected to be
        // logged out.
        aaServer.failPermissions = true;
        assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
        for (int i = 0; i < 100 && aaServer.sessions() > 0; i++)
            Thread.sleep(50);
        assertEquals(0, aaServer.sessions());
        aaServer.failPermissions = false;
        assertTrue(hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L));
    }

    @Test
    public void eventsChangeOrDropCachedEntries() throws Exception {
        hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L);
        hostServer.checkPermission("Administrator", "Administrator", "GENERAL_PERMISSION_MAP", 1L);
        AAHostServer.TokenCacheEntry guest = entry("Guest");

        aaServer.setPermission("Guest", "GENERAL_PERMISSION_MAP", 3L);
        assertSame(guest, entry("Guest"));
        assertTrue(guest.permissionCheck.checkPermission("GENERAL_PERMISSION_MAP", 3L));

        // Event 2 drops only that user's entry; event 4 drops Administrator's.
        aaServer.setPassword("Guest", "new");
        assertNull(entry("Guest"));
        assertNotNull(entry("Administrator"));
        aaServer.removeUser("Administrator");
        assertNull(entry("Administrator"));
    }

    @Test
    public void managementServerElsewhereIsReachedThroughAuthorizedClients() throws Exception {
        managementServer.getServiceDescriptor().setStringValue("SERVER_HOST", "ms-host");
        host.getServiceDescriptor().setStringValue("AUTHORIZED_CLIENTS", "other-host, ms-host");
        assertNotNull(hostServer.login("Guest", "Guest"));
    }

    @Test
    public void selfCheckTracesTheFourResults() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Tracer output goes to System.out, captured here and restored in finally even if the wait
        // throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            host.getComponentMgr().unitTest(AAHostComponent.NAME);
            for (int i = 0; i < 100 && buffer.toString().indexOf("FINISHED") < 0; i++)
                Thread.sleep(50);
        }
        finally {
            System.setOut(out);
        }
        // Gathers the word after each "should be X:" in order.
        Matcher results = Pattern.compile("should be \\w+: (\\w+)").matcher(buffer.toString());
        String values = "";
        while (results.find())
            values += results.group(1)+" ";
        assertEquals("true false true true ", values);
    }

    @Test
    public void shutdownLogsCachedTokensOut() throws Exception {
        hostServer.checkPermission("Guest", "Guest", "GENERAL_PERMISSION_MAP", 1L);
        PrincipalToken token = entry("Guest").principalToken;
        // The token must be logged out at the still-running server; stop() later shuts the host
        // down again.
        host.shutdown();
        assertTrue(loggedOut(token));
    }
}
