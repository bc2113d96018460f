/*
 * Stand-in for org.eclipse.wst.common.modulecore (no registry serves it): only what the plug-in's
 * code calls.
 */
package org.eclipse.wst.common.componentcore.resources;

/**
 * A project's deployable component, as its .settings/org.eclipse.wst.common.component file maps it.
 */
public interface IVirtualComponent
{
    /**
     * @return the folder that the component deploys at its root ("/")
     */
    IVirtualFolder getRootFolder();
}
