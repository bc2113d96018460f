/*
 * Checks ClassUtil and ParameterizedTypeUtil against a Java project that holds p.Bean. The project
 * is created once in @BeforeClass and shared by both tests. The tests cover string helpers for
 * type, package and JavaBeans property names, and type lookup and resolution within the project.
 * They also check getter and setter rules, which must agree through Java model methods, DOM method
 * declarations and their bindings.
 */
package oracle.eclipse.tools.common.util.jdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.ast.JavaSourceFixture;
import oracle.eclipse.tools.common.util.ast.ReaderUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Type names, JavaBeans names and type lookup in a Java project. */
@RunWith(PlatformTestRunner.class)
public class ClassUtilTest
{
    /**
     * Both fields are static and set once, so neither test may change the project or the unit.
     */
    private static IJavaProject javaProject;
    private static ICompilationUnit bean;

    @BeforeClass
    public static void createProject() throws Exception
    {
        javaProject = JavaSourceFixture.javaProject("classes");
        // Each member tests one rule: a boolean "is" getter, a Boolean "is" method that is not a
        // getter, an all-capitals property, a setter and a generic getter. The package-private
        // getHidden must be ignored, and the nested Inner tests nested-type lookup.
        bean = JavaSourceFixture.unit(javaProject, "p", "Bean.java", "package p;\n"
            + "import java.util.List;\n"
            + "public class Bean implements java.io.Serializable {\n"
            + "  public Bean() {}\n"
            + "  public boolean isActive() { return true; }\n"
            + "  public Boolean isOpen() { return null; }\n"
            + "  public String getURL() { return null; }\n"
            + "  public void setFooBar(int v) {}\n"
            + "  public List<String> getItems() { return null; }\n"
            + "  String getHidden() { return null; }\n"
            + "  public static class Inner {}\n"
            + "}\n");
    }

    @Test
    public void namesLookupsAndJavaBeansRules() throws Exception
    {
        assertEquals("<error>", ClassUtil.ERROR_TYPE);
        // Package parts are dropped from the outer type and from each type argument, and the array
        // suffix is kept.
        assertEquals("List<String>[]", ClassUtil.getClassName("java.util.List<java.lang.String>[]"));
        // Each type argument is simplified, and the separators stay as written.
        assertEquals("Map<String,Integer>", ClassUtil.getClassName("java.util.Map<java.lang.String,java.lang.Integer>"));
        assertEquals("Map<String, List<Integer>>",
            ClassUtil.getClassName("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>"));
        // The last segment is dropped even for a nested type, so java.util.Map.Entry gives
        // java.util.Map.
        assertEquals("java.util.Map", ClassUtil.getPackageName("java.util.Map.Entry"));
        // "is" is used only for primitive boolean. The Boolean wrapper gets "get".
        assertEquals("isActive", ClassUtil.getGetterName("active", "boolean"));
        assertEquals("getActive", ClassUtil.getGetterName("active", "java.lang.Boolean"));
        assertEquals("_Name", ClassUtil.encodePropertyName("Name"));
        assertEquals("name", ClassUtil.decodePropertyName("Name"));

        IProject project = javaProject.getProject();
        IType type = bean.findPrimaryType();
        assertEquals(type, ClassUtil.getType("p.Bean", project));
        // A nested type is found by its dotted name.
        assertEquals("p.Bean.Inner", ClassUtil.getType("p.Bean.Inner", project).getFullyQualifiedName('.'));
        // An array type name yields null here.
        assertNull(ClassUtil.safeGetType("p.Bean[]", project));
        // In a compilation unit, List resolves through the import to java.util.List, while the
        // type argument and the array suffix stay as written.
        assertEquals("java.util.List<String>[]", ClassUtil.resolveType("List<String>[]", bean));
        // From the type, a simple name in the same package resolves, and an unknown one gives
        // null.
        assertEquals("p.Bean", ClassUtil.resolveType("Bean", type));
        assertNull(ClassUtil.resolveType("Unknown", type));
        // The first type must be assignable to the second. Bean implements Serializable, so only
        // this order holds.
        assertTrue(ClassUtil.isAssignableFrom("p.Bean", "java.io.Serializable", project));
        assertFalse(ClassUtil.isAssignableFrom("java.io.Serializable", "p.Bean", project));

        // JavaBeans rules, the same through the Java model and the DOM.
        assertTrue(ClassUtil.isGetterMethod(type.getMethod("isActive", new String[0])));
        assertEquals("active", ClassUtil.getPropertyName(type.getMethod("isActive", new String[0])));
        // isOpen returns Boolean rather than boolean, so "is" does not make it a getter.
        assertFalse(ClassUtil.isGetterMethod(type.getMethod("isOpen", new String[0])));
        // When the first two letters are capitals, the name is kept as is, so getURL gives "URL",
        // not "uRL".
        assertEquals("URL", ClassUtil.getPropertyName(type.getMethod("getURL", new String[0])));
        // "I" is the signature for the int parameter.
        assertTrue(ClassUtil.isSetterMethod(type.getMethod("setFooBar", new String[] { "I" })));
        assertEquals("fooBar", ClassUtil.getPropertyName(type.getMethod("setFooBar", new String[] { "I" })));
        // getHidden is not public, so it is not a getter.
        assertFalse(ClassUtil.isGetterMethod(type.getMethod("getHidden", new String[0])));
        assertFalse(ClassUtil.isGetterMethod(type.getMethod("Bean", new String[0])));
        // getMethods follows declaration order: 0 is the constructor, 1 isActive, 2 isOpen, 4
        // setFooBar and 5 getItems.
        TypeDeclaration decl = ReaderUtil.getPrimaryType(ReaderUtil.parse(bean, true));
        MethodDeclaration[] methods = decl.getMethods();
        assertFalse(ClassUtil.isGetterMethod(methods[0]));
        assertTrue(ClassUtil.isGetterMethod(methods[1]));
        // The binding gives the same answers as the Java model for isActive and isOpen.
        assertTrue(ClassUtil.isGetterMethod(methods[1].resolveBinding()));
        assertFalse(ClassUtil.isGetterMethod(methods[2].resolveBinding()));
        assertTrue(ClassUtil.isGetterOrSetterMethod(methods[4]));
        // The type argument on List<String> does not affect the property name.
        assertEquals("items", ClassUtil.getPropertyName(methods[5].resolveBinding()));
    }

    @Test
    public void parameterizedTypeNames() throws Exception
    {
        // Nested type arguments are accepted, and the empty string is not parameterized.
        assertTrue(ParameterizedTypeUtil.isParameterizedType("java.util.Map<K,java.util.List<V>>"));
        assertFalse(ParameterizedTypeUtil.isParameterizedType(""));
        // Type arguments are removed while the array suffix stays.
        assertEquals("List[]", ParameterizedTypeUtil.getGenericType("List<String>[]"));
        // Only top-level commas split the arguments, so List<V> stays whole.
        assertEquals(Arrays.asList("K", "List<V>"), ParameterizedTypeUtil.getParameterTypesForGenericType("Map<K,List<V>>"));
        // A wildcard bound gives its bound type, while a bare "?" is kept after trimming spaces.
        assertEquals("Number", ParameterizedTypeUtil.getParameterType("? extends Number"));
        assertEquals("?", ParameterizedTypeUtil.getParameterType(" ? "));
        // The qualified name resolves to a type binding within the project.
        assertEquals("p.Bean", ParameterizedTypeUtil.getTypeBinding("p.Bean", javaProject).getQualifiedName());
    }
}
