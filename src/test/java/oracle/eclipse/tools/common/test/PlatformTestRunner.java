package oracle.eclipse.tools.common.test;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside the started platform: the class is loaded again through the plug-in
 * bundle (its test fragment), so the test calls the plug-in as another plug-in would.
 */
public class PlatformTestRunner extends BlockJUnit4ClassRunner
{
    public PlatformTestRunner(Class<?> testClass) throws InitializationError
    {
        super(inPlatform(testClass));
    }

    private static Class<?> inPlatform(Class<?> testClass) throws InitializationError
    {
        try
        {
            return EquinoxHost.loadInPlatform(testClass);
        }
        catch (Exception e)
        {
            throw new InitializationError(e);
        }
    }
}
