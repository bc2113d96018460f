package oracle.eclipse.tools.common.util.classloader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

import oracle.eclipse.tools.common.util.classloader.jarnocache.Handler;
import oracle.eclipse.tools.common.util.classloader.jarnocache.JarProtocolHandlerWithoutLeak;

/**
 * A ClassLoader implementation that doesn't cache or lock jar files.
 * 
 * Jar and file URLs are rewritten to the "jarnocache" protocol, and resource URLs
 * handed back to callers use a jar protocol handler that does not leak.
 */
public class ClassLoaderThatDoesntCacheAndLockJars extends URLClassLoader
{

  public ClassLoaderThatDoesntCacheAndLockJars(URL[] urls)
  {
    // changeURLProtocol rewrites the caller's array in place.
    super(changeURLProtocol(urls));
  }
  
  public ClassLoaderThatDoesntCacheAndLockJars(URL[] urls, ClassLoader parent)
  {
    super(changeURLProtocol(urls), parent);
  }
    
  public URL findResource(String name)
  {
    URL u = super.findResource(name);
    return changeURLBack(u);
  }

  private URL changeURLBack(URL u)
  {
    try
    {
      if (u==null)
      {
        return null;
      }
      String externalForm = u.toExternalForm();
      // Entries inside an archive ("!") or an archive itself get the non-leaking jar handler;
      // everything else is rebuilt with the default handler for its protocol.
      if(externalForm.contains("!") || externalForm.endsWith(".jar"))
      {
        URL temp = new URL(externalForm);
        return new URL(temp.getProtocol(), temp.getHost(),temp.getPort(), temp.getFile(), new JarProtocolHandlerWithoutLeak());
      }
      else
      {
        return new URL(externalForm);
      }
    } 
    catch (MalformedURLException e)
    {
      // Surfaces as unchecked because findResource cannot throw MalformedURLException.
      throw new RuntimeException(e);
    }
  }
  
  public Enumeration<URL> findResources(String name) throws IOException
  {
    // All results are converted eagerly before the enumeration is returned.
    Vector<URL> ret = new Vector<URL>();
    Enumeration<URL> e = super.findResources(name);
    while (e.hasMoreElements())
    {
      URL u = e.nextElement();
      ret.add(changeURLBack(u));
    }
    return ret.elements();
  }
  
  private static URL[] changeURLProtocol(URL[] urls)
  {
    for (int i = 0; i < urls.length; i++)
    {
      URL url = urls[i];
      // A file URL without a trailing "/" counts as an archive and directories stay plain file
      // URLs. Example: file:/a/b.jar becomes jarnocache:/a/b.jar!/, and so does jar:file:/a/b.jar!/.
      if ((url.getProtocol().equals("file") && !url.getFile().endsWith("/")) || url.getProtocol().equals("jar"))
      {
        try
        {
          Handler h = new Handler();
          // A jar URL's file part is itself a URL ("file:/a/b.jar!/"), whose path is taken as is.
          String file = url.getProtocol().equals("jar") ? new URL(url.getFile()).getFile() : url.getFile()+"!/";
          urls[i] = new URL("jarnocache", url.getHost(), url.getPort(), file,h);
        }
        catch (MalformedURLException e)
        {
          // On failure the original URL stays in the array when assertions are disabled.
          e.printStackTrace();
          assert(false);
        }
      }
    }
    return urls;
  }
 
}
