/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): an archive (a jar file on
 * disk) that a module references; its name is "lib/" followed by the file's path.
 */
package org.eclipse.wst.common.componentcore.internal.resources;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

public class VirtualArchiveComponent extends VirtualComponent
{
    public static final String LIBARCHIVETYPE = "lib";

    private final String name;

    public VirtualArchiveComponent( final IProject referencingProject, final String name )
    {
        super( referencingProject );
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public boolean isBinary()
    {
        return true;
    }

    /** The archive file: the name without its "lib/" prefix. */
    public File getUnderlyingDiskFile()
    {
        final String prefix = LIBARCHIVETYPE + "/";
        return new File( this.name.startsWith( prefix ) ? this.name.substring( prefix.length() ) : this.name );
    }

    @Override
    public IVirtualFolder getRootFolder()
    {
        return null;
    }

    @Override
    public IVirtualReference[] getReferences( final Map<String, Object> options )
    {
        return new IVirtualReference[ 0 ];
    }

    @Override
    public void setReferences( final IVirtualReference[] references )
    {
        throw new UnsupportedOperationException( "An archive has no references" );
    }

    @Override
    public boolean equals( final Object obj )
    {
        return obj instanceof VirtualArchiveComponent && ( (VirtualArchiveComponent) obj ).name.equals( this.name );
    }

    @Override
    public int hashCode()
    {
        return this.name.hashCode();
    }
}
