/*
 * Makes jarnocache URLs behave like jar URLs over a local file that skip the URL connection cache.
 * parseURL lets the inherited parser split the spec against a jar-shaped copy and then writes the
 * parts back under the jarnocache protocol. openConnection and toExternalForm both rebuild the
 * matching jar URL from the host and file part, the first to open an uncached connection and the
 * second to print it.
 */
package oracle.eclipse.tools.common.util.classloader.jarnocache;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import oracle.eclipse.tools.common.util.classloader.JarURLConnectionWithoutResourceNotFoundLeak;

public class Handler extends java.net.URLStreamHandler
{
    public static final String PROTOCOL = "jarnocache";

    @Override
    protected URLConnection openConnection(
        URL u ) throws IOException
    {
        try
        {
            // The file part gets a file: prefix, so a file value of /x/lib.jar!/a/B.class opens
            // the jar URL whose file is file:/x/lib.jar!/a/B.class.
            URL url = new URL( "jar", u.getHost(), "file:" + u.getFile() );

            JarURLConnection con = new JarURLConnectionWithoutResourceNotFoundLeak( url );

            // With caches off, the JDK opens the jar file for this connection instead of reusing a
            // shared cached one.
            con.setUseCaches( false );

            return con;
        }
        catch( Exception e )
        {
            // Any failure, including a runtime exception from the connection constructor, is
            // rethrown as an IOException that keeps the original as its cause.
            IOException ioe = new IOException( e.getMessage() );
            ioe.initCause( e );
            throw ioe;
        }
    }

    @Override
    protected void parseURL(
        URL u,
        String spec,
        int start,
        int limit )
    {
        URL jarform = null;

        try
        {
            // Builds a jar-shaped URL with this handler so that the inherited URL parsing logic
            // can run against it.
            jarform = new URL( "jar:file", u.getHost(), u.getPort(), u.getFile(), this );
        }
        catch( MalformedURLException e )
        {
            // Not expected to happen.

            e.printStackTrace();
            assert( false );
        }

        super.parseURL( jarform, spec, start, limit );

        // Only the protocol is taken from u; every other part comes from the parsed jar-shaped
        // URL.
        setURL( u, u.getProtocol(), jarform.getHost(), jarform.getPort(), jarform.getAuthority(),
                jarform.getUserInfo(), jarform.getPath(), jarform.getQuery(), jarform.getRef() );
    }

    @Override
    protected String toExternalForm(
        URL u )
    {
        try
        {
            URL url = new URL( "jar", u.getHost(), "file:" + u.getFile() );

            return url.toExternalForm();
        }
        catch( MalformedURLException e )
        {
            e.printStackTrace();
            assert( false ); // Not expected to happen.
            throw new RuntimeException( e );
        }
    }
}
