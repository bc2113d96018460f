/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core;

/**
 * A server runtime, as the instance preference org.eclipse.wst.server.core/runtimes holds it.
 */
public interface IRuntime
{
    String getId();

    /**
     * @return the type, or null when no runtime type with the runtime's type id is declared
     */
    IRuntimeType getRuntimeType();
}
