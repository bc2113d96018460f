package oracle.eclipse.tools.common.util;

/**
 * This interface defines properties for a general-purpose model. Note that this
 * interface does not provide hooks for elements, only properties, so
 * implementations of {@link IModel} are expected to provide element-specific
 * APIs if elements need to be represented.
 * 
 */
public interface IModel extends IValidatable {
    Object getProperty( String name );
    void setProperty( String name, Object value );
    
    void addListener( IListener listener, String... properties );
    void removeListener( IListener listener );
    
    /**
     * Distinct from the top-level IListener: this one gets the property name with its old and new
     * value.
     */
    public static interface IListener {
        void propertyChanged( String name, Object oldValue, Object newValue );
    }
}
