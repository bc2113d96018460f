/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): one reference of a module.
 */
package org.eclipse.wst.common.componentcore.internal.resources;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

public class VirtualReference implements IVirtualReference
{
    private final IVirtualComponent referenced;
    private final IPath runtimePath;
    private final String archiveName;

    public VirtualReference( final IVirtualComponent referenced, final IPath runtimePath, final String archiveName )
    {
        this.referenced = referenced;
        this.runtimePath = runtimePath;
        this.archiveName = archiveName;
    }

    public IVirtualComponent getReferencedComponent()
    {
        return this.referenced;
    }

    public IPath getRuntimePath()
    {
        return this.runtimePath;
    }

    /** The file name the referenced module has when deployed, or null. */
    public String getArchiveName()
    {
        return this.archiveName;
    }
}
