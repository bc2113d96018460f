package oracle.eclipse.tools.common.util;

import java.util.Map;

/**
 * A listener interface for arbitrary properties. If the property is one that
 * represents a collection or a map, individual elements of the collection or
 * map are not published, but rather, the property as a whole.
 *
 */
public interface IListener {
    
    /**
     * Receives one event's data keyed by name; collection properties arrive as a whole.
     */
    void handleEvent(Map<String, Object> eventData);
    
}
