package oracle.eclipse.tools.common.util.fileio;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** A collection of named directories used in file relativization. */
public final class RelativizationContext
{

    /** A variable used in conjunction with this <code>RelativizationContext</code>. */
    public static final class NamedPath
    {

        private final String name;
        private final File dir;

        /**
         * Creates a new named path.
         * 
         * @param name a name (cannot contain '/' or '\\')
         * @param dir a directory
         */

        public NamedPath( String name, File dir )
        {
            this.name = name;
            this.dir = dir;
        }

        /**
         * Gets the name.
         * 
         * @return a name
         */

        public String getName()
        {
            return this.name;
        }
        
        /**
         * Gets the directory.
         * 
         * @return a directory
         */

        public File getDirectory()
        {
            return this.dir;
        }

    }

    private static final boolean IS_WINDOWS = System.getProperty( "os.name" ).startsWith( "Win" );
    
    private final NamedPath[] paths;
    private final boolean allowUpNavigations;

    /**
     * Creates a new relativization context.
     * 
     * @param paths an array of named paths
     */

    public RelativizationContext( NamedPath[] paths )
    {
        this( paths, true );
    }

    /**
     * Creates a new relativization context.
     * 
     * @param paths an array of named paths
     * @param allowUpNavigations <code>true</code> to allow ../../-like patterns, <code>false</code> otherwise
     */

    public RelativizationContext( NamedPath[] paths, boolean allowUpNavigations )
    {
        this.paths = paths;
        this.allowUpNavigations = allowUpNavigations;
    }

    /**
     * Relativizes a file path. If the input path contains no reference to any of its contained named paths, it will be
     * returned unmodified.
     * 
     * @param path a path
     * 
     * @return a relativized path
     */

    public String relativize( File path )
    {
        // Each row is for one named path. Slot 0 holds the number of "/.." steps and slot 1 the
        // number of leading input segments it shares. -1 in both means the entry is not usable.
        final int[][] matrix = new int[ this.paths.length ][ 2 ];
        final String[] splitPath = split( path );

        // Compute.

        for( int i = 0; i < this.paths.length; i++ )
        {
            final NamedPath namedPath = this.paths[ i ];
            final String[] splitNamedPath = split( namedPath.getDirectory() );

            matrix[ i ][ 0 ] = -1;
            matrix[ i ][ 1 ] = -1;

            // The longest prefix is tried first, so the first hit is the deepest common ancestor.
            // For example, named dir a/b/c and input a/b/x/y stop at length 2, which gives one up
            // step and 2 shared segments.
            for( int length = splitNamedPath.length; length != 0; length-- )
            {
                if( isAncestor( splitNamedPath, length, splitPath ) )
                {
                    matrix[ i ][ 0 ] = splitNamedPath.length - length;
                    matrix[ i ][ 1 ] = length;
                    
                    break;
                }
            }

            // if X not an ancestor of Y on non-Windows systems, check for absolute path overlap
            
            if( ! IS_WINDOWS && matrix[ i ][ 0 ] == -1 )
            {
                matrix[ i ][ 0 ] = splitNamedPath.length;
                matrix[ i ][ 1 ] = 0;
            }
            
            // With up navigation disabled, only named paths that are ancestors of the input, with
            // zero up steps, stay eligible.
            if( !this.allowUpNavigations && matrix[ i ][ 0 ] > 0 )
            {
                matrix[ i ][ 0 ] = -1;
                matrix[ i ][ 1 ] = -1;
            }
        }

        int best = -1;
        int bestScore = -1;

        for( int i = 0; i < this.paths.length; i++ )
        {
            final int[] row = matrix[ i ];

            if( row[ 0 ] != -1 )
            {
                // The score is the up steps plus the input segments still to append, and the
                // lowest wins. For example, 1 up plus 2 remaining gives 3. On a tie the earlier
                // entry wins, because only a strictly smaller score replaces it.
                int score = row[ 0 ] + ( splitPath.length - row[ 1 ] );

                if( best == -1 || score < bestScore )
                {
                    best = i;
                    bestScore = score;
                }
            }
        }

        // Construct the result path.
        
        final StringBuilder buf = new StringBuilder();
        
        if( best == -1 )
        {
            // No match was found. Just use the original path.
            
            for( String part : splitPath )
            {
                // The first split part will contain the drive letter on
                // Windows systems, in which case we won't need the initial
                // slash.
                
                if( buf.length() > 0 || ! IS_WINDOWS )
                {
                    // On non-Windows systems every part gets a slash, so the result starts at the
                    // root, as in "/usr/lib".
                    buf.append( '/' );
                }
                
                buf.append( part );
            }
        }
        else
        {
            buf.append( this.paths[ best ].getName() );

            final int upCount = matrix[ best ][ 0 ];

            for( int i = 0; i < upCount; i++ )
            {
                buf.append( "/.." );
            }

            // Only the input segments past the shared prefix are appended.
            for( int i = matrix[ best ][ 1 ]; i < splitPath.length; i++ )
            {
                buf.append( '/' );
                buf.append( splitPath[ i ] );
            }
        }

        return buf.toString();
    }
    
    /**
     * Derelativizes a (possibly) relativized file path.
     * 
     * @param path a path
     * 
     * @return the derelativized path.
     */
    
    public File derelativize( String path )
    {
        // Separators are converted before the prefix test. A named path matches where its name is
        // followed by a separator or ends the path, and the first match in array order wins.
        path = path.replace( '/', File.separatorChar );
        
        for( NamedPath np : this.paths )
        {
            final String name = np.getName();
            
            if( ! path.startsWith( name ) || ( path.length() > name.length() && path.charAt( name.length() ) != File.separatorChar ) )
            {
                continue;
            }
            
            String res = np.getDirectory().getPath();
            
            // Remove the trailing separator character, if any (a root such as "/" has one).
            
            if( res.endsWith( File.separator ) )
            {
                res = res.substring( 0, res.length() - 1 );
            }
            
            // Add the rest of the path.
            
            res = res + path.substring( name.length() );
            path = res;
            
            break;
        }
        
        // A path that matches no name passes through but is still canonicalized.
        return FileUtil.canonicalize( new File( path ) );
    }

    /* Splits a path into an array of strings. */

    private static String[] split( final File path )
    {
        final String pathString = FileUtil.canonicalize( path ).getPath();
        final ArrayList< String > res = new ArrayList< String >();

        // Both slash kinds are delimiters, so Windows and Unix forms split alike. Repeated
        // separators yield no empty tokens.
        final StringTokenizer tokens = new StringTokenizer( pathString, "\\/" );

        while( tokens.hasMoreTokens() )
        {
            String token = tokens.nextToken();

            if( token.length() > 0 )
            {
                res.add( token );
            }
        }

        return res.toArray( new String[ res.size() ] );
    }

    /* Returns true if p1 is an ancestor of p2. */

    private static boolean isAncestor( final String[] p1, final int p1Length, final String[] p2 )
    {
        // A prefix longer than p2 cannot be its ancestor. This check also keeps the loop from
        // indexing past p2.
        if( p1Length > p2.length )
        {
            return false;
        }

        for( int i = 0; i < p1Length; i++ )
        {
            if( ! p1[ i ].equals( p2[ i ] ) )
            {
                return false;
            }
        }

        return true;
    }

}
