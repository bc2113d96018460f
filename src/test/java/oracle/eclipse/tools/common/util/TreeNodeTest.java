/*
 * Checks that a TreeNode tree written as XML reads back with the same names, attribute values and
 * children, including text that needs escaping. It also checks that malformed XML is reported as
 * XmlParseException with a CoreException cause.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.runtime.CoreException;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A tree of named nodes with attributes written as XML and read back. */
@RunWith(PlatformTestRunner.class)
public class TreeNodeTest
{
    @Test
    public void aTreeWithAttributesRoundTrips() throws Exception
    {
        TreeNode root = new TreeNode("root <&> \"q\"");
        root.setAttribute("text", "a < b && c > \"d\"");
        // Non-string attribute values come back as strings, so the Integer 3 reads back as "3".
        root.setAttribute("count", Integer.valueOf(3));
        // Passing a parent to the constructor attaches the new node as its child, so root ends up
        // with two children named child.
        TreeNode child = new TreeNode("child", root);
        child.setAttribute("k", "v");
        new TreeNode("grandchild", child);
        new TreeNode("child", root);

        StringWriter out = new StringWriter();
        root.write(out);
        TreeNode read = new TreeNode();
        read.read(new StringReader(out.toString()));

        assertEquals("root <&> \"q\"", read.getName());
        assertEquals("a < b && c > \"d\"", read.getAttribute("text"));
        assertEquals("3", read.getAttribute("count"));
        assertEquals(2, read.getChildNodes("child").size());
        // getChildNode returns the first child of that name, the one holding k and the grandchild.
        assertEquals("v", read.getChildNode("child").getAttribute("k"));
        assertEquals("grandchild", read.getChildNode("child").getChildNodes().get(0).getName());
        // The second child named child was written with no children and reads back with none.
        assertEquals(0, read.getChildNodes("child").get(1).getChildNodes().size());
        try
        {
            // An element that is never closed fails during parsing.
            new TreeNode().read(new StringReader("<node name=\"x\">"));
            fail();
        }
        catch (XmlParseException e)
        {
            assertTrue(e.getCause() instanceof CoreException);
        }
    }
}
