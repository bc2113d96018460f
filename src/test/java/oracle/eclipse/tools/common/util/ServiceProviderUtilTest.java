/*
 * Checks ServiceProviderUtil's lookup of the providers listed for Greeter, and how it reports
 * entries that cannot become a provider through an error handler. Hello is a provider that returns
 * hello. NotAGreeter implements nothing, so it cannot be cast to Greeter.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Providers listed in a bundle's META-INF/services (here the test fragment's). */
@RunWith(PlatformTestRunner.class)
public class ServiceProviderUtilTest
{
    public interface Greeter
    {
        String greet();
    }

    public static final class Hello implements Greeter
    {
        public String greet()
        {
            return "hello";
        }
    }

    public static final class NotAGreeter
    {
    }

    @Test
    public void listedProvidersAreCreatedAndBadEntriesReported()
    {
        Collection<Greeter> greeters = ServiceProviderUtil.getServiceProviders(Greeter.class);
        assertEquals(2, greeters.size());
        // The first provider returned is a Hello.
        assertEquals("hello", greeters.iterator().next().greet());

        final List<Throwable> errors = new ArrayList<>();
        // Through ServiceProviderUtil's own class loader, two entries fail, reported in this
        // order: one names a class that cannot be found, the other a class that is not a Greeter.
        ServiceProviderUtil.getServiceProviders(Greeter.class, ServiceProviderUtil.class.getClassLoader(), errors::add);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof ClassNotFoundException);
        assertTrue(errors.get(1) instanceof ClassCastException);
    }
}
