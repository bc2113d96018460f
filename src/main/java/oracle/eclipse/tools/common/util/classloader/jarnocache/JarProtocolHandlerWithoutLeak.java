package oracle.eclipse.tools.common.util.classloader.jarnocache;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import oracle.eclipse.tools.common.util.classloader.JarURLConnectionWithoutResourceNotFoundLeak;

/**
 * URL handler for plain "jar:file:...!/entry" URLs handed back to callers. Each connection opens
 * its own JarFile, without the JDK's shared jar cache, and closes it when the entry is missing or
 * its stream is closed, so the jar is not left locked.
 */
public class JarProtocolHandlerWithoutLeak extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(
        URL u ) throws IOException
    {
        JarURLConnection con = new JarURLConnectionWithoutResourceNotFoundLeak( u );
        con.setUseCaches( false );
        return con;
    }
}
