package com.hp.sanmgr.cs.util;

import com.hp.jcore.framework.ServerFramework;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The hosts a framework is told to trust: its service descriptor value AUTHORIZED_CLIENTS, host
 * names or addresses separated by commas or blanks. Unset means none.
 */
public class AuthorizedClientList {

    protected Vector elements = new Vector();

    public AuthorizedClientList(ServerFramework framework) {
        String clients = framework.getServiceDescriptor().getStringValue("AUTHORIZED_CLIENTS");
        if (clients != null) {
            // Commas, spaces and tabs all separate, and runs of them give no empty entries:
            // "other-host, ms-host" gives two hosts.
            StringTokenizer tokens = new StringTokenizer(clients, ", \t");
            while (tokens.hasMoreTokens())
                elements.addElement(tokens.nextToken());
        }
    }

    public Enumeration getElements() {
        return elements.elements();
    }
}
