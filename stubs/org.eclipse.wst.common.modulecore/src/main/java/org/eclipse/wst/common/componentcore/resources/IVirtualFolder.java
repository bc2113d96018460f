/*
 * Stand-in for org.eclipse.wst.common.modulecore (no registry serves it): only what the plug-in's
 * code calls.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IContainer;

/**
 * A folder of a component's deployed tree.
 */
public interface IVirtualFolder
{
    /**
     * @return the workspace folder mapped to this deployed folder, or null if none is mapped
     */
    IContainer getUnderlyingFolder();
}
