/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core;

/**
 * A runtime type, declared on the extension point org.eclipse.wst.server.core.runtimeTypes.
 */
public interface IRuntimeType
{
    String getId();

    String getName();
}
