/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.logger;

public class Tracer {

    protected String component;

    public Tracer(String component) {
        this.component = component;
    }

    public void trace(int severity, String message) {
        System.out.println("["+severity+"] "+component+": "+message);
    }

    public void stackTrace(int severity, String message, Exception e) {
        trace(severity, message);
        e.printStackTrace(System.out);
    }
}
