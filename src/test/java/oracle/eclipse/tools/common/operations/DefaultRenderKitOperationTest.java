/*
 * Checks that the add and remove default-render-kit operations edit the application element of a
 * web project's faces-config.xml and write the change to disk. The test writes a faces-config
 * holding one managed bean, adds ids with AddDefaultRenderKitOperation and removes one with
 * RemoveDefaultRenderKitOperation. After each step it reads the file text back and pulls the ids
 * out with a regular expression. The calls must run in this order, since each assertion depends on
 * the ids left by the earlier operations.
 */
package oracle.eclipse.tools.common.operations;

import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.text;
import static oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtilsTest.webProject;
import static oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtilsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The default render kit id of a JSF web project's faces-config.xml. */
@RunWith(PlatformTestRunner.class)
public class DefaultRenderKitOperationTest
{
    private static final String FACES_CONFIG = "WEB-INF/faces-config.xml";

    /**
     * Collects every default-render-kit-id value in document order as bracketed text, so one
     * string comparison checks both values and order; for example, ids kit.A then kit.B give
     * "[kit.A][kit.B]", and no ids give an empty string.
     */
    private static String ids(IFile file) throws Exception
    {
        Matcher m = Pattern.compile("<default-render-kit-id>([^<]*)</default-render-kit-id>").matcher(text(file));
        StringBuilder ids = new StringBuilder();
        while (m.find())
            ids.append('[').append(m.group(1)).append(']');
        return ids.toString();
    }

    @Test
    public void theIdIsAddedOnceAndRemovedAndTheFileIsSaved() throws Exception
    {
        IProject project = webProject("jsfweb", null);
        IFile file = project.getFile("src/main/webapp/" + FACES_CONFIG);
        write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\">\n"
                + "  <managed-bean><managed-bean-name>bean</managed-bean-name></managed-bean>\n</faces-config>\n");
        System.out.println("faces-config.xml before:\n" + text(file));

        // The file was written under src/main/webapp, so the path passed here is resolved relative
        // to that folder.
        AddDefaultRenderKitOperation add = new AddDefaultRenderKitOperation("kit.A", project, FACES_CONFIG);
        assertEquals("Add default render kit id kit.A to the faces configuration", add.getLabel());
        assertTrue(add.execute(new NullProgressMonitor(), null).isOK());
        System.out.println("after adding kit.A:\n" + text(file));
        assertTrue(text(file).contains("<application><default-render-kit-id>kit.A</default-render-kit-id></application>"));
        assertTrue(text(file).contains("<managed-bean-name>bean</managed-bean-name>"));

        // An existing application takes further ids; an id already there is not added twice.
        new AddDefaultRenderKitOperation("kit.B", project, FACES_CONFIG).execute(null, null);
        new AddDefaultRenderKitOperation("kit.A", project, FACES_CONFIG).execute(null, null);
        assertEquals("[kit.A][kit.B]", ids(file));
        // Splitting on the opening tag gives one more piece than there are tags, so a result of 1
        // shows the second add reused the existing application element instead of creating
        // another.
        assertEquals(1, text(file).split("<application>").length - 1);

        RemoveDefaultRenderKitOperation remove = new RemoveDefaultRenderKitOperation("kit.A", project, FACES_CONFIG);
        assertTrue(remove.execute(new NullProgressMonitor(), null).isOK());
        System.out.println("after removing kit.A:\n" + text(file));
        assertEquals("[kit.B]", ids(file));

        // A project without that faces-config file is refused.
        try
        {
            new RemoveDefaultRenderKitOperation("kit.B", project, "WEB-INF/missing.xml").execute(null, null);
            fail("no faces-config at that path");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
