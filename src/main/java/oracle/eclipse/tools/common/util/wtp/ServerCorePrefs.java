/*
 * Reads the server runtimes recorded in the server core node of the instance-scope preferences,
 * where they are stored as one XML string. The singleton reads that string once, in its
 * constructor, so preference changes made later are not seen by the shared instance. getRuntimes
 * parses the string on demand into Runtime value objects and hands out a read-only view of the
 * set. Both getInstance and getRuntimes are synchronized, so creating the instance and parsing
 * each run under a lock.
 */
package oracle.eclipse.tools.common.util.wtp;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.eclipse.tools.common.util.EclipseDomUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.w3c.dom.Element;

public final class ServerCorePrefs
{
    private static final String SERVER_CORE_PREF = "org.eclipse.wst.server.core";

    private static final String SERVER_CORE_PREF_RUNTIMES = "runtimes";

    private static final String EL_RUNTIME = "runtime";

    private static final String ATTR_ID = "id";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_RUNTIME_TYPE_ID = "runtime-type-id";

    private static final String ATTR_TIMESTAMP = "timestamp";

    /**
     * Raw XML value of the runtimes key, or null when the key is absent. It is never reread after
     * construction.
     */
    private final String runtimeString;

    private static ServerCorePrefs instance;

    private ServerCorePrefs()
    {
        final IEclipsePreferences preference = new InstanceScope()
                .getNode(SERVER_CORE_PREF);
        this.runtimeString = preference.get(SERVER_CORE_PREF_RUNTIMES, null);
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot build two instances.
     */
    public static synchronized ServerCorePrefs getInstance()
    {
        if (instance == null)
        {
            instance = new ServerCorePrefs();
        }
        return instance;
    }

    /**
     * Holds runtime properties parsed from server core prefs
     */
    public static final class Runtime
    {
        private String name = null;

        private String id = null;

        private String runtimeTypeId = null;

        private String timestamp = null;

        public Runtime(final String name, final String id, final String runtimeTypeId,
                final String timestamp)
        {
            this.name = name;
            this.id = id;
            this.runtimeTypeId = runtimeTypeId;
            this.timestamp = timestamp;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return this.name;
        }

        /**
         * @return the id
         */
        public String getId()
        {
            return this.id;
        }

        /**
         * @return the runtimeTypeId
         */
        public String getRuntimeTypeId()
        {
            return this.runtimeTypeId;
        }

        /**
         * @return the timestamp
         */
        public String getTimestamp()
        {
            return this.timestamp;
        }
    }

    /**
     * Insertion-ordered, so runtimes come back in document order. Runtime does not override equals
     * or hashCode, so entries are distinct by identity and are never merged by id.
     */
    private final Set<Runtime> runtimes = new LinkedHashSet<Runtime>();

    /**
     * A live view: callers see runtimes added by later parsing but cannot change the set
     * themselves.
     */
    private final Set<Runtime> runtimesReadOnly = Collections.unmodifiableSet(this.runtimes);

    public synchronized Set<Runtime> getRuntimes() throws CoreException
    {
        // Parsing is deferred until the first call. If it yields no runtimes, every later call
        // parses again. With the preference key absent there is nothing to parse and the set
        // stays empty.
        if (this.runtimes.isEmpty() && this.runtimeString != null)
        {
            parse();
        }
        return this.runtimesReadOnly;
    }

    private void parse() throws CoreException
    {
        final StringReader reader = new StringReader(this.runtimeString);
        // Only elements named runtime become Runtime objects; all other elements are skipped.
        for (final Element e : EclipseDomUtil.elements(EclipseDomUtil.root(reader)))
        {
            final String nodeName = e.getNodeName();
            if (nodeName.equals(ServerCorePrefs.EL_RUNTIME))
            {
                // DOM getAttribute returns an empty string for an absent attribute, so none of
                // these four values is null.
                final String id = e.getAttribute(ServerCorePrefs.ATTR_ID);
                final String name = e.getAttribute(ServerCorePrefs.ATTR_NAME);
                final String runtimeTypeId = e.getAttribute(ServerCorePrefs.ATTR_RUNTIME_TYPE_ID);
                final String timeStamp = e.getAttribute(ServerCorePrefs.ATTR_TIMESTAMP);

                final Runtime runtime = new Runtime(name, id, runtimeTypeId, timeStamp);
                this.runtimes.add(runtime);
            }
        }
    }
}
