package oracle.eclipse.tools.common.wtp.java.core.export;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a directory.
 */
public class UnZipper
{

    private String dir, zipFileName;

    public UnZipper(String dir, String zipFileName) 
    {
        this.dir = dir;
        this.zipFileName = zipFileName;
    }

    public void unzip() throws IOException 
    {
        BufferedInputStream bin = null;
        ZipInputStream in = null;
        OutputStream out = null;
        IOException exc = null;

        try 
        {
            FileInputStream fis = new FileInputStream(zipFileName);
            bin = new BufferedInputStream(fis);
            in = new ZipInputStream(bin);

            // The root is canonicalized once. Each entry's canonical path must start with its
            // segments, so a name that climbs out through ".." aborts the whole extraction with an
            // IOException.
            Path targetRoot = new File(dir).getCanonicalFile().toPath();

            ZipEntry entry = null;
            while ((entry = in.getNextEntry()) != null) 
            {
                // The entry name is resolved under dir, which may or may not end with a separator.
                String outFilename = new File(dir, entry.getName()).getPath();
                // refuse entries that would end up outside the target directory
                if (!new File(outFilename).getCanonicalFile().toPath().startsWith(targetRoot)) 
                {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }
                // Parents are created up front because a file entry may appear without any
                // preceding directory entry.
                new File(outFilename).getParentFile().mkdirs();
                // if we have an entry representing a directory, just
                // create it and continue
                if ( entry.isDirectory() ) 
                {
                    new File(outFilename).mkdirs();
                    continue;
                }

                byte[] buf = new byte[1024];
                int len;
                
                // out is replaced for every file and closed after it, so the finally block only
                // closes a stream left open by a failure mid-write.
                out = new BufferedOutputStream(new FileOutputStream(outFilename));
                while ((len = in.read(buf)) > 0) 
                {
                    out.write(buf, 0, len);
                }
                out.close();
                File fileOut = new File(outFilename);
                // The timestamp is set after closing, because writing the data would otherwise
                // overwrite it.
                fileOut.setLastModified(entry.getTime());
            }
        } 
        catch (IOException e) {
            // set first
            exc = e;
        } finally {
            // close output
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                    // Only the first exception is kept, so a later close failure never masks the
                    // original error.
                    if (exc == null) {
                        exc = e2;
                    }
                }
            }
            // then close the stream we are reading from
            if( in != null ) {
                try {
                    in.close();
                } catch (IOException e2) {
                    if (exc == null) {
                        exc = e2;
                    }
                }
            } else if (bin != null) {
                // Closing in also closes bin and the file stream. bin is closed directly only when
                // in was never created.
                try {
                    bin.close();
                } catch (IOException e2) {
                    if (exc == null) {
                        exc = e2;
                    }
                }
            }
            // finally throw the first error, if there is one
            if( exc != null )
                throw exc;
        }
    }
}
