/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.runtime.IPath;

/** A module's reference to another module or archive, deployed at a runtime path. */
public interface IVirtualReference
{
    IVirtualComponent getReferencedComponent();

    IPath getRuntimePath();
}
