/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IResource;

/** A path in a module's runtime layout, mapped onto the project's folders. */
public interface IVirtualResource
{
    /** The workspace resource that holds this runtime path (the first that exists). */
    IResource getUnderlyingResource();
}
