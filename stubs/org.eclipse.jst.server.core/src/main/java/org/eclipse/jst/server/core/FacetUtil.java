/*
 * Stand-in for org.eclipse.jst.server.core (the bridge between WTP server runtimes and facet
 * runtimes), which no registry serves: only the members the plug-in calls.
 */
package org.eclipse.jst.server.core;

import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.server.core.ServerCore;

/**
 * Maps a server runtime to the facet runtime of the facet framework named after the server
 * runtime's id, and back.
 */
public final class FacetUtil
{
    private FacetUtil()
    {
    }

    /**
     * @return the facet runtime named after the server runtime's id, or null if none
     */
    public static IRuntime getRuntime( final org.eclipse.wst.server.core.IRuntime runtime )
    {
        final String name = runtime.getId();

        return RuntimeManager.isRuntimeDefined( name ) ? RuntimeManager.getRuntime( name ) : null;
    }

    /**
     * @return the server runtime whose id is the facet runtime's name, or null if none
     */
    public static org.eclipse.wst.server.core.IRuntime getRuntime( final IRuntime runtime )
    {
        return ServerCore.findRuntime( runtime.getName() );
    }
}
