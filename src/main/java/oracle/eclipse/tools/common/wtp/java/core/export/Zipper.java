package oracle.eclipse.tools.common.wtp.java.core.export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the contents of a directory into a zip file.
 */
public class Zipper
{

    private String dir;
    private String zipFileName;

    public Zipper( String dir, String zipFileName )
    {
        this.dir = dir;
        this.zipFileName = zipFileName;
    }

    public void zip() throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( zipFileName ) );
        ZipOutputStream out = new ZipOutputStream( bos );
        try
        {
            // dir is the starting point; its canonical, forward-slash form with a trailing '/' is
            // the base, so entry names are relative to it.
            String basedir = new File( dir ).getCanonicalPath().replace( File.separatorChar, '/' );
            traverse( dir, out, basedir.endsWith( "/" ) ? basedir : basedir + "/" );
            // Closing inside the try lets a failure while finishing the archive propagate. The
            // close in finally then repeats it with errors ignored.
            out.close();
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                // do nothing
            }
        }
    }

    public void traverse( String filename, ZipOutputStream out, String basedir ) throws IOException
    {
        File file = new File(filename);
        traverse( file, out, basedir );
    }
    
    public void traverse( File file, ZipOutputStream out, String basedir ) throws IOException
    {
        if ( file.isDirectory() ) 
        {
            jarDir( file, out, basedir );
            // The order of list() depends on the file system, so the order of entries in the
            // archive can vary between runs.
            String[] children = file.list();
            for ( int i = 0; i < children.length; i++ ) 
            {
                traverse( new File( file, children[i] ), out, basedir );
            }
        } 
        else 
        {
            process( file, out, basedir );
        }
    }

    private void jarDir( File file, ZipOutputStream out, String basedir ) throws IOException
    {
        // need to canonocalize to translate ".." and the like
        String filename = file.getCanonicalPath().replace( File.separatorChar, '/' );

        // trim off the base dir
        if (filename.length() <= basedir.length()) {
            // A path no longer than basedir is the base directory itself, which gets no entry.
            return;
        }

        // Trimming relies on basedir matching the canonical, forward-slash form of the path. For
        // example, basedir "/tmp/out/" and directory "/tmp/out/lib" give "lib".
        String entryName = filename.substring( basedir.length() );

        // need to append the trailing / so that the unzip process properly puts the file in a directory.
        entryName = entryName + "/";

        JarEntry fileEntry = new JarEntry( entryName );

        out.putNextEntry( fileEntry );
    }

    private void process( File file, ZipOutputStream out, String basedir ) throws IOException
    {
        // need to canonocalize to translate ".." and the like
        String filename = file.getCanonicalPath().replace( File.separatorChar, '/' );

        // trim off the base dir
        String entryName = filename.substring( basedir.length() );

        FileInputStream in = null;

        try
        {
            in = new FileInputStream( file );
            
            ZipEntry entry = new ZipEntry( entryName );
            // keep the file's modification time in the archive
            entry.setTime( file.lastModified() );

            // Starting a new entry closes any open one, which is why directory entries never call
            // closeEntry.
            out.putNextEntry( entry );

            byte[] buffer = new byte[ 1024 ];
            int numBytesRead;
            // read returns -1 at end of stream, so the loop copies until no bytes come back.
            while( ( numBytesRead = in.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, numBytesRead );
            }

            out.closeEntry();
            in.close();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // do nothing
                }
            }
        }
    }
}
