package oracle.eclipse.tools.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * This class looks up resource bundle values. The lookups are performed relative to
 * the class that is passed in, and through that class's
 * superclass hierarchy.
 * </p>
 * 
 * <p>
 * For example, if you had an application with the following class hierarchy:
 * </p>
 * 
 * <pre>
 *    org.example.application.SuperClass
 *    org.example.application.SubClass
 *    org.example.application.other.OtherClass
 * </pre>
 * 
 * but you only had one resource bundle, org.example.application.SuperClass.properties,
 * you could look up the value defined in SuperClass.properties from any of the
 * other classes, because this class will search up through the superclass hierarchy.
 * 
 */
public final class ResourceLoader {

    /**
     * A nested {@code Static} class supports looking up resources from the
     * context of a static method.
     * <p>
     * For example, if you had an application with the following class hierarchy:
     * </p>
     * 
     * <pre>
     *    org.example.application.SuperClass
     *    org.example.application.SubClass
     *    org.example.application.other.OtherClass
     * </pre>
     * 
     * but you only had one resource bundle, org.example.application.SuperClass.properties,
     * you could look up the value defined in SuperClass.properties from any of the
     * other classes, because this class will search up through the superclass hierarchy.
     * 
     */

public static final class Static {
    
        /**
         * Holds one loader per class. Entries are never removed, and every access holds the map's
         * lock.
         */
        private static final HashMap<Class<?>, ResourceLoader> cache = new HashMap<Class<?>, ResourceLoader>();

        /**
         * Returns the value of the property for the specified key using the context of
         * the specified object, after substitution of any arguments specified. If the
         * property cannot be found along the superclass hierarchy, then an
         * {@link IllegalArgumentException} is thrown.
         *
         * @param obj
         *            the context object
         * @param key
         *            the property key
         * @param args
         *            the arguments to insert in the value
         * @return the property value
         */

        public static String resource( final Object obj, final String key, final Object... args ) {
            // Uses the runtime class of obj, so a subclass instance searches from the subclass
            // upward.
            return resource(obj.getClass(), key, args);
        }
        
         /**
         * This method does the same work as {@link #resource(Object, String, Object...)},
         * except it works for static methods, so must be passed a <b>Class object</b>
         * for the relevant class not an actual object instance.
         * 
         * @param cl
         *            the relevant {@code Class}.
         * @param key
         *            the property key.
         * @param args
         *            the arguments to insert in the value.
         * @return the property value.
         */

        public static String resource( final Class<?> cl, final String key, final Object... args ) {
            ResourceLoader rl;

            synchronized ( Static.cache ) {
                rl = Static.cache.get( cl );
                if ( rl == null ) {
                    rl = new ResourceLoader( cl );
                    Static.cache.put( cl, rl );
                }
            }
            
            return rl.resource(key, args);
        }
    }
    

    private final Class<?> cl;

    /**
     * Built lazily on the first lookup and never rebuilt, so the default locale in effect at that
     * moment applies for the loader's lifetime.
     */
    private List<ResourceBundle> bundles = null;

    public ResourceLoader( final Class<?> cl ) {
        this.cl = cl;
    }
    
    /**
     * Returns the value of the property with the specified key, after
     * substitution of any arguments specified. If the property cannot be found
     * along the superclass hierarcy of the this object's concrete class, an
     * {@code IllegalArgumentException} is thrown.
     * 
     * @param key
     *            the property key
     * @param args
     *            the arguments to insert in the value
     * @return the property value
     */

    
    public String resource( final String key, final Object... args ) {
      final List<ResourceBundle> bundles;
      
      // Because the field is built and read under the lock, concurrent first lookups build the
      // list only once. After that the list is only read.
      synchronized ( this ) {
          if ( this.bundles == null) {
              this.bundles = new ArrayList<ResourceBundle>();
          
              // Walk up the superclass hierarchy building up the resource bundles
              // reachable from the current class.
              Class<?> c = this.cl;
              
              // Stops at Object and at classes from the bootstrap loader, whose null loader
              // getBundle would reject with a NullPointerException.
              while ( c != Object.class && c.getClassLoader() != null ) {
                  try {
                      final String name = c.getName();
                      // Bundles are added subclass first, so a key defined in both a subclass and
                      // a superclass resolves to the subclass value.
                      final ResourceBundle b = ResourceBundle.getBundle( name, Locale.getDefault(), c.getClassLoader() );
                      this.bundles.add( b );
                  } catch ( final MissingResourceException e ) {
                      // ignore
                  }
                  
                  c = c.getSuperclass();
              }
        }
        
        bundles = this.bundles;
      }

        for (final ResourceBundle b : bundles) {
            String str = null;

            try {
                str = b.getString( key );
            } catch (final MissingResourceException e) {
                continue;
            }

            if (str != null) {
                // Always formatted through MessageFormat, even with no args: "{0}" takes args[0],
                // and a literal apostrophe must be doubled.
                return MessageFormat.format( str, args );
            }
        }

        // Reached when no bundle in the hierarchy defines the key, including when no bundle was
        // found at all.
        throw new IllegalArgumentException( "Resource not found: " + key ); //$NON-NLS-1$
    }
}
