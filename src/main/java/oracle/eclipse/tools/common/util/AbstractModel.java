/*
 * Keeps listeners for a model in two groups, ones told of every property change and ones told only
 * of named properties, and lets subclasses fire changes through notifyListeners, which calls the
 * global group first and then the group for that property. Both groups are copy-on-write sets, so
 * notification iterates a snapshot and a listener may add or remove listeners while it is being
 * called. A listener registered both globally and for a property is called twice when that
 * property changes. validate reports OK unless a subclass overrides it.
 */
package oracle.eclipse.tools.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Abstract superclass for implementations of {@link IModel}. The
 * {@code AbstractModel} class provides a default implementation for property
 * listener management.
 * 
 */
public abstract class AbstractModel implements IModel {
    /**
     * IListener here is IModel's nested listener with propertyChanged, inherited through
     * implements IModel, not the package's top-level IListener.
     */
    private final Set<IListener> globalListeners = new CopyOnWriteArraySet<IListener>();
    private final Map<String, Set<IListener>> propertySpecificListeners = new HashMap<String, Set<IListener>>();

    public IStatus validate() {
        return Status.OK_STATUS;
    }
    
    public final void addListener(final IListener listener, final String... properties) {
        // With no property names the listener becomes global; otherwise it is added once per
        // distinct name, since each per-property set ignores duplicates.
        if (properties.length == 0) {
            synchronized (this.globalListeners) {
                this.globalListeners.add(listener);
            }
        }
        else {
            synchronized (this.propertySpecificListeners) {
                for (final String property : properties) {
                    Set<IListener> list = this.propertySpecificListeners.get(property);
                    
                    if (list == null) {
                        list = new CopyOnWriteArraySet<IListener>();
                        this.propertySpecificListeners.put(property, list);
                    }
                    
                    list.add(listener);
                }
            }
        }
    }

    public final void removeListener(final IListener listener) {
        synchronized (this.globalListeners) {
            this.globalListeners.remove(listener);
        }
        
        // Property-specific registrations are cleared too, whether or not the listener was global.
        synchronized (this.propertySpecificListeners) {
            for (final Set<IListener> listeners : this.propertySpecificListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    protected final void notifyListeners(final String property, final Object oldValue, final Object newValue) {
        for (final IListener listener : this.globalListeners) {
            listener.propertyChanged(property, oldValue, newValue);
        }
        
        final Set<IListener> listeners;
        
        // Only the map lookup is locked; the returned set is iterated outside the lock, which its
        // copy-on-write snapshot allows.
        synchronized (this.propertySpecificListeners) {
            listeners = this.propertySpecificListeners.get(property);
        }
        
        if (listeners != null) {
            for (final IListener listener : listeners) {
                listener.propertyChanged(property, oldValue, newValue);
            }
        }
    }
    
    protected static final String createPropertyIsReadOnlyMessage(final String property) {
        return NLS.bind(Resources.propertyIsReadOnly, property);
    }
    
    private static final class Resources extends NLS {
        
        public static String propertyIsReadOnly;
        
        static {
            initializeMessages(AbstractModel.class.getName(), Resources.class);
        }
        
    }
    
}
