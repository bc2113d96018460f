/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Changes to a server, written to the workspace metadata by {@link #save}.
 */
public interface IServerWorkingCopy
{
    /**
     * Adds and removes top-level modules; either array may be null.
     */
    void modifyModules( IModule[] add, IModule[] remove, IProgressMonitor monitor );

    void save( boolean force, IProgressMonitor monitor ) throws CoreException;
}
