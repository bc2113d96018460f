/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A server, as servers.xml in the workspace metadata holds it.
 */
public interface IServer
{
    /**
     * @return the top-level modules on the server
     */
    IModule[] getModules();

    /**
     * @param module the path of modules from a top-level module down to a module
     * @return the children of the last module of the path
     */
    IModule[] getChildModules( IModule[] module, IProgressMonitor monitor );

    IServerWorkingCopy createWorkingCopy();
}
