package oracle.eclipse.tools.common.util.fileio;

import java.io.File;

/** A relativizable path. */
public final class RelativizablePath
{

    private final File absolute;
    private String relative;

    /**
     * Creates a new relativizable path.
     * 
     * @param absolute an absolute path
     */

    public RelativizablePath( File absolute )
    {
        this.absolute = absolute;
        this.relative = null;
    }

    /**
     * Gets the absolute path.
     * 
     * @return an absolute path
     */

    public File getAbsolutePath()
    {
        return this.absolute;
    }

    /**
     * Gets the relative path.
     * 
     * @return a relative path, or <code>null</code> if it wasn't relativized.
     */

    public String getRelativePath()
    {
        return this.relative;
    }

    /**
     * Relativizes this path against the specified relativization context.
     * 
     * @param relcontext a relativization context
     */

    public void relativize( RelativizationContext relcontext )
    {
        String rel = relcontext.relativize( this.absolute );

        // Only a result beginning with "%" is kept as the relative form. Any other result leaves
        // relative null, so getRelativePath reports the path as not relativized and toString falls
        // back to the absolute path.
        if( rel.startsWith( "%" ) )
        {
            this.relative = rel;
        }
        else
        {
            this.relative = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        if( this.relative != null )
        {
            return this.relative;
        }
        else
        {
            // Backslashes become forward slashes so the fallback text uses the same separator as
            // relativized results on every platform.
            return this.absolute.getPath().replace( '\\', '/' );
        }
    }

}
