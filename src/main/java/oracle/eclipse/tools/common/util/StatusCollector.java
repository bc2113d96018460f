/*
 * Gathers non-OK statuses one at a time and folds them into one result: OK when none were added,
 * the sole status when there is one, or a MultiStatus built from the plugin ID and message given
 * at construction. getSeverity gives the highest severity seen without building that result.
 */
package oracle.eclipse.tools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public final class StatusCollector {
    
    private String pluginId;
    private String multiStatusMessage;
    private List<IStatus> statuses = null;
    
    public StatusCollector(final String pluginId) {
        this(pluginId, Resources.defaultMultiStatusMessage);
    }
    
    public StatusCollector(final String pluginId, final String multiStatusMessage) {
        this.pluginId = pluginId;
        this.multiStatusMessage = multiStatusMessage;
    }
    
    public void add(final IStatus st) {
        if (!st.isOK()) {
            // The first status is held in an immutable singleton list, which is copied into an
            // ArrayList when a second arrives, because the singleton list cannot grow.
            if (this.statuses == null) {
                this.statuses = Collections.singletonList(st);
            }
            else if (this.statuses.size() == 1) {
                this.statuses = new ArrayList<IStatus>(this.statuses);
                this.statuses.add(st);
            }
            else {
                this.statuses.add(st);
            }
        }
    }
    
    public void merge(final IStatus st) {
        if (st instanceof MultiStatus) {
            // Only one level is unpacked: the MultiStatus itself is not kept, and a child that is
            // itself a MultiStatus is added whole.
            for (final IStatus child : ((MultiStatus) st).getChildren()) {
                add(child);
            }
        }
        else {
            add(st);
        }
    }
    
    public int getSeverity() {
        if (this.statuses == null) {
            return IStatus.OK;
        }
        else {
            int severity = IStatus.OK;
            
            for (final IStatus st : this.statuses) {
                final int s = st.getSeverity();
                
                // Stops at the first ERROR; for INFO then WARNING the answer is WARNING.
                if (s > severity) {
                    severity = s;
                    
                    if (severity == IStatus.ERROR) {
                        break;
                    }
                }
            }
            
            return severity;
        }
    }
    
    public IStatus getStatus() {
        if (this.statuses == null) {
            return Status.OK_STATUS;
        }
        else if (this.statuses.size() == 1) {
            // A single status is returned as is, so its own message is used and the collector's
            // message is not.
            return this.statuses.get(0);
        }
        else {
            final IStatus[] array = this.statuses.toArray(new IStatus[this.statuses.size()]);
            return new MultiStatus(this.pluginId, -1, array, this.multiStatusMessage, null);
        }
    }
    
    private static final class Resources extends NLS {
        
        public static String defaultMultiStatusMessage;
        
        static {
            initializeMessages(StatusCollector.class.getName(), Resources.class);
        }
        
    }
    
}
