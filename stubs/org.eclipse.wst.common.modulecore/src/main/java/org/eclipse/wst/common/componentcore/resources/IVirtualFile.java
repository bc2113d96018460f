/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): only the members the
 * plug-in calls.
 */
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IFile;

/** A file of a module's runtime layout. */
public interface IVirtualFile extends IVirtualResource
{
    /** One file per project folder mapped to the file's runtime folder, existing or not. */
    IFile[] getUnderlyingFiles();
}
