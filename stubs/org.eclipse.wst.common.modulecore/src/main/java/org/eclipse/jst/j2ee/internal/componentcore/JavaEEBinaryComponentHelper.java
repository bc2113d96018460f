/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.internal.componentcore;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jst.jee.archive.IArchive;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualArchiveComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;

/** Opens the jar file of an archive component. */
public class JavaEEBinaryComponentHelper
{
    private final IVirtualComponent component;

    private ZipFile zip;

    public JavaEEBinaryComponentHelper( final IVirtualComponent component )
    {
        this.component = component;
    }

    /**
     * The archive; its jar file is opened here and stays open until dispose. Fails for a component
     * that is no archive.
     */
    public IArchive accessArchive()
    {
        final java.io.File file = ( (VirtualArchiveComponent) this.component ).getUnderlyingDiskFile();
        try
        {
            this.zip = new ZipFile( file );
        }
        catch( final IOException e )
        {
            throw new IllegalStateException( e );
        }
        return new IArchive()
        {
            public boolean containsArchiveResource( final IPath path )
            {
                return zip.getEntry( path.makeRelative().toString() ) != null;
            }
        };
    }

    /** Releases the archive: closes its jar file. */
    public void dispose()
    {
        try
        {
            if( this.zip != null )
            {
                this.zip.close();
            }
        }
        catch( final IOException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
