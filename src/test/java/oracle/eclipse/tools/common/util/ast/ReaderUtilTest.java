/*
 * Checks ReaderUtil and JDTUtil lookups against one Java project that is built once for the whole
 * class. The project holds a Table annotation type with a member of each value kind, a Col
 * annotation, and a User unit that uses both and extends a Base class. The first test parses User
 * with bindings and reads annotation values two ways: from the syntax tree, where they come back
 * as written, and from the resolved binding, where they come back as computed constants. The
 * second test parses without bindings, shows which lookups then fail, and sets out the rules for
 * choosing a primary type.
 */
package oracle.eclipse.tools.common.util.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Reading annotations and types from a compilation unit of a Java project. */
@RunWith(PlatformTestRunner.class)
public class ReaderUtilTest
{
    /**
     * Set once in createProject and shared by both tests.
     */
    private static IJavaProject project;
    /**
     * The User unit, which each test parses again with or without bindings.
     */
    private static ICompilationUnit user;

    /**
     * Runs once before the tests. All three units go into "src/p", so Table and Col resolve from
     * User without imports.
     */
    @BeforeClass
    public static void createProject() throws Exception
    {
        project = JavaSourceFixture.javaProject("reader");
        // Table has one member of each kind the readers handle: string, string array, int,
        // boolean, class literal, nested annotation array and enum constant.
        JavaSourceFixture.unit(project, "p", "Table.java", "package p;\n"
            + "import java.lang.annotation.RetentionPolicy;\n"
            + "public @interface Table { String name(); String[] names() default {}; int size() default 0;\n"
            + "  boolean cached() default false; Class<?> type() default Object.class; Col[] cols() default {};\n"
            + "  RetentionPolicy policy() default RetentionPolicy.CLASS; }\n");
        JavaSourceFixture.unit(project, "p", "Col.java", "package p;\npublic @interface Col { String value(); }\n");
        // Base has one protected and one private field for the superclass field lookups. User has
        // a two-parameter method for findMethod and a type nested two levels deep for
        // findInnerType. The size is written in hex so that the written and the resolved readings
        // differ.
        user = JavaSourceFixture.unit(project, "p", "User.java", "package p;\n"
            + "import java.util.List;\n"
            + "import java.lang.annotation.RetentionPolicy;\n"
            + "class Base { protected int count; private String hidden; }\n"
            + "@Deprecated\n"
            + "@Table(name = \"USERS\", names = {\"a\", \"b\"}, size = 0x10, cached = true, type = String.class,\n"
            + "  cols = {@Col(\"x\"), @Col(\"y\")}, policy = RetentionPolicy.SOURCE)\n"
            + "public class User extends Base {\n"
            + "  private List<String> items;\n"
            + "  public void add(String s, int n) {}\n"
            + "  public static class Inner { class Deep {} }\n"
            + "}\n");
    }

    @Test
    public void readsAnnotationsAndTypesOfAUnit() throws Exception
    {
        // True asks for bindings, which the qualified-name lookups below need.
        CompilationUnit cu = ReaderUtil.parse(user, true);
        TypeDeclaration type = ReaderUtil.getPrimaryType(cu);
        assertEquals("User", type.getName().getIdentifier());

        // Matched by its fully qualified name through the annotation's resolved type.
        Annotation table = ReaderUtil.findAnnotationMatch(type, "p.Table");
        assertTrue(ReaderUtil.isAnnotationOfType(table, "p.Table"));
        // With bindings, the simple name as written does not match.
        assertFalse(ReaderUtil.isAnnotationOfType(table, "Table"));
        NormalAnnotation normal = (NormalAnnotation) table;
        assertEquals("USERS", ReaderUtil.getExpressionValue(normal, "name"));
        // The tree reading gives the literal exactly as written, "0x10"; the binding reading below
        // gives its value instead.
        assertEquals("0x10", ReaderUtil.getExpressionValue(normal, "size"));
        // A class literal reads as its qualified type name, while the enum constant on the next
        // line keeps its written qualifier.
        assertEquals("java.lang.String", ReaderUtil.getExpressionValue(normal, "type"));
        assertEquals("RetentionPolicy.SOURCE", ReaderUtil.getExpressionValue(normal, "policy"));
        // The third argument is the default. "cached" is present, so the written true wins;
        // "missing" is absent, so the default true comes back.
        assertTrue(ReaderUtil.getBooleanExpressionValue(table, "cached", false));
        assertTrue(ReaderUtil.getBooleanExpressionValue(table, "missing", true));
        // Each element of the written array initializer comes back, in order.
        assertEquals(Arrays.asList("a", "b"), ReaderUtil.getStringValues(table, "names"));

        IAnnotationBinding binding = ReaderUtil.findAnnotationMatch(type.resolveBinding(), "p.Table");
        // Read from the binding, 0x10 comes back as the decimal 16.
        assertEquals("16", ReaderUtil.getExpressionValue(binding, "size"));
        // Both @Col members of "cols" match p.Col. Asked for any other type name, none match, and
        // an empty list comes back rather than null.
        assertEquals(2, ReaderUtil.getAnnotationArrayMembers(binding, "cols", "p.Col").size());
        assertEquals(0, ReaderUtil.getAnnotationArrayMembers(binding, "cols", "p.Other").size());

        assertEquals("Deprecated", JDTUtil.getAnnotation("java.lang.Deprecated", type).getTypeName().toString());
        assertEquals("Table", JDTUtil.getAnnotationBinding("p.Table", type).getName());

        // Found even though Deep is nested inside Inner rather than directly inside User.
        assertEquals("Deep", ReaderUtil.findInnerType(type, "Deep").getName().getIdentifier());
        // The simple name "Base", as written, is resolved to its package-qualified name.
        assertEquals("p.Base", ReaderUtil.getFullyQualifiedType((SimpleType) type.getSuperclassType(), user));
        // User does not declare "count", so it is found in the superclass Base and typed from
        // there.
        assertEquals("int", ReaderUtil.getVariableType(type, "count"));

        IType itype = user.findPrimaryType();
        // Parameter types are given as qualified names. With an empty list no overload of "add"
        // matches, so null comes back.
        assertEquals(2, ReaderUtil.findMethod(itype, "add", Arrays.asList("java.lang.String", "int")).getNumberOfParameters());
        assertNull(ReaderUtil.findMethod(itype, "add", Collections.<String>emptyList()));
        assertEquals("items", ReaderUtil.findField(itype, "items").getElementName());
        // These are JDT signatures: "QList;" is an unresolved simple name, which is resolved
        // through the unit's import of java.util.List, and "I" is the primitive int.
        assertEquals("java.util.List", JDTUtil.getFullyQualifiedTypeForMangledType("QList;", itype));
        assertEquals("int", JDTUtil.getFullyQualifiedTypeForMangledType("I", itype));
    }

    /**
     * This test adds units of its own (Pair, Bare, Broken) to the same package, so it depends only
     * on the project that createProject sets up.
     */
    @Test
    public void lookupsWithoutBindingsAndTheirLimits() throws Exception
    {
        // Without bindings, annotation types match only the name as written, and a written type
        // name is resolved through the unit's imports.
        CompilationUnit cu = ReaderUtil.parse(user, false);
        // No bindings here, so only the written names and the imports are available.
        TypeDeclaration type = ReaderUtil.getPrimaryType(cu);
        assertNotNull(ReaderUtil.findAnnotationMatch(type, "Table"));
        // Without bindings, the qualified name finds nothing.
        assertNull(ReaderUtil.findAnnotationMatch(type, "p.Table"));
        assertEquals("p.Base", ReaderUtil.getFullyQualifiedType((SimpleType) type.getSuperclassType(), user));

        // A private superclass field is not visible; the nearest field decides.
        CompilationUnit bound = ReaderUtil.parse(user, true);
        assertNull(ReaderUtil.getVariableType(ReaderUtil.getPrimaryType(bound), "hidden"));

        // With no public type, an annotated default-scope type is primary; a bare one is not.
        ICompilationUnit annotated = JavaSourceFixture.unit(project, "p", "Pair.java",
            "package p;\nclass Other {}\n@Deprecated class Pair {}\n");
        // Other comes first but carries no annotation, so Pair is the one picked.
        assertEquals("Pair", ReaderUtil.getPrimaryType(ReaderUtil.parse(annotated, false)).getName().getIdentifier());
        ICompilationUnit bare = JavaSourceFixture.unit(project, "p", "Bare.java", "package p;\nclass Bare {}\n");
        // Bare matches its file name, yet being neither public nor annotated, it is not taken as
        // primary.
        assertNull(ReaderUtil.getPrimaryType(ReaderUtil.parse(bare, false)));

        // An annotation of an unknown type is passed over, and a written value that does not
        // resolve reads as null.
        ICompilationUnit broken = JavaSourceFixture.unit(project, "p", "Broken.java",
            "package p;\n@Missing @Table(name = MISSING)\npublic class Broken {}\n");
        // Parsed with bindings, so that the resolved Table annotation can be read on the last
        // line.
        TypeDeclaration brokenType = ReaderUtil.getPrimaryType(ReaderUtil.parse(broken, true));
        // Found by its qualified name even though the unresolvable @Missing stands before it.
        assertNotNull(JDTUtil.getAnnotation("p.Table", brokenType));
        // Here the value is read through the binding rather than the written tree.
        assertNull(ReaderUtil.getExpressionValue(ReaderUtil.findAnnotationMatch(brokenType.resolveBinding(), "p.Table"), "name"));
    }
}
