package oracle.eclipse.tools.common.util.classloader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.common.util.jdt.ClasspathUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Provides implementation of IAdapterFactory interface for adapting objects to a
 * target type using a ClassLoader mapping algorithm.
 * 
 * For each adaption request a ClassLoader is built from the context returned by
 * getClassLoaderFor, the adapter type's own ClassLoader and any classpath URLs
 * returned by getClasspathURLsForAdapter.  The adapter type name is then mapped
 * to an implementation type name through getImplementationType, and an instance
 * of that implementation is created from the ClassLoader.
 * 
 * If the adapter type name has no mapping, the object in question is considered
 * to not adapt.  If the adapter type is a ClassLoader, the ClassLoader itself is
 * returned.
 * 
 * ClassLoaders and adapter instances are cached per cache key until the key
 * reports that it has expired.
 */
public abstract class AbstractClassLoaderAdapterFactory implements IAdapterFactory
{
  /**
   * Values are soft references so an idle ClassLoader can be reclaimed under memory pressure; a
   * cleared entry is rebuilt on the next request.
   */
  private final Map<Key, SoftReference<ClassLoader>> _cache = new HashMap<Key, SoftReference<ClassLoader>>();
  /**
   * Adapter instances are held strongly, keyed by cache key plus adapter type, so one adaptable
   * object can hold one instance per adapter type.
   */
  private final Map<CompoundKey, Object>             _objectCache = new HashMap<CompoundKey, Object>();
  
  public AbstractClassLoaderAdapterFactory()
  {
    super();
  }
  
  /**
   * Synchronized because both caches are plain HashMaps shared by every caller.
   */
  public synchronized Object getAdapter(final Object adaptableObject,
                                        final Class  adapterType)
  {
    assert (adapterType != null);

    ClassLoader loader = null;
    Key key = getCacheKey(adaptableObject, adapterType);
    CompoundKey ck = new CompoundKey(key, adapterType);
    Object object = _objectCache.get(ck);
    // A cached adapter is reused only while its key reports not expired; a null entry is never
    // served and is recomputed.
    if (object != null && !key.hasExpired())
    {
      return object;
    }
    // The soft reference may already be cleared, which yields a null loader and forces a rebuild
    // below.
    SoftReference<ClassLoader> ref = _cache.get(key);
    if ( ref != null)
    {
      loader = ref.get();
    }
    //  Check the cache.
    if ( (loader == null) || key.hasExpired() )
    {
      //  Instantiate the classloader as it is either not in the cache or it has expired.
      loader = instantiateClassLoader( adaptableObject, adapterType );

      if (loader == null)
      {
        LoggingService.logWarning( "oracle.eclipse.tools.common",
          "unable to instantiate a classloader for " + adaptableObject );
        return null;
      }
      else
      {
        //  insert into cache.
        LoggingService.logDebug( "oracle.eclipse.tools.common",
          "refreshing classloader cache for: " + adaptableObject);
        // Replaces any earlier loader under an equal key, since expiry is not part of key
        // equality.
        _cache.put(key, new SoftReference<ClassLoader>(loader));
      }
    }

    assert (loader != null);

    //  If the adapter type supports ClassLoader, return what we have now.
    if( ClassLoader.class.isAssignableFrom( adapterType ) )
    {
      // ClassLoader requests return the loader itself and bypass the object cache and the
      // implementation mapping.
      return loader;
    }

    //  Get the implementation type.
    String implementation = getImplementationType( adapterType.getName() );

    // Unmapped adapter types create and cache nothing.
    if ( implementation != null )
    {
      object = getAdapterInstance( loader, adapterType, implementation, adaptableObject );
      _objectCache.put(ck, object);
    }
    
    return object;
  }
  
  /**
   * Keys compare equal when their hash codes, types and arguments match, so distinct type and
   * argument combinations with the same hash keep their own cache entries. The expired flag is not
   * part of equality.
   */
  protected static class Key
  {
    private final int _hashcode;
    private final boolean _expired;
    private final Class<?> _type;
    private final Object[] _args;
    
    public Key(Class<?> type, boolean expired, Object... args)
    {
      assert type != null;

      _hashcode = calculateHashCode(type, args);
      _expired = expired;
      _type = type;
      _args = args;
    }

    @Override
    public int hashCode()
    {
      return _hashcode;
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are set. Order
     * matters and a null argument throws. Example: type hash 1 and one argument with hash 2 give
     * 37 * (37 * 17 + 1) + 2 = 23312.
     */
    protected int calculateHashCode(Class<?> type, Object... args)
    {
      int result = 17;
      result = 37 * result + type.hashCode();
      for (Object obj : args)
      {
        result = 37 * result + obj.hashCode();
      }
      return result;
    }

    @Override
    public boolean equals(Object o)
    {
      if ( o == this )
      {
        return true;
      }
      if (!(o instanceof Key))
      {
        return false;
      }
      if (_hashcode == ((Key)o)._hashcode && _type.equals(((Key)o)._type)
          && Arrays.equals(_args, ((Key)o)._args))
      {
        return true;
      }
      return false;
    }

    @Override
    public String toString()
    {
      return "Key: " + _hashcode + " expired: " + _expired;
    }
    
    public boolean hasExpired()
    {
      return _expired;
    }
  }
  
  /**
   * Separates adapter instances of different adapter types that share the same base key.
   */
  protected static class CompoundKey
  {
    private Key      _key;
    private Class<?> _adapterType;
    
    public CompoundKey(Key key, Class<?> adapterType)
    {
      _key = key;
      _adapterType = adapterType;
    }

    public boolean equals(Object o)
    {
      if (o == this)
      {
        return true;
      }
      if (!(o instanceof CompoundKey))
      {
        return false;
      }
      CompoundKey anotherKey = (CompoundKey)o;
      
      if(_key.equals(anotherKey._key) && 
         _adapterType.equals(anotherKey._adapterType))
      {
        return true;
      }
      return false;
    }
    
    public int hashCode()
    {
      return _key.hashCode() + _adapterType.hashCode();
    }
  }
  
  /**
   * The default key never expires, so its loader lives until the soft reference is cleared. A null
   * adaptable object throws when hashed.
   */
  protected Key getCacheKey(final Object adaptableObject,
                            final Class  adapterType)
  {
    return new Key(adapterType, false, adaptableObject);
  }
  
  /**
   * Default implementation returns a MultiParentClassLoader with the ClassLoader
   * operating off of the adapter type, and an additional ClassLoader from getClassLoaderFor.
   * If getClasspathURLsForAdapter returns URLs, a JarClassLoader over those URLs is
   * placed on top of that loader.
   *  
   * If getClassLoaderFor returns null *and* getImplementationType returns a non-null value,
   * this method returns null.
   * 
   * @param adaptableObject the object that was adapted.
   * @param adapterType the type of adapter expected.
   * @return a {@link ClassLoader}
   */
  protected ClassLoader instantiateClassLoader(final Object adaptableObject,
                                               final Class  adapterType)
  {
    // Must give the same answer as the lookup in getAdapter; it decides whether a missing parent
    // loader is fatal.
    ClassLoader parentLoader = getClassLoaderFor( adaptableObject );
    String implType = getImplementationType( adapterType.getName() );
    
    //  Guard against a null parent loader, but only if the implementation type isn't null
    if ( implType != null )
    {
      // Without a parent loader, unmapped types still get a loader built from the adapter type
      // alone.
      if ( parentLoader == null )
      {
        //  If we don't have a parent loader, guard against resolving implementations
        return null;
      }
    }
    
    //    Bundle specific loader
    ClassLoader bundle = adapterType.getClassLoader();
    //    Result loader
    ClassLoader result;
    //    If we found a default ClassLoader context, create a new MultiParentClassLoader
    result = (parentLoader != null) ? new MultiParentClassLoader(parentLoader, bundle) : bundle;

    /*
     *  If we have a classpath, we create a jar classloader on top of everything.
     */
    URL[] urls = getClasspathURLsForAdapter( adaptableObject );
    // Subclasses must return an empty array rather than null, or this throws.
    if ( urls.length == 0 )
    {
      return result;
    }
    
    List<File> files = new ArrayList<File>(urls.length);
    for (URL url : urls)
    {
      // Escapes such as %20 from fileToURL are decoded; a URL that is no valid URI, such as one
      // with a bare space from FileLocator.toFileURL, has its path used as is.
      try
      {
        files.add(new File(url.toURI()));
      }
      catch (URISyntaxException | IllegalArgumentException e)
      {
        files.add(new File(url.getFile()));
      }
    }
    
    return new JarClassLoader(files, result);
    
  }

  /**
   * Subclasses must override this method to return additional URLs that must be made
   * available to adapters hosted by the factory.
   * 
   * @param adaptableObject the object that was adapted.
   * @return an array of URLs.
   */
  protected abstract URL[] getClasspathURLsForAdapter(final Object adaptableObject); 
    
  /**
   * Subclasses must override this method to return an additional {@link ClassLoader} for
   * ClassLoader construction.  If no ClassLoader can be constructed an implementation may
   * return null.
   * 
   * @param adaptableObject the object that was adapted.
   * @return a {@link ClassLoader}
   */
  protected abstract ClassLoader getClassLoaderFor(final Object adaptableObject);
  
  /**
   * Subclasses must override this method to return the implementation type to map to.
   * If no type can be found, a null value should be returned.  The implication of a
   * null result, is that either the value has no known adapter, or the value is
   * intended to be used directly.
   *    
   * @param adapterTypeName the name of the class being adapted.    
   * @return the name of the class that should be used or null if no mapping could be made.
   */
  protected abstract String getImplementationType(final String adapterTypeName);
  
  /**
   * Always throws, so the factory cannot list the adapter types it serves.
   */
  public Class[] getAdapterList()
  {
    throw new UnsupportedOperationException(getClass().getName() + ".getAdapterList is unsupported");
  }
  
  /**
   * Constructs an instance of a the implementation class.
   * 
   * @param loader the classloader to use.
   * @param adapterType the type being adapted.
   * @param implementation the implementation.
   * @param constructorArg the argument passed to a single argument constructor, if one fits.
   * 
   * @return an object or null if an object cannot be instantiated.
   */
  protected Object getAdapterInstance(final ClassLoader loader,
                                      final Class       adapterType,
                                      final String      implementation,
                                      final Object      constructorArg)
  {
    assert adapterType != null;
    assert loader != null;
    assert implementation != null;
    
    final String type = adapterType.getName();

    //  Try to find the class.
    try
    {
      Class clazz = loader.loadClass(implementation);
      if ( clazz == null )
      {
        throw new ClassNotFoundException( "Unable to find implementation type: " +
            implementation + "  mapped from: " + type );
      }
      
      //  Do quick verification
      if ( !adapterType.isAssignableFrom(clazz) )
      {
        LoggingService.logError("oracle.eclipse.tools.common", getClass().getName() +  ": " + 
                                                              "incorrect implementation mapping, " +
                                                              implementation + 
                                                              " is not assignable to " +
                                                              type);
        return null;
      }
      // The adaptable object must be non-null here, or this throws outside the catch blocks below.
      Class argumentType = constructorArg.getClass();
      //look for a constructor that take a single argument with the type of the argument
      for (Constructor constructor : clazz.getConstructors())
      {
        // Only public constructors are seen, in no fixed order, so with several fitting
        // single-argument constructors the one tried first is not defined.
        Class[] parameterTypes = constructor.getParameterTypes();
        if (parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(argumentType))
        {
          try
          {
            return constructor.newInstance(constructorArg);
          }
          catch (InvocationTargetException ite)
          {
            //the constructor threw an exception, we try another constructor or fall back on the no arg constructor
            LoggingService.logWarning("oracle.eclipse.tools.common", ite.getLocalizedMessage());
          }
          
        }
      }
      //fall back on the no arg constructor
      return clazz.newInstance();
    }
    catch ( ClassNotFoundException cnfe )
    {
      LoggingService.logException("oracle.eclipse.tools.common", cnfe, "Unable to instantiate class: " +
          implementation + "\nfrom classloader: " + loader);
    }
    catch ( InstantiationException ie )
    {
      LoggingService.logException("oracle.eclipse.tools.common", ie, "Unable to instantiate class: " +
          implementation + "\nfrom classloader: " + loader);
    }
    catch (IllegalAccessException iae)
    {
      LoggingService.logException("oracle.eclipse.tools.common", iae, "Unable to instantiate class: " +
          implementation + "\nfrom classloader: " + loader);
    }
    return null;
  }
  
  protected URL fileToURL(File file)
  {
    // Missing files yield null, and callers must skip them.
    if (!file.exists())
    {
      LoggingService.logError("oracle.eclipse.tools.common",
                              "attempting to load non-existent file: " + file);
      return null;
    }

    try
    {
      return file.toURI().toURL();
    }
    catch (MalformedURLException mue)
    {
      LoggingService.logException("oracle.eclipse.tools.common", mue);
    }

    return null;
  }
  
  protected URL[] getURLsForBundle(String bundleId)
  {
    List<URL> urls = new ArrayList<URL>();
    try
    {
      // On CoreException the URLs collected so far are still returned, so the result may be
      // partial.
      List<IPath> paths = ClasspathUtil.getPluginClasspath(bundleId);
      for (IPath path : paths)
      {
        URL url = fileToURL(new File(path.toString()));
        if (url != null)
        {
          urls.add(url);
        }
      }
    }
    catch (CoreException ce)
    {
      LoggingService.logException("oracle.eclipse.tools.common", ce);
    }                     
    
    return urls.toArray(new URL[urls.size()]);
  }

  protected URL getURLForBundlePath(final String bundleId, final String path)
  {
    assert bundleId != null;
    assert path != null;
    
    return getURLForBundlePath(bundleId, new Path(path));
  }
  
  protected URL getURLForBundlePath(final String bundleId,
                                    final IPath  path)
  {
    assert bundleId != null;
    assert path != null;
    
    // A missing bundle is logged and yields null instead of throwing.
    Bundle bundle = Platform.getBundle(bundleId);
    if (bundle == null)           
    {
      LoggingService.logException("oracle.eclipse.tools.common", 
                                  new NullPointerException("Failed to locate bundle: " + bundleId));
      return null;
    }

    URL url = FileLocator.find(bundle, path, null);
    if (url == null)
    {
      LoggingService.logException("oracle.eclipse.tools.common", 
                                  new Exception("File not found: " + path + " in bundle " + bundleId));
      return null;
    }
    
    try
    {
      // On IOException the bundle-relative URL from find is returned rather than a file URL.
      url = FileLocator.toFileURL(url);
    }
    catch (IOException ioe)
    {
      LoggingService.logException("oracle.eclipse.tools.common", ioe);
    }

    return url;
  }
}
