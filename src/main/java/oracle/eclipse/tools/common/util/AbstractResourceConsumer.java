package oracle.eclipse.tools.common.util;

/**
 * <p>
 * This is a "mixin" that can be used by any class to get {@code resource()}
 * methods for doing resource bundle lookups. The lookups are performed relative to the
 * concrete class of the object on which the method is invoked, and through the
 * class's superclass hierarchy.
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
 * other classes, because the mix-in would search up through the superclass
 * hierarchy.
 * 
 */
public abstract class AbstractResourceConsumer {
    /**
     * Built from the runtime class, so lookups start at the most-derived subclass and walk up its
     * superclasses.
     */
    private ResourceLoader loader = new ResourceLoader(this.getClass());

    /**
     * Even with no arguments the value passes through MessageFormat, so a literal apostrophe must
     * be written twice in the bundle.
     */
    protected final String resource(final String key) {
        return this.resource(key, new Object[0]);
    }

    /**
     * The fixed-arity overloads only pack their arguments into an array: {0} is arg1, {1} is arg2,
     * and so on.
     */
    protected final String resource(final String key, final Object arg1) {
        return this.resource(key, new Object[] { arg1 });
    }

    protected final String resource(final String key, final Object arg1, final Object arg2) {
        return this.resource(key, new Object[] { arg1, arg2 });
    }

    protected final String resource(final String key, final Object arg1, final Object arg2, final Object arg3) {
        return this.resource(key, new Object[] { arg1, arg2, arg3 });
    }

    protected final String resource(final String key, final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        return this.resource(key, new Object[] { arg1, arg2, arg3, arg4 });
    }

    protected final String resource(final String key, final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        return this.resource(key, new Object[] { arg1, arg2, arg3, arg4, arg5 });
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

    protected String resource(final String key, final Object[] args) {
        return this.loader.resource(key, args);
    }
}
