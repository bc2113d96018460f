/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;

/**
 * A module on a server.
 */
public interface IModule
{
    /**
     * @return the workspace project the module comes from, or null if none
     */
    IProject getProject();
}
