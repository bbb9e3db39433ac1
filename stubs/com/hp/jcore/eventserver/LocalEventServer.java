/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ClientFramework;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A framework's event server: its listeners by category, and the other frameworks' event servers
 * subscribed to its events.
 */
public class LocalEventServer {

    /**
     * An event server subscribed here for the events of category whose id has a bit in mask.
     */
    static class Subscription {
        String subscriber;
        String category;
        long mask;
        LocalEventServer server;

        Subscription(String subscriber, String category, long mask, LocalEventServer server) {
            this.subscriber = subscriber;
            this.category = category;
            this.mask = mask;
            this.server = server;
        }
    }

    protected Hashtable listeners = new Hashtable();
    protected Vector subscriptions = new Vector();

    public synchronized void addServerListener(String category, LocalEventListener listener) {
        Vector v = (Vector)listeners.get(category);
        if (v == null) {
            v = new Vector();
            listeners.put(category, v);
        }
        v.addElement(listener);
    }

    public synchronized void removeServerListener(String category, LocalEventListener listener) {
        Vector v = (Vector)listeners.get(category);
        if (v != null)
            v.removeElement(listener);
    }

    /**
     * Records this server at the event server of the framework clientFramework reached; false
     * when that framework has none.
     */
    public boolean subscribeToRemoteServer(String subscriber, String category, long mask, ClientFramework clientFramework) {
        LocalEventServer remote = (LocalEventServer)clientFramework.getComponentMgr().getServerInterface("EVENT_SERVER");
        if (remote == null)
            return false;
        remote.subscriptions.addElement(new Subscription(subscriber, category, mask, this));
        return true;
    }

    public void unsubscribeFromRemoteServer(String subscriber, String category, long mask, ClientFramework clientFramework) {
        LocalEventServer remote = (LocalEventServer)clientFramework.getComponentMgr().getServerInterface("EVENT_SERVER");
        if (remote == null)
            return;
        synchronized(remote.subscriptions) {
            for (int ndx = remote.subscriptions.size() - 1; ndx >= 0; ndx--) {
                Subscription s = (Subscription)remote.subscriptions.get(ndx);
                if (s.server == this && s.subscriber.equals(subscriber) && s.category.equals(category))
                    remote.subscriptions.remove(ndx);
            }
        }
    }

    /**
     * Hands the event to each subscribed server whose category matches and whose mask selects its
     * id.
     */
    public void sendEvent(SEvent event) {
        Object[] subs = subscriptions.toArray();
        for (int ndx = 0; ndx < subs.length; ndx++) {
            Subscription s = (Subscription)subs[ndx];
            if (s.category.equals(event.getCategory()) && (event.getID() & s.mask) != 0)
                s.server.deliver(event);
        }
    }

    protected void deliver(SEvent event) {
        Object[] targets;
        synchronized(this) {
            Vector v = (Vector)listeners.get(event.getCategory());
            if (v == null)
                return;
            targets = v.toArray();
        }
        for (int ndx = 0; ndx < targets.length; ndx++) {
            LocalEventListener listener = (LocalEventListener)targets[ndx];
            if ((event.getID() & listener.mask) != 0)
                listener.processEvent(event);
        }
    }
}
