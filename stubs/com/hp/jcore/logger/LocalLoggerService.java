/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.logger;

import com.hp.jcore.framework.ComponentMgr;

/**
 * A framework's logger service; its tracers print to standard output.
 */
public class LocalLoggerService {

    public static LocalLoggerService getLocalLoggerService(ComponentMgr mgr) {
        return mgr.getFramework().getLoggerService();
    }

    public Tracer getTracer(String component, String subsystem, String module) {
        return new Tracer(component);
    }
}
