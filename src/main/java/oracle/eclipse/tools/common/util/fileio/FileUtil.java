/*
 * Static helpers for local files. They cover name and extension splitting, file filters, recursive
 * delete, copy and tree comparison, path validation, and UTF-8 text and byte reading and writing.
 * Paired methods either throw IOException or report failure as a StatusResult. writeFile connects
 * the two styles: it calls mkdirsWithStatus and turns a CoreException from required() into an
 * IOException. Validation messages come from the NLS Resources class.
 */
package oracle.eclipse.tools.common.util.fileio;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

public final class FileUtil
{
    /**
     * True when the name separator is a backslash; only then are drive designators stripped and
     * Windows reserved names rejected.
     */
    public static final boolean WINDOWS_PLATFORM = File.separatorChar == '\\';

    private FileUtil()
    {
    }

    // If canonicalization fails, this method returns the original File object

    public static File canonicalize( final File f )
    {
        try
        {
            return f.getCanonicalFile();
        }
        catch( final IOException e )
        {
            return f;
        }
    }

    /**
     * Returns the text after the last dot without the dot: "a.tar.gz" gives "gz", ".project" gives
     * "project", and "README" or "file." give "".
     */
    public static String getExtension( final File f )
    {
        final String fname = f.getName();
        final int lastdot = fname.lastIndexOf( '.' );

        if( lastdot == -1 )
        {
            return "";
        }

        return fname.substring( lastdot + 1 );
    }

    /**
     * Extensions are matched without a leading dot ("xml", not ".xml") and without regard to case.
     * The caller's array is never modified; it is copied once, on the first entry that changes
     * when lowercased. For example, ("XML", "txt") becomes ["xml", "txt"], and a file named a.Xml
     * then matches.
     */
    public static FileFilter getExtensionFilter( final String... extensions )
    {
        String[] lowerCaseExtensions = extensions;

        // Change any upper case characters into lower case so that our comparisons are
        // case-insensitive.

        boolean copied = false;

        for( int i = 0; i < extensions.length; ++i )
        {
            final String actualExtension = extensions[ i ];
            final String lowerCaseExtension = actualExtension.toLowerCase();

            if( !lowerCaseExtension.equals( actualExtension ) )
            {
                if( !copied )
                {
                    lowerCaseExtensions = new String[extensions.length];
                    System.arraycopy( extensions, 0, lowerCaseExtensions, 0, extensions.length );
                    copied = true;
                }

                lowerCaseExtensions[ i ] = lowerCaseExtension;
            }
        }

        // final for anonymous inner class:
        final String[] lowerCaseExtensionsFinal = lowerCaseExtensions;

        return new FileFilter()
        {
            // Directories are judged by their names too, so a folder called data.xml passes an
            // "xml" filter.
            public boolean accept( final File f )
            {
                final String ext = FileUtil.getExtension( f ).toLowerCase();

                for( final String extension : lowerCaseExtensionsFinal )
                {
                    if( ext.equals( extension ) )
                    {
                        return true;
                    }
                }

                return false;
            }
        };
    }

    /**
     * Rejects any file equal to an entry of files and accepts all others. File.equals compares
     * abstract paths, not canonical ones. The array is captured by reference, so later changes to
     * it affect the filter.
     */
    public static FileFilter getFilesFilter( final File[] files )
    {
        return new FileFilter()
        {
            public boolean accept( final File f )
            {
                for( final File x : files )
                {
                    if( f.equals( x ) )
                    {
                        return false;
                    }
                }

                return true;
            }
        };
    }

    /**
     * Drops the text from the last dot on: "a.tar.gz" gives "a.tar", ".project" gives "", and
     * "README" is returned unchanged.
     */
    public static String getNameWithoutExtension( final File f )
    {
        final String fname = f.getName();
        final int lastdot = fname.lastIndexOf( '.' );

        if( lastdot == -1 )
        {
            return fname;
        }

        return fname.substring( 0, lastdot );
    }

    // Return the path of path relative to base. At present, this method
    // assumes that path is beneath base, and does not perform any
    // real search to resolve "../" components.

    public static String getRelativePath(
        final File path,
        final File base )
    {
        // Both paths are split on either separator. For example, /home/u/proj/src/A.java against
        // /home/u/proj gives ["", "home", "u", "proj", "src", "A.java"] and ["", "home", "u",
        // "proj"]. The loop stops at i = 4, which equals the base length, and the result is
        // "src/A.java". Segments are compared case-sensitively.
        final String[] splitPath = path.getAbsolutePath().split( "[/\\\\]" ); //$NON-NLS-1$
        final String[] splitBase = base.getAbsolutePath().split( "[/\\\\]" ); //$NON-NLS-1$

        int i = 0;

        while( ( i < splitPath.length ) && ( i < splitBase.length ) && splitPath[ i ].equals( splitBase[ i ] ) )
        {
            ++i;
        }

        // The base must be a whole-segment prefix of the path. /home/u/other against /home/u/proj
        // stops at i = 2 and throws. A path equal to its base returns "".
        if( i != splitBase.length )
        {
            throw new IllegalArgumentException( "path not beneath base" );
        }

        final StringBuilder buf = new StringBuilder();

        for( ; i < splitPath.length; ++i )
        {
            if( buf.length() > 0 )
            {
                buf.append( '/' );
            }

            buf.append( splitPath[ i ] );
        }

        return buf.toString();
    }

    public static void delete( final File f ) throws IOException
    {
        delete( f, false );
    }

    /**
     * Deletes depth-first, children before their parent, and a missing file is a no-op. With
     * continueOnFailure, failed deletions are skipped silently, and a parent that still has
     * children then also fails quietly.
     */
    public static void delete( final File f, final boolean continueOnFailure ) throws IOException
    {
        if( f.exists() )
        {
            if( f.isDirectory() )
            {
                for( final File child : f.listFiles() )
                {
                    delete( child, continueOnFailure );
                }
            }

            if( !f.delete() && !continueOnFailure )
            {
                final String msg;

                msg = "Could not delete " + f.getPath() + ".";

                throw new IOException( msg );
            }
        }
    }

    /**
     * Stops at the first child that cannot be deleted and returns that error. Siblings already
     * removed stay deleted.
     */
    public static StatusResult deleteWithStatus( final File f )
    {
        if( f.exists() )
        {
            if( f.isDirectory() )
            {
                for( final File child : f.listFiles() )
                {
                    final StatusResult res = deleteWithStatus( child );

                    if( res.error() )
                    {
                        return res;
                    }
                }
            }

            if( !f.delete() )
            {
                return StatusResult.error( "Could not delete " + f.toString() );
            }
        }

        return StatusResult.success();
    }

    /**
     * Succeeds if f is already a directory. Fails if something else exists at that path or if
     * mkdirs returns false.
     */
    public static StatusResult mkdirsWithStatus( final File f )
    {
        if( f.exists() )
        {
            if( !f.isDirectory() )
            {
                return StatusResult.error( "Could not create folder " + f.toString() );
            }
        }
        else if( !f.mkdirs() )
        {
            return StatusResult.error( "Could not create folder " + f.toString() );
        }

        return StatusResult.success();
    }

    public static StatusResult setLastModifiedWithStatus(
        final File f,
        final long time )
    {
        // The existence check comes first so that a missing file gets its own message instead of
        // the generic failure.
        if( !f.exists() )
        {
            return StatusResult.error( "Cannot set last modified time on non-existent file " + f.toString() );
        }

        if( !f.setLastModified( time ) )
        {
            return StatusResult.error( "Could not set last modified time on " + f.toString() );
        }

        return StatusResult.success();
    }

    public static void copy(
        final File source,
        final File target ) throws IOException
    {
        copy( source, target, null );
    }

    public static void copy(
        final File source,
        final File target,
        final FileFilter filter ) throws IOException
    {
        // The filter is applied to every node, including the root. A rejected directory skips its
        // whole subtree.
        if( ( filter == null ) || filter.accept( source ) )
        {
            if( source.isDirectory() )
            {
                // mkdirs returns false when the target already exists, so copying a directory
                // requires a target directory that does not exist yet. Otherwise an IOException
                // with no message is thrown.
                if( !target.mkdirs() )
                {
                    throw new IOException();
                }

                for( final File f : source.listFiles() )
                {
                    copy( f, new File( target, f.getName() ), filter );
                }
            }
            else
            {
                // Existing target files are left untouched, not overwritten.
                if( !target.exists() )
                {
                    // The result is ignored. If the parent cannot be created, the FileOutputStream
                    // below throws instead.
                    target.getParentFile().mkdirs();

                    try (InputStream in = new FileInputStream( source ))
                    {
                        try (OutputStream out = new FileOutputStream( target ))
                        {
                            final byte[] buf = new byte[1024];
                            int i = 0;

                            while( ( i = in.read( buf ) ) != -1 )
                            {
                                out.write( buf, 0, i );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when every accepted file under source has something at the same relative path
     * under target. Only existence is checked, not type or content. Nodes the filter rejects count
     * as contained, and an accepted empty directory counts as contained even if its target is
     * missing.
     */
    public static boolean containsTree(
        final File source,
        final File target,
        final FileFilter filter ) throws IOException
    {
        if( ( filter == null ) || filter.accept( source ) )
        {
            if( source.isDirectory() )
            {
                for( final File f : source.listFiles() )
                {
                    if( !containsTree( f, new File( target, f.getName() ), filter ) )
                    {
                        return false;
                    }
                }

                return true;
            }

            return target.exists();
        }

        return true;
    }

    // Returns true if the path name is valid for the local file system; false if
    // not

    public static boolean isPathValid( final String path )
    {
        if( validatePath( path ) == null )
        {
            return true;
        }

        return false;
    }

    // Returns null if the path name is valid for the local file system; returns
    // an error message if not

    public static String validatePath( final String path )
    {
        // For example, on Windows "C:\temp\a.txt" loses "C:\" and its segments "temp" and "a.txt"
        // are checked, while "C:\" alone is valid at once. Elsewhere "C:/x" yields the segment
        // "C:", which is rejected for ':'.
        String p = path;

        // Skip drive designator on Windows.

        boolean removedDriveDesignator = false;

        if( WINDOWS_PLATFORM && ( p.length() >= 3 ) )
        {
            final char ch1 = path.charAt( 0 );
            final char ch2 = path.charAt( 1 );
            final char ch3 = path.charAt( 2 );

            if( Character.isLetter( ch1 ) && ( ch2 == ':' ) && ( ( ch3 == '\\' ) || ( ch3 == '/' ) ) )
            {
                if( p.length() == 3 )
                {
                    return null;
                }

                p = p.substring( 3 );
                removedDriveDesignator = true;
            }
        }

        // Skip UNC path designator.

        if( !removedDriveDesignator && ( p.length() >= 2 ) )
        {
            // Reading from path is equivalent to reading from p here, because this branch runs
            // only when no drive designator was stripped.
            final char ch1 = path.charAt( 0 );
            final char ch2 = path.charAt( 1 );

            if( ( ( ch1 == '/' ) && ( ch2 == '/' ) ) || ( ( ch1 == '\\' ) && ( ch2 == '\\' ) ) )
            {
                // A path of only "//" or "\\" is rejected because it names no server.
                if( p.length() == 2 )
                {
                    return Resources.bind( Resources.pathIsInvalid, path );
                }

                p = p.substring( 2 );
            }
        }

        // StringTokenizer drops empty tokens, so a single leading slash as in "/usr/lib", or
        // doubled separators, add no segments.
        final StringTokenizer tokens = new StringTokenizer( p, "/\\" );

        while( tokens.hasMoreTokens() )
        {
            // The full path, not the segment, is passed so that messages show what the caller
            // gave.
            final String res = validatePathSegment( path, tokens.nextToken() );

            if( res != null )
            {
                return res;
            }
        }

        return null;
    }

    /**
     * Returns null for a usable segment, otherwise the first matching message: empty segment,
     * illegal character, then Windows reserved name.
     */
    private static String validatePathSegment(
        final String path,
        final String segment )
    {
        if( segment.length() == 0 )
        {
            return Resources.bind( Resources.zeroLengthPathSegment, path );
        }

        final int n = segment.length();

        // Check for illegal characters.

        for( int i = 0; i < n; ++i )
        {
            final char x = segment.charAt( i );

            for( final char y : ILLEGAL_PATH_CHARACTERS )
            {
                if( x == y )
                {
                    return Resources.bind( Resources.illegalPathCharacter, path, String.valueOf( y ) );
                }
            }
        }

        // Check whether file name will be interpreted as a reserved name on Windows.

        if( WINDOWS_PLATFORM )
        {
            // Windows reserves the device name whatever extension follows, so the text before the
            // first dot is compared in upper case. "con.txt" and "aux.tar.gz" are rejected, but
            // "console" is not.
            final int dot = segment.indexOf( '.' );
            String fname;

            if( dot == -1 )
            {
                fname = segment;
            }
            else
            {
                fname = segment.substring( 0, dot );
            }

            fname = fname.toUpperCase();

            if( RESERVED_WINDOWS_FILE_NAMES.contains( fname ) )
            {
                return Resources.bind( Resources.pathReservedOnWindows, path, fname );
            }
        }

        return null;
    }

    public static String readTextFile( final File file ) throws IOException
    {
        // The no-separator overloads join lines with the platform's line.separator.
        return readTextFile( file, System.getProperty( "line.separator" ) );
    }

    public static String readTextFile( final Reader reader ) throws IOException
    {
        return readTextFile( reader, System.getProperty( "line.separator" ) );
    }

    public static String readTextFile( final InputStream is ) throws IOException
    {
        return readTextFile( is, System.getProperty( "line.separator" ) );
    }

    public static String readTextFile(
        final File file,
        final String lineSep ) throws IOException
    {
        try (InputStream stream = new FileInputStream( file ))
        {
            return readTextFile( stream, lineSep );
        }
    }

    /**
     * readLine strips "\n", "\r\n" and "\r", and lines are rejoined with lineSep and no trailing
     * separator. For example, "a\r\nb\n" with "\n" gives "a\nb", and empty input gives "". Closing
     * the BufferedReader also closes the given reader.
     */
    public static String readTextFile(
        final Reader reader,
        final String lineSep ) throws IOException
    {
        final StringBuilder buffer = new StringBuilder();

        try (BufferedReader br = new BufferedReader( reader ))
        {
            String temp;
            boolean first = true;

            while( ( temp = br.readLine() ) != null )
            {
                if( !first )
                {
                    buffer.append( lineSep );
                }

                first = false;

                buffer.append( temp );
            }
        }

        return buffer.toString();
    }

    public static String readTextFile(
        final InputStream is,
        final String lineSep ) throws IOException
    {
        // The stream is always decoded as UTF-8, whatever the platform's default charset is.
        return readTextFile( new InputStreamReader( is, StandardCharsets.UTF_8 ), lineSep );
    }

    public static void writeTextFile(
        final File file,
        final String data ) throws IOException
    {
        // The data is encoded as UTF-8 and written through writeFile, which replaces any existing
        // contents.
        writeFile( file, data.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Unlike readTextFile, this copies the decoded characters unchanged in 32768-char chunks,
     * keeping the original line endings. The input stream is closed afterwards.
     */
    public static String readFile( final InputStream input ) throws IOException
    {
        final char[] buffer = new char[32768];
        final StringBuilder result = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( input,
                                                                                        StandardCharsets.UTF_8 ) ))
        {
            int count;

            while( ( count = bufferedReader.read( buffer ) ) != -1 )
            {
                result.append( buffer, 0, count );
            }
        }

        return result.toString();
    }

    // Get file contents as a byte[]

    public static byte[] readFile( final File src ) throws IOException
    {
        try (FileInputStream fin = new FileInputStream( src ))
        {
            // The size is read once after opening. If the file shrinks before readFully finishes,
            // an EOFException is thrown; bytes added after that point are not read.
            final long fileLen = src.length();

            // A byte array is indexed by int, so lengths above Integer.MAX_VALUE cannot be held.
            if( fileLen > Integer.MAX_VALUE )
            {
                throw new IOException( Resources.bind( Resources.filePathTooLong, fileLen ) );
            }

            final byte[] bytes = new byte[(int)fileLen];

            new DataInputStream( fin ).readFully( bytes );

            return bytes;
        }
    }

    public static void writeFile(
        final File dest,
        final byte[] bytes ) throws IOException
    {
        // A read-only file is refused before any folders are created.
        if( dest.exists() && !dest.canWrite() )
        {
            throw new IOException( Resources.fileReadOnly );
        }

        try
        {
            // required() turns an error result into a CoreException, which is rethrown as an
            // IOException that keeps the cause.
            mkdirsWithStatus( dest.getParentFile() ).required();
        }
        catch( final CoreException ex )
        {
            throw new IOException( ex.getMessage(), ex );
        }

        // FileOutputStream truncates an existing file before the new bytes are written.
        try (OutputStream fout = new FileOutputStream( dest.getPath() ))
        {
            fout.write( bytes );
        }
    }

    /**
     * Rejected in every segment on all platforms, not only on Windows.
     */
    private static final char[] ILLEGAL_PATH_CHARACTERS = new char[] { '/', '\\', ':', '*', '?', '"', '<', '>', '|' };

    /**
     * Holds upper-case device names. It is consulted only when WINDOWS_PLATFORM is true, against
     * the part of a segment before its first dot.
     */
    private static Set<String> RESERVED_WINDOWS_FILE_NAMES = new HashSet<>();

    static
    {
        RESERVED_WINDOWS_FILE_NAMES.add( "CON" );
        RESERVED_WINDOWS_FILE_NAMES.add( "PRN" );
        RESERVED_WINDOWS_FILE_NAMES.add( "AUX" );
        RESERVED_WINDOWS_FILE_NAMES.add( "NUL" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM1" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM2" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM3" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM4" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM5" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM6" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM7" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM8" );
        RESERVED_WINDOWS_FILE_NAMES.add( "COM9" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT1" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT2" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT3" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT4" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT5" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT6" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT7" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT8" );
        RESERVED_WINDOWS_FILE_NAMES.add( "LPT9" );
    }

    /**
     * Each public static String is filled by NLS from the message bundle named after FileUtil's
     * fully qualified class name. bind substitutes the arguments into the message placeholders.
     */
    private static final class Resources extends NLS
    {
        public static String pathIsInvalid;
        public static String zeroLengthPathSegment;
        public static String illegalPathCharacter;
        public static String pathReservedOnWindows;
        public static String filePathTooLong;
        public static String fileReadOnly;

        static
        {
            initializeMessages( FileUtil.class.getName(), Resources.class );
        }
    }
}
