/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls; references are kept in the project's component settings file.
 */
package org.eclipse.wst.common.componentcore.resources;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/** A project's deployable module: its content root and its references to other modules. */
public interface IVirtualComponent
{
    IProject getProject();

    /** True for an archive (a jar file) rather than a project. */
    boolean isBinary();

    /** The folder mapped to the module's runtime root "/". */
    IVirtualFolder getRootFolder();

    IVirtualReference[] getReferences();

    /** The references, with options a module kind may understand. */
    IVirtualReference[] getReferences( Map<String, Object> options );

    /** Replaces the module's references as a whole and saves them. */
    void setReferences( IVirtualReference[] references );
}
