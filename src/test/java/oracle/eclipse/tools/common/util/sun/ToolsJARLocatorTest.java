package oracle.eclipse.tools.common.util.sun;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The tools JAR among the VMs JDT launching knows. */
@RunWith(PlatformTestRunner.class)
public class ToolsJARLocatorTest
{
    @Test
    public void toolsJarOfTheKnownVms() throws Exception
    {
        // the running JDK 17 has no tools.jar, nor has any VM JDT launching found
        assertNull(ToolsJARLocator.findToolsJAR());
        assertNull(ToolsJARLocator.findToolsJAR("JavaSE-17"));

        File jdk = Files.createTempDirectory("jdk8").toFile(), tools = new File(jdk, "lib/tools.jar");
        tools.getParentFile().mkdir();
        tools.createNewFile();
        // a VM known to JDT launching with a tools.jar is found, and the answer is kept
        IVMInstallType type = JavaRuntime.getVMInstallTypes()[0];
        IVMInstall vm = type.createVMInstall("tools-jar-test");
        vm.setInstallLocation(jdk);
        assertEquals(tools, ToolsJARLocator.findToolsJAR());
        type.disposeVMInstall("tools-jar-test");
        assertEquals(tools, ToolsJARLocator.findToolsJAR());
    }
}
