/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

import java.util.Hashtable;

/**
 * String attributes describing a framework, or the framework a client wants to reach.
 */
public class ServiceDescriptor {

    protected Hashtable values = new Hashtable();

    /**
     * The value of name, or null when it is unset.
     */
    public String getStringValue(String name) {
        return (String)values.get(name);
    }

    public void setStringValue(String name, String value) {
        values.put(name, value);
    }
}
