/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

/**
 * Handed to a component when it is started; the stand-in puts nothing in it.
 */
public class ComponentInfo {
}
