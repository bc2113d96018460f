/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;

/** A folder of a module's runtime layout. */
public interface IVirtualFolder extends IVirtualResource
{
    /** The project folder mapped to this runtime folder, or null when none is mapped. */
    IContainer getUnderlyingFolder();

    IVirtualFile getFile( IPath path );

    /** The member at the given runtime path below this folder, or null when none exists. */
    IVirtualResource findMember( String path );
}
