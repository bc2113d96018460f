package oracle.eclipse.tools.common.util.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The server runtimes of the server core preference. */
@RunWith(PlatformTestRunner.class)
public class ServerCorePrefsTest
{
    @Test
    public void serverRuntimesAreReadFromTheServerCorePreference() throws Exception
    {
        Preferences prefs = InstanceScope.INSTANCE.getNode("org.eclipse.wst.server.core");
        String old = prefs.get("runtimes", null);
        // The singleton reads the preference when it is made; the test makes it afresh for each value.
        Field instance = ServerCorePrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        List<String> runtimes = new ArrayList<>();
        try
        {
            // Without the preference key there are no runtimes.
            prefs.remove("runtimes");
            instance.set(null, null);
            assertTrue(ServerCorePrefs.getInstance().getRuntimes().isEmpty());
            instance.set(null, null);
            prefs.put("runtimes",
                "<runtimes><runtime id=\"r1\" name=\"Server A\" runtime-type-id=\"t.a\" timestamp=\"3\"/>"
                + "<other/><runtime id=\"r2\" name=\"Server B\"/></runtimes>");
            for (ServerCorePrefs.Runtime r : ServerCorePrefs.getInstance().getRuntimes())
                runtimes.add(r.getId() + "|" + r.getName() + "|" + r.getRuntimeTypeId() + "|" + r.getTimestamp());
        }
        finally
        {
            // Other tests keep their runtimes in the same preference.
            if (old == null)
                prefs.remove("runtimes");
            else
                prefs.put("runtimes", old);
        }
        assertEquals(List.of("r1|Server A|t.a|3", "r2|Server B||"), runtimes);
    }
}
