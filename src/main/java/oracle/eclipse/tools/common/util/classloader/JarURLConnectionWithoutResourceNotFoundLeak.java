package oracle.eclipse.tools.common.util.classloader;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A {@code JarURLConnection} that closes its jar file when the requested
 * entry is missing or when the returned stream is closed.
 */
public class JarURLConnectionWithoutResourceNotFoundLeak  extends JarURLConnection {

    private JarEntry jarEntry;
    private JarFile jarFile;

    public JarURLConnectionWithoutResourceNotFoundLeak(URL url)
        throws MalformedURLException, IOException{

        super(url);
    }

    /**
     * Only the first call opens the jar; later calls return at once.
     */
    @Override
    public void connect() throws IOException {
        if (jarFile != null) {
            return;
        }

        String jarFilePath = getJarFileURL().getFile();
        // A path like /my%20libs/a.jar becomes /my libs/a.jar. A '+' is kept, not turned into a
        // space as URLDecoder would. If decoding fails, the raw path is used.
        if(jarFilePath.contains("%")) {
            try{
                jarFilePath = URLDecoder.decode(jarFilePath.replace("+", "%2B"), "UTF-8");
            }catch(Exception ex) {
                // continue without decode
            }
        }
        jarFile = new JarFile(jarFilePath);

        // A URL naming the archive itself has no entry name and connects to the jar alone.
        jarEntry = (getEntryName() != null) ? jarFile.getJarEntry(getEntryName()) : null;
        if (jarEntry == null && getEntryName() != null) {
            // Closed before throwing, so a missing entry leaves no open JarFile behind.
            jarFile.close();
            throw new FileNotFoundException("JAR entry "
                    + getEntryName() + " not found in "
                    + jarFile.getName());
        }
    }

    /**
     * Closing this stream closes the whole JarFile, so each connection serves one stream.
     */
    class JarInputStream extends FilterInputStream {
        public JarInputStream(InputStream src) {
            super(src);
        }
        @Override
        public void close() throws IOException {
            super.close();
            jarFile.close();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        if (jarEntry == null) {
            throw new FileNotFoundException("JAR entry "
                    + getEntryName() + " not found in "
                    + jarFile.getName());
        }
        return new JarInputStream(jarFile.getInputStream(jarEntry));
    }

    /**
     * Null until connect() has run.
     */
    @Override
    public JarFile getJarFile() throws IOException {
        return jarFile;
    }
}
