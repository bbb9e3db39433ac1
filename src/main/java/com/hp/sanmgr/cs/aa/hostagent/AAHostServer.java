package com.hp.sanmgr.cs.aa.hostagent;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ComponentStatusIF;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.StatusContainer;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.sanmgr.cs.aa.managementserver.AAServerEncryptionAccessInterface;
import com.hp.sanmgr.cs.aa.managementserver.AAServerRemoteInterface;
import com.hp.sanmgr.cs.aa.managementserver.AbstractPermissionCheck;
import com.hp.sanmgr.cs.aa.managementserver.PermissionCheck;
import com.hp.sanmgr.cs.aa.managementserver.PermissionDefinition;
import com.hp.sanmgr.cs.aa.managementserver.PrincipalToken;
import com.hp.sanmgr.cs.util.AuthorizedClientList;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AAHostServer implements
                          AAHostAgentInterface,
                          ComponentStatusIF {

    /**
     * One cached login: the token to log out later, the permission set used to answer checks, and
     * the creation time used for age-out.
     */
    protected class TokenCacheEntry {
        PrincipalToken principalToken;
        PermissionCheck permissionCheck;
        long timeStamp;
        volatile boolean renewing;

        TokenCacheEntry(PrincipalToken tok, PermissionCheck check, long time) {
            principalToken = tok;
            permissionCheck = check;
            timeStamp = time;
        }

        public String toString() {
            StringBuffer buff = new StringBuffer("TokenCacheEntry:");
            buff.append("PrincipalToken: ").append(principalToken.toString()).append('\n');
            buff.append("PermissionCheck: ").append(permissionCheck.toString());

            return new String(buff);
        }
    }

    /**
     * Runs off the caller's thread when a cache hit is older than cacheAgeOutInterval; it renews
     * that entry, then sweeps the whole cache for other expired entries.
     */
    protected class StaleTokenPurger implements Runnable {
        protected String username;
        protected String password;
        protected TokenCacheEntry entry;

        StaleTokenPurger(String name, String pw, TokenCacheEntry entry) {
            username = name;
            password = pw;
            this.entry = entry;
        }

        public void run() {
            String cacheKey = cacheKey(username, password);
            AAServerRemoteInterface remoteServer = getAARemoteServer();
            if (remoteServer==null) {
                tracer.trace(2, "Error in StaleTokenPurger: could not get AAServerRemoteInterface!");
                entry.renewing = false;
                return;
            }

            // first replace the current stale cache entry with a renewed one
            PermissionCheck permCheck = null;
            PrincipalToken prinTok = null;
            try {
                // A failed login leaves prinTok null, which is treated below like invalid
                // credentials: the stale entry is kept rather than removed.
                prinTok = remoteServer.login(username, password);
            }
            catch (RemoteException re) {
                tracer.stackTrace(2, "RemoteException contacting MS.login in StaleTokenPurger: ", re);
            }
            if (prinTok != null) {
                try {
                    permCheck = remoteServer.getCachedPrincipalPermissions(prinTok);
                }
                catch (RemoteException rre) {
                    tracer.stackTrace(2, "RemoteException contacting MS.getCachedPrincipalPermissions in StaleTokenPurger: ", rre);
                }
                // clear the current entry
                try {
                    // The old token is logged out even if fetching the new permissions failed, in
                    // which case permCheck stays null.
                    remoteServer.logout(entry.principalToken);
                }
                catch(RemoteException re) {
                    tracer.stackTrace(2, "Error in StaleTokenPurger. RemoteException caught logging out stale PrincipalToken from MS: ", re);
                }
                // replace with new
                tokenCache.remove(cacheKey);
                // Only re-cached while event registration holds and the permissions were fetched;
                // without events a cached entry could miss permission changes, so the entry is
                // simply dropped and the new token logged out.
                if (totalEventRegistrationSuccess && permCheck != null)
                    tokenCache.put(cacheKey, new TokenCacheEntry(prinTok, permCheck, System.currentTimeMillis()));
                else {
                    try {
                        remoteServer.logout(prinTok);
                    }
                    catch(RemoteException re) {
                        tracer.stackTrace(2, "Error in StaleTokenPurger. RemoteException caught logging out unused PrincipalToken from MS: ", re);
                    }
                }
            }
            else {
                tracer.trace(2, "Error renewing stale cache entry in StaleTokenPurger. User credentials no longer seem to be valid. Username:"+username);
            }

            // Then run through whole cache and purge any other stale entries
            synchronized(tokenCache) {
                // The lock keeps updatePermissions and principalCredentialsChanged from changing
                // the table during the sweep; removals are deferred to a second pass because the
                // table cannot be changed while its keys are being enumerated.
                Enumeration enumeration = tokenCache.keys();
                Vector remove = new Vector();
                String key = null;
                TokenCacheEntry tokenCacheEntry = null;
                long now = System.currentTimeMillis();
                while (enumeration.hasMoreElements()) {
                    key = (String)enumeration.nextElement();
                    tokenCacheEntry = (TokenCacheEntry)tokenCache.get(key);
                    if ((now - tokenCacheEntry.timeStamp) > cacheAgeOutInterval) {
                        try {
                            remoteServer.logout(tokenCacheEntry.principalToken);
                        }
                        catch (RemoteException re) {
                            tracer.stackTrace(2, "Could not age out stale cache entry in StaleTokenPurger for entry "+tokenCacheEntry, re);
                            // An entry whose remote logout failed stays cached so the token is not
                            // lost; a later sweep tries it again.
                            continue;
                        }
                        remove.add(key);
                    }
                }
                // Now purge the stale entries
                enumeration = remove.elements();
                Object obj = null;
                while (enumeration.hasMoreElements()) {
                    obj = enumeration.nextElement();
                    // the cache key contains the password, so it is not logged
                    if (tokenCache.remove(obj) == null)
                        tracer.trace(3, "Problem in StaleTokenPurger: could not remove cache entry for key");
                }
            }
            // a stale entry still cached may be renewed again by a later check
            entry.renewing = false;
        }
    }

    /**
     * Age-out limit in milliseconds: 3600000 ms = 60 min.
     */
    protected int cacheAgeOutInterval = 3600000; // 1 hour
    protected ComponentMgr componentManager;
    protected ServiceDescriptor managementServerTarget;
    protected ProfileDictionary clientFrameworkConfig;
    /**
     * Milliseconds to wait for a ClientFramework logon, per attempt.
     */
    protected final long TIMEOUT = 8000;

    protected static Tracer tracer;

    protected ServerFramework serverFramework;
    protected LocalEventServer eventServer;
    protected HostEventListener hostEventListener;
    protected StatusContainer statusContainer;

    protected boolean remoteEventRegistration;
    /**
     * Latched true on the first successful registration and never reset; caching is allowed only
     * while it is true.
     */
    protected boolean totalEventRegistrationSuccess;

    /**
     * Keyed by cacheKey(username, password), so a changed password never hits an old entry.
     */
    protected Hashtable tokenCache;

    // Constants used to match parameters in the service descriptor
    protected final String MANAGEMENT_SERVER_UID = "MANAGEMENT_SERVER_UID";
    protected final String AA_SERVER_COMPONENT = "AAServerComponent";
    protected final String UNIQUE_ID = "UniqueID";
    protected final String EVENT_SUBSCRIBER = "AA_Host";

    /**
     * This is the constructor for this object.
     *
     * @param mgr    The component manager reference for this server.
     * @exception RemoteException Throws a remote execption on any exceptional condition.
     */
    public AAHostServer(ComponentMgr mgr) throws RemoteException {

        componentManager = mgr;
        statusContainer = new StatusContainer();
        // The general status stays 2 unless initializeRemoteConnectivity fails, which sets it to
        // 4.
        statusContainer.setGeneralStatus(2);
        tokenCache = new Hashtable();
        clientFrameworkConfig = new ProfileDictionary();

        // Initialize the configuration options for the ClientFramework
        clientFrameworkConfig.setBooleanValue("NO_UPDATE", true);
        clientFrameworkConfig.setIntValue("LEASE_LENGTH", 40000);
        clientFrameworkConfig.setIntValue("NETWORK_DELAY", 25000);

        // Must run before anything that traces; it throws if no logger service is available, which
        // aborts construction.
        initTracer();

        if (!initializeRemoteConnectivity()) {
            tracer.trace(2, "initializeRemoteConnectivity did not return success!!");
            statusContainer.setGeneralStatus(4);
            throw new RuntimeException("Could not obtain initialize RemoteConnectivity in AAHostServer ctor!");
        }
        tracer.trace(4, "Completed AAHostServer initialization.");
    }

    protected boolean tryEventRegistration(ClientFramework clientFramework) {
        // first get the local event server
        eventServer = (LocalEventServer)componentManager.getInterface("EVENT_SERVER");
        if (eventServer == null) {
            tracer.trace(1, "Could not get LocalEventServer retryEventRegistration!");
            return false;
        }

        // Establish the registration to the remote server, telling it we are interested in updates.
        remoteEventRegistration = eventServer.subscribeToRemoteServer(EVENT_SUBSCRIBER, "A&A", 7, clientFramework);
        if (remoteEventRegistration) {
            hostEventListener = new HostEventListener(this, 7);
            eventServer.addServerListener("A&A", hostEventListener);
            tracer.trace(3, "Event registration was successful!!!");
            return true;
        }
        else {
            tracer.trace(1, "Event registration was NOT successful. I will not cache permissions as the entries can get stale.");
            return false;
        }
    }

    protected boolean initializeRemoteConnectivity() {
        serverFramework = (ServerFramework)componentManager.getFramework();
        ServiceDescriptor hostServiceDescriptor = serverFramework.getServiceDescriptor();
        String managementServerId = hostServiceDescriptor.getStringValue(MANAGEMENT_SERVER_UID);
        if (managementServerId == null) {
            tracer.trace(2, "could not get "+MANAGEMENT_SERVER_UID+" in AAHostServer ctor!");
            return false;
        }
        managementServerTarget = new ServiceDescriptor();
        managementServerTarget.setStringValue(UNIQUE_ID, managementServerId);

        return true;
    }

    protected ClientFramework getClientFramework() {
        // A new ClientFramework is built on every call, so each remote lookup pays for a logon of
        // up to TIMEOUT ms.
        ClientFramework clientFramework = new ClientFramework(clientFrameworkConfig, managementServerTarget);

        // get ClientFramework connected to the remote AAServerComponent
        int status = clientFramework.waitForLogon(TIMEOUT);
        if (status == 0)
            return clientFramework;
        else {
            // Fallback: try each authorized client address in turn, waiting up to TIMEOUT for
            // each.
            clientFramework = getClientFrameworkUsingAccess();
            if (clientFramework == null) {
                tracer.trace(2, "Could not get ClientFramework in AAHostServer. getClientFramework. Reason:"+
                             ClientFramework.getLoginResultMsg(status));
            }
            return clientFramework;
        }
    }

    protected ClientFramework getClientFrameworkUsingAccess() {
        ServiceDescriptor mst = new ServiceDescriptor();
        // Starts from the configured unique id again, not from the current managementServerTarget.
        String managementServerId = serverFramework.getServiceDescriptor().getStringValue(MANAGEMENT_SERVER_UID);
        mst.setStringValue(UNIQUE_ID, managementServerId);

        AuthorizedClientList al = new AuthorizedClientList(serverFramework);
        Enumeration e = al.getElements();
        String ip;
        while(e.hasMoreElements()) {
            ip = (String)e.nextElement();
            mst.setStringValue("SERVER_HOST", ip);
            ClientFramework clientFramework = new ClientFramework(clientFrameworkConfig, mst);
            int status = clientFramework.waitForLogon(TIMEOUT);
            if (status == 0) {
                // Remembers the host that answered so later getClientFramework calls try it first.
                managementServerTarget = mst;
                return clientFramework;
            }
        }
        return null;
    }

    // Get the remote MS AA interface for this server to
    // contact to delegate checking rights and logging in
    protected AAServerRemoteInterface getAARemoteServer() {
        AAServerRemoteInterface remoteServer = null;

        // get ClientFramework connected to the remote AAServerComponent
        ClientFramework clientFramework = getClientFramework();
        if (clientFramework == null) {
            tracer.trace(2, "Could not get ClientFramework in AAHostServer.getAARemoteServer!");
            return null;
        }

        // Registration is retried on each remote lookup until it succeeds once.
        if (!totalEventRegistrationSuccess)
            totalEventRegistrationSuccess = tryEventRegistration(clientFramework);

        // Get the component interface to the remote server
        ClientComponentMgr componentMgr = clientFramework.getComponentMgr();
        // Get the remote interface to the A&A on the target box
        remoteServer = (AAServerRemoteInterface)componentMgr.getServerInterface(AA_SERVER_COMPONENT);
        // In this case the plain interface is exchanged for the encrypted one; failing to obtain
        // it returns null instead of falling back to the plain interface.
        if (serverFramework.isJava2() && remoteServer != null) {
            AAServerEncryptionAccessInterface encryptAccess = null;
            // This cast will fail if the two components are not able to
            // use cryptography.
            try {
                // A failed cast throws ClassCastException, which the catch of Exception handles.
                encryptAccess = (AAServerEncryptionAccessInterface)remoteServer;
            }
            catch (Exception ee) {
                tracer.trace(3, "Error casting to Encryption access in AAHostServer.getAARemoteServer!!");
                return null;
            }
            // If it was successful then fetch the remover server
            try {
                remoteServer = encryptAccess.getEncryptedServer();
            }
            catch (RemoteException re) {
                tracer.trace(3, "Remote exception getting encrypted server in AAHostServer.getAARemoteServer!!"+re);
                return null;
            }
        }
        if (remoteServer == null) {
            tracer.trace(2, "Got connected to MS, but could not get "+AA_SERVER_COMPONENT+" in AAHostServer ctor!");
            return null;
        }
        return remoteServer;
    }

    protected void initTracer() {
        LocalLoggerService lls = LocalLoggerService.getLocalLoggerService(componentManager);
        if (lls!=null) {
            tracer=lls.getTracer("AAHostServer", "HostAgent", "HostAgent");
        }
        else {
            throw new RuntimeException("Could not get LocalLoggerService in AAHostServer ctor!");
        }
    }

    /**
     * Applies each definition's category and bitmask to every cached entry whose user matches
     * principalName, changing the cached permissions in place without a remote call.
     */
    protected void updatePermissions(Vector defs) {
        int defLimit = defs.size();
        AbstractPermissionCheck abstractPermissionCheck = null;
        PermissionDefinition permissionDefinition = null;
        TokenCacheEntry tokenCacheEntry = null;
        synchronized(tokenCache) {

            for (int ndx = 0; ndx < defLimit; ndx++) {
                permissionDefinition = (PermissionDefinition) defs.get(ndx);
                Enumeration enumeration = tokenCache.elements();
                while (enumeration.hasMoreElements()) {
                    tokenCacheEntry = (TokenCacheEntry) enumeration.nextElement();
                    if (! permissionDefinition.principalName.equals(tokenCacheEntry.permissionCheck.getUserName())) {
                        continue;
                    }

                    // The cast assumes every cached PermissionCheck is an AbstractPermissionCheck;
                    // any other type throws ClassCastException.
                    abstractPermissionCheck = (AbstractPermissionCheck) tokenCacheEntry.permissionCheck;
                    abstractPermissionCheck.updatePermission(permissionDefinition.category, permissionDefinition.bitmask);
                }
            }
        }
    }

    /**
     * Drops every cached entry for the listed users so their next check must log in again. Keys
     * are collected first and removed afterwards, since the table cannot be changed while its keys
     * are enumerated.
     */
    protected void principalCredentialsChanged(Vector usernames) {
        int limit = usernames.size();
        String username = null;
        Vector remove = new Vector();
        synchronized(tokenCache) {
            Enumeration enumeration = tokenCache.keys();
            TokenCacheEntry tokenCacheEntry = null;
            String key = null;

            while(enumeration.hasMoreElements()) {
                key = (String)enumeration.nextElement();
                tokenCacheEntry = (TokenCacheEntry)tokenCache.get(key);
                for (int ndx = 0; ndx < limit; ndx++) {
                    username = (String)usernames.get(ndx);
                    if (tokenCacheEntry.permissionCheck.getUserName().equals(username)) {
                        remove.add(key);
                        tracer.trace(4, "In event listener, Going to remove cached state for user "+username);
                    }
                }
            }
            enumeration = remove.elements();
            Object obj = null;
            while (enumeration.hasMoreElements()) {
                obj = enumeration.nextElement();
                // the cache key contains the password, so it is not logged
                if (tokenCache.remove(obj) == null)
                    trace(3, "Problem in AAHostServer.principalCredentialsChanged: could not purge cache for key");
            }
        }
    }

    /**
     * This method will check whether the user is allowed to perform an operation on the host.
     * The presumption here is that the operations are security critical entities.
     *
     *
     * @param username       String representation of the user's login.
     * @param password       String representation of the user's raw password.
     * @param category       The type of the class that defines the permissions mask in question.
     * @param mask           A mask of the permissions to check for this user.
     * @return boolean       True if all of the permissions are active for this user, otherwise false.
     * @exception RemoteException Throws a remote execption on any exceptional condition.
     *
     */
    public boolean checkPermission(String username,
                                   String password,
                                   String category,
                                   long mask) throws RemoteException {

        PrincipalToken prinTok;
        PermissionCheck permCheck;
        StaleTokenPurger stPurger = null;
        AAServerRemoteInterface remoteServer = null;

        // check the cache
        String cacheKey = cacheKey(username, password);
        TokenCacheEntry entry;
        // The cache lookup is not synchronized; Hashtable's own per-call locking covers this
        // single get.
        Object obj = tokenCache.get(cacheKey);
        if (obj == null) {
            remoteServer = getAARemoteServer();
            if (remoteServer == null)
                throw new RemoteException("Could not connect to ManagementServer A&A interface!");

            // login the principal
            permCheck = null;
            prinTok = null;
            try {
                prinTok = remoteServer.login(username, password);
            }
            catch (RemoteException re) {
                tracer.stackTrace(2, "RemoteException contacting MS.login in AAHostServer.checkPermission", re);
                // Remote failures are rethrown to the caller, while a null token means refused
                // credentials and returns false.
                throw re;
            }
            // complete the permission check for the principal
            if (prinTok != null) {

                try {
                    permCheck = remoteServer.getCachedPrincipalPermissions(prinTok);
                }
                catch (RemoteException rre) {
                    tracer.stackTrace(2, "RemoteException contacting MS.getCachedPrincipalPermissions in AAHostServer.checkPermission", rre);
                    remoteServer.logout(prinTok);
                    throw rre;
                }
                // cache the entry for later use
                if (totalEventRegistrationSuccess)
                    tokenCache.put(cacheKey, new TokenCacheEntry(prinTok, permCheck, System.currentTimeMillis()));
                else {
                    // not cached, so the token is not kept either
                    try {
                        remoteServer.logout(prinTok);
                    }
                    catch (RemoteException re) {
                        tracer.stackTrace(2, "RemoteException logging out uncached PrincipalToken in AAHostServer.checkPermission", re);
                    }
                }
                // permCheck can be null if the remote call returned null, and this line would then
                // throw NullPointerException.
                return permCheck.checkPermission(category, mask);
            }

            else
                return false;
        }
        else {
            entry = (TokenCacheEntry)obj;
            // If too much time has elapsed, then get a new one which hopefully has corrected
            // state
            if ((System.currentTimeMillis() - entry.timeStamp) > cacheAgeOutInterval) {
                // do the cache check with the old times and kick off a reply process which restores
                // the cache with correct state, only one at a time for an entry
                synchronized(entry) {
                    if (!entry.renewing) {
                        entry.renewing = true;
                        stPurger = new StaleTokenPurger(username, password, entry);
                        Thread t = new Thread(stPurger);
                        t.start();
                    }
                }
                return entry.permissionCheck.checkPermission(category, mask);
            }
            else {
                return entry.permissionCheck.checkPermission(category, mask);
            }
        }
    }

    /**
     * This method gets a PrincipalToken from the Access Control module for this user.
     * The presumption here is that the operations are security critical entities.
     *
     *
     * @param username       String representation of the user's login.
     * @param password       String representation of the user's raw password.
     * @return PrincipalToken       The token object for this user.
     * @exception RemoteException Throws a remote execption on any exceptional condition.
     *
     */
    public PrincipalToken login(String username, String password) throws RemoteException {
        AAServerRemoteInterface remoteServer = getAARemoteServer();
        if (remoteServer == null)
            throw new RemoteException("Could not connect to ManagementServer A&A Interface to resolve call!");
        return remoteServer.login(username, password);
    }

    public StatusContainer getComponentStatus(boolean deep) throws RemoteException {
        return statusContainer;
    }

    public long getSuggestedTimeout() throws RemoteException {
        return 500;
    }

    /**
     * The length prefix keeps the key unambiguous: "ab"+"c" gives "2:abc" and "a"+"bc" gives
     * "1:abc". String.valueOf turns a null username into "null".
     */
    private static String cacheKey(String username, String password) {
        String name = String.valueOf(username);
        return name.length() + ":" + name + password;
    }

    static void trace(int sev, String mess) {
        tracer.trace(sev, mess);
    }

    static void stackTrace(int sev, String mess, Exception exp) {
        tracer.stackTrace(sev, mess, exp);
    }

    /**
     * Logs out every cached token first, then drops the event subscription. The cache is not
     * cleared, and a cache key is not logged because it contains the password.
     */
    public void shutdown() {
        AAServerRemoteInterface remoteServer = null;

        // First do the cleanup on the remote server for outstanding login tokens
        if (tokenCache.size() > 0) {
            remoteServer = getAARemoteServer();
            if (remoteServer == null) {
                tracer.trace(2, "Error connecting to the RemoteServer in the process of logging out cached PrincipalTokens in AAHostServer.shutdown");
            }
            else {
                Enumeration enumeration = tokenCache.keys();
                TokenCacheEntry entry = null;
                String key = null;
                while (enumeration.hasMoreElements()) {
                    key = (String)enumeration.nextElement();
                    entry = (TokenCacheEntry)tokenCache.get(key);
                    // Do the logout on the remote server
                    try{
                        remoteServer.logout(entry.principalToken);
                    }
                    catch (RemoteException rre) {
                        tracer.stackTrace(2, "Error logging out PrincipalToken "+entry.principalToken.toString()+" in AAHostServer.shutdown.", rre);
                    }
                }
            }
        }

        // then tell the server I don't care any longer
        if (remoteEventRegistration) {
            eventServer.removeServerListener("A&A", hostEventListener);
            // Unsubscribing needs a fresh logon, which may fail during shutdown; the local
            // listener has already been removed by then.
            ClientFramework clientFramework = getClientFramework();
            if (clientFramework!=null) {
                eventServer.unsubscribeFromRemoteServer(EVENT_SUBSCRIBER, "A&A", 7, clientFramework);
            }
            else {
                tracer.trace(2, "Could not get ClientFramework in order to unsubscribe from eventServer in AAHostServer.shutdown()");
            }
        }
    }

    /**
     * Routes A&A events by ID: 1 updates cached permissions in place, while 2 and 4 evict the
     * listed users' entries. Both handlers cast the payload to a Vector.
     */
    static class HostEventListener extends LocalEventListener {
        private final AAHostServer server;

        HostEventListener(AAHostServer aServer, long m) {
            super(m);
            server  = aServer;
        }

        /**
         * @see com.hp.jcore.eventserver.LocalEventListener#processEvent(com.hp.jcore.eventserver.SEvent)
         */
        public void processEvent(SEvent event) {
            // This is the place where we would get notification that someone changed
            // the credentials or permissions of a user and thus invalidate any cached entries.
            // Thereby forcing a new trip across to the MS for access.
            // First check the category of the event.
            if (event.getCategory().equals("A&A")) {
                if (event.getID()==1L) {
                    server.updatePermissions((Vector)event.getPayload());
                }
                else if (event.getID()==4L ||
                         event.getID()==2L) {
                    server.principalCredentialsChanged((Vector)event.getPayload());
                }
            }
        }
    }

}
