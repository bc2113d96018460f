package oracle.eclipse.tools.common.util.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.Set;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Unique field names from the project's naming options and the type's fields. */
@RunWith(PlatformTestRunner.class)
public class ElementNamingHelperTest
{
    @Test(timeout = 60000)
    public void namesFollowTheProjectPrefixAndSkipTakenOrIllegalNames() throws Exception
    {
        IJavaProject project = JavaSourceFixture.javaProject("naming");
        project.setOption(JavaCore.CODEASSIST_FIELD_PREFIXES, "_, m");
        IType type = JavaSourceFixture.unit(project, "p", "Counter.java",
            "package p;\npublic class Counter { int _count; int _count1; }\n").findPrimaryType();
        ElementNamingHelper helper = ElementNamingHelper.create(type);
        assertEquals("_count2", helper.getFieldName("count"));
        assertEquals("_size", helper.getFieldName("size"));

        // Names the caller excludes are skipped too, and the type's names are added to its set.
        project.setOption(JavaCore.CODEASSIST_FIELD_PREFIXES, "");
        Set<String> excluded = new HashSet<String>();
        excluded.add("int1");
        assertEquals("int2", helper.getFieldName("int", excluded));
        assertEquals(3, excluded.size());
        // A base that no number turns into an identifier is refused rather than counted forever.
        assertThrows(IllegalArgumentException.class, () -> helper.getFieldName("1st"));
    }
}
