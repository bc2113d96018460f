package oracle.eclipse.tools.common.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A content type told apart by the top-level annotation of a Java source. */
@RunWith(PlatformTestRunner.class)
public class TopLevelAnnotationContentDescriberTest
{
    /** Declared by the test fragment's fragment.xml, as a calling plug-in would. */
    private static final String TYPE = "oracle.eclipse.tools.common.managedBeanSource";
    private static final String JAVA = "org.eclipse.jdt.core.javaSource";

    private static IContentDescription byReader(String source) throws IOException
    {
        IContentTypeManager manager = Platform.getContentTypeManager();
        return manager.getDescriptionFor(new StringReader(source), "A.java", IContentDescription.ALL);
    }

    @Test
    public void theWorkspaceRecognisesAnAnnotatedSource() throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("content");
        // A project of the name is made, then deleted with what an earlier run left on disk.
        if (!project.exists())
            project.create(null);
        project.delete(true, null);
        project.create(null);
        project.open(null);
        IFile bean = project.getFile("Bean.java");
        String source = "package p;\n\n@javax.annotation.ManagedBean(\"bean\")\npublic class Bean {}\n";
        bean.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        IContentDescription description = bean.getContentDescription();
        assertEquals(TYPE, description.getContentType().getId());
        assertEquals("javax.annotation.ManagedBean",
                     description.getProperty(TopLevelAnnotationContentDescriber.ANNOTATION_TYPE_PROPERTY));
        assertEquals("(\"bean\")",
                     description.getProperty(TopLevelAnnotationContentDescriber.ELEMENT_VALUE_PAIRS_PROPERTY));

        IFile plain = project.getFile("Plain.java");
        plain.create(new ByteArrayInputStream("package p;\npublic class Plain {}\n".getBytes()), true, null);
        assertEquals(JAVA, plain.getContentDescription().getContentType().getId());

        // The stream and reader paths of the content type manager give the same answer.
        IContentDescription byStream = Platform.getContentTypeManager().getDescriptionFor(
            new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), "Bean.java", IContentDescription.ALL);
        assertEquals(TYPE, byStream.getContentType().getId());
        assertEquals(TYPE, byReader(source).getContentType().getId());
        assertEquals("(\"bean\")", byReader(source).getProperty(TopLevelAnnotationContentDescriber.ELEMENT_VALUE_PAIRS_PROPERTY));
    }

    @Test
    public void onlyATopLevelAnnotationInCodeCounts() throws Exception
    {
        // On a member type, on a method, or in comments: not recognised.
        assertEquals(JAVA, byReader("public class A {\n  @javax.annotation.ManagedBean\n  static class B {}\n}\n")
            .getContentType().getId());
        assertEquals(JAVA, byReader("public class A {\n  @javax.annotation.ManagedBean void m() {}\n}\n")
            .getContentType().getId());
        assertEquals(JAVA, byReader("// @javax.annotation.ManagedBean\n/* @javax.annotation.ManagedBean\n */\npublic class A {}\n")
            .getContentType().getId());
        // Another annotation and modifiers before it, and a member type after it, do not hide it.
        assertEquals(TYPE, byReader("@Deprecated\n@javax.annotation.ManagedBean\npublic abstract class A {\n  static class B {}\n}\n")
            .getContentType().getId());
        // On an enum or an annotation type it counts too; on a member of an annotation type it does not.
        assertEquals(TYPE, byReader("@javax.annotation.ManagedBean\npublic enum E {\n  A\n}\n").getContentType().getId());
        assertEquals(TYPE, byReader("@javax.annotation.ManagedBean\npublic @interface A {\n  @Deprecated String b();\n}\n")
            .getContentType().getId());
        assertEquals(JAVA, byReader("public @interface A {\n  @javax.annotation.ManagedBean\n  class B {}\n}\n")
            .getContentType().getId());
    }

    @Test
    public void namesAreQualifiedByImportsAndPairsKeptWhole() throws Exception
    {
        IContentDescription imported = byReader("package p;\nimport java.util.List;\nimport javax.annotation.ManagedBean;\n"
            + "@ManagedBean(name = \"b\", eager = (true))\npublic class A {}\n");
        assertEquals(TYPE, imported.getContentType().getId());
        assertEquals("javax.annotation.ManagedBean", imported.getProperty(TopLevelAnnotationContentDescriber.ANNOTATION_TYPE_PROPERTY));
        assertEquals("(name = \"b\", eager = (true))",
                     imported.getProperty(TopLevelAnnotationContentDescriber.ELEMENT_VALUE_PAIRS_PROPERTY));

        // A wildcard import qualifies too; without pairs the property stays unset.
        IContentDescription wildcard = byReader("import javax.annotation.*;\n@ManagedBean\nfinal class A {}\n");
        assertEquals(TYPE, wildcard.getContentType().getId());
        assertNull(wildcard.getProperty(TopLevelAnnotationContentDescriber.ELEMENT_VALUE_PAIRS_PROPERTY));

        // The same simple name from another package, or unqualified in a package, does not match.
        assertEquals(JAVA, byReader("import other.ManagedBean;\n@ManagedBean\npublic class A {}\n").getContentType().getId());
        assertEquals(JAVA, byReader("package p;\n@ManagedBean\npublic class A {}\n").getContentType().getId());
    }
}
