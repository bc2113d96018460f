/*
 * Checks WriterUtil edits made in an edit session. EditUtil.startEdit returns a WriterContext
 * whose syntax tree each call changes, and EditUtil.endEdit saves the result to the file, which is
 * then compared with the whole expected text. The annotation types a.Table, a.Col and a.Key are
 * written once into package a, so any edit in package p that adds one must also add its import.
 * The first test chains many edits in one session and checks that a global edit listener hears of
 * its start and end. The second checks that later calls see annotations added or replaced earlier
 * in the session, and the third checks where inserted declarations are placed.
 */
package oracle.eclipse.tools.common.util.ast;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Editing a compilation unit in one edit session. */
@RunWith(PlatformTestRunner.class)
public class WriterUtilTest
{
    /**
     * Shared by all tests; each test writes its own unit into package p.
     */
    private static IJavaProject project;

    /**
     * Every Table member has a default, so an annotation with no attributes is valid. Its members
     * cover a string, an int, a string array, an annotation array and a single nested annotation.
     */
    @BeforeClass
    public static void createProject() throws Exception
    {
        project = JavaSourceFixture.javaProject("writer");
        JavaSourceFixture.unit(project, "a", "Table.java", "package a;\n"
            + "public @interface Table { String name() default \"\"; int size() default 0;\n"
            + "  String[] names() default {}; Col[] cols() default {}; Key key() default @Key; }\n");
        JavaSourceFixture.unit(project, "a", "Col.java",
            "package a;\npublic @interface Col { String value() default \"\"; String name() default \"\"; }\n");
        JavaSourceFixture.unit(project, "a", "Key.java", "package a;\npublic @interface Key { }\n");
    }

    /**
     * Takes the primary type from the context's own tree, so the nodes handed to WriterUtil belong
     * to the tree the session is editing.
     */
    private static TypeDeclaration primary(WriterContext ctx)
    {
        return ReaderUtil.getPrimaryType(ctx.getCompilationUnit());
    }

    /**
     * Reads the file on disk through its resource, which shows exactly what endEdit saved.
     */
    private static String text(ICompilationUnit icu) throws Exception
    {
        return WtpProjectUtilTest.text((IFile) icu.getResource());
    }

    @Test
    public void editsAUnitInOneSession() throws Exception
    {
        // The unit starts with a single-member @Col, one field, two methods and a nested type, all
        // indented with four spaces. Inserted lines come out tab-indented, as the expected text
        // shows.
        ICompilationUnit icu = JavaSourceFixture.unit(project, "p", "Order.java", "package p;\n\n"
            + "import a.Col;\n\n"
            + "@Col(\"first\")\n"
            + "public class Order {\n"
            + "    private int id;\n"
            + "    public int getId() { return id; }\n"
            + "    public void old() {}\n"
            + "    public static class Line {}\n"
            + "}\n");
        // Records "start" or "end" followed by the unit, in the order the listener is called.
        final List<Object> told = new ArrayList<Object>();
        IEditListener listener = new IEditListener()
        {
            public void editStarted(ICompilationUnit unit) { told.addAll(Arrays.asList("start", unit)); }
            public void editEnded(ICompilationUnit unit) { told.addAll(Arrays.asList("end", unit)); }
        };
        // Registered before the session starts. It is removed in finally, so a failing assertion
        // does not leave it behind to hear other tests' sessions.
        EditUtil.addGlobalEditListener(listener);
        try
        {
            WriterContext ctx = EditUtil.startEdit(icu);
            TypeDeclaration order = primary(ctx);
            // The array fixes the attribute order; the expected text writes size before name.
            OrderedAttributeMap attrs = new OrderedAttributeMap(new String[] { "size", "name" });
            attrs.put("size", "3");
            attrs.put("name", "ORDERS");
            // Returned as a normal annotation so the following calls can add members to it. Its
            // import, a.Table, is placed after a.Col.
            NormalAnnotation table = WriterUtil.addAnnotation(order, "a.Table", attrs, ctx);
            WriterUtil.setAttributeArray(table, "names", Arrays.asList("x", "y"), ctx);
            // The singleton map gives the nested @Col a single attribute, name = "c1".
            WriterUtil.addAnnotationArrayMember(table, "cols", "a.Col", Collections.singletonMap("name", "c1"), ctx);
            // @Col already exists in single-member form. The expected text shows it turned into a
            // normal annotation that keeps value = "first", so name can be added beside it.
            NormalAnnotation col = WriterUtil.ensureNormalAnnotation(order, "a.Col", ctx);
            WriterUtil.setAnnotationAttribute(col, "name", "n", ctx);
            // Read before insertField adds another field, so index 0 is still id.
            FieldDeclaration id = order.getFields()[0];
            WriterUtil.addMarkerAnnotation(id, "java.lang.Deprecated", ctx);
            // New imports are appended in call order rather than sorted, as shown by
            // java.util.List coming before java.io.Serializable.
            WriterUtil.ensureImport("java.util.List", ctx);
            // A field already exists, so the new one follows the last field; the expected text
            // shows note after id.
            WriterUtil.insertField(order, "private String note;", ctx);
            WriterUtil.insertMethod(order, "public String getNote() { return note; }", ctx);
            WriterUtil.insertType(order, "class Extra {}", ctx);
            // id is already declared, so nothing is added.
            WriterUtil.ensureFieldPresent(order, "id", "private int id;", ctx);
            // Adds the implements clause and also imports java.io.Serializable.
            WriterUtil.ensureInterfaceImplemented(order, "java.io.Serializable", ctx);
            // getNote was placed after the last method, so index 1 is still old(), which is the
            // one removed.
            WriterUtil.removeElement(order.getMethods()[1], ctx);
            // The naming helper reads the Java model, where id is taken, so "id1" comes back and
            // is inserted after note.
            String unique = ElementNamingHelper.create(icu.findPrimaryType()).getFieldName("id");
            WriterUtil.insertField(order, "private long " + unique + ";", ctx);
            // Saves the edits to the file and tells the listener that the edit has ended.
            EditUtil.endEdit(ctx);
        }
        finally
        {
            EditUtil.removeGlobalEditListener(listener);
        }
        // The listener told of the end gets the same unit as the one told of the start.
        assertEquals(Arrays.asList("start", icu, "end", icu), told);
        // In the result, old() is gone, Order implements Serializable, and the inserted members
        // are tab-indented while getId keeps its original spacing.
        assertEquals("package p;\n\n"
            + "import a.Col;\n"
            + "import a.Table;\n"
            + "import java.util.List;\n"
            + "import java.io.Serializable;\n\n"
            + "@Table(size = 3, name = \"ORDERS\", names = { \"x\", \"y\" }, cols = { @Col(name = \"c1\") })\n"
            + "@Col(value = \"first\", name = \"n\")\n"
            + "public class Order implements Serializable {\n"
            + "    @Deprecated\n"
            + "\tprivate int id;\n"
            + "\tprivate String note;\n"
            + "\tprivate long id1;\n"
            + "    public int getId() { return id; }\n"
            + "    public String getNote() {\n"
            + "\t\treturn note;\n"
            + "\t}\n"
            + "\tpublic static class Line {}\n"
            + "\tclass Extra {\n"
            + "\t}\n"
            + "}\n", text(icu));
    }

    @Test
    public void annotationsAddedOrReplacedInTheSessionAreFoundAgain() throws Exception
    {
        // Item starts with a single-member @Col("first") and no other annotation.
        ICompilationUnit icu = JavaSourceFixture.unit(project, "p", "Item.java",
            "package p;\n\nimport a.Col;\n\n@Col(\"first\")\npublic class Item {\n}\n");
        WriterContext ctx = EditUtil.startEdit(icu);
        TypeDeclaration item = primary(ctx);
        // ensureNormalAnnotation finds the annotation added earlier in the same edit.
        WriterUtil.addAnnotation(item, "a.Table", null, ctx);
        // Had the lookup missed, a second @Table would appear; the expected text has only one.
        WriterUtil.setAnnotationAttribute(WriterUtil.ensureNormalAnnotation(item, "a.Table", ctx), "size", "2", ctx);
        // Removing the value of a single-member annotation returns the annotation now in its place.
        Annotation col = (Annotation) item.modifiers().get(0);
        // Passing null removes the value. From here on, col is no longer used; the next edit goes
        // to the returned node, which then takes name in normal form.
        Annotation replaced = WriterUtil.setAnnotationAttribute(col, "value", null, ctx);
        WriterUtil.setAnnotationAttribute(replaced, "name", "n", ctx);
        EditUtil.endEdit(ctx);
        // The value is gone, name is added, and the Table import follows the Col import.
        assertEquals("package p;\n\nimport a.Col;\nimport a.Table;\n\n"
            + "@Table(size = 2)\n@Col(name = \"n\")\npublic class Item {\n}\n", text(icu));

        // Annotations nested in one added in the same edit are imported too.
        icu = JavaSourceFixture.unit(project, "p", "Row.java", "package p;\n\npublic class Row {\n}\n");
        // A new session on Row, a unit with no imports.
        ctx = EditUtil.startEdit(icu);
        NormalAnnotation table = WriterUtil.addAnnotation(primary(ctx), "a.Table", null, ctx);
        // Adds a nested @Col to the cols array of the @Table added just before, in the same
        // session.
        WriterUtil.addAnnotationArrayMember(table, "cols", "a.Col", Collections.singletonMap("name", "c"), ctx);
        // Sets key to a nested @Key with no attributes, which is written as @Key().
        WriterUtil.addChildAnnotation(table, "key", "a.Key", null, ctx);
        EditUtil.endEdit(ctx);
        // The imports appear in the order the annotations were added: Table, Col, Key.
        assertEquals("package p;\n\nimport a.Table;\nimport a.Col;\nimport a.Key;\n\n"
            + "@Table(cols = { @Col(name = \"c\") }, key = @Key())\npublic class Row {\n}\n", text(icu));
    }

    @Test
    public void insertersPlaceDeclarations() throws Exception
    {
        // Holder starts with no field, one nested type and then one method.
        ICompilationUnit icu = JavaSourceFixture.unit(project, "p", "Holder.java",
            "package p;\npublic class Holder {\n    class Nested {}\n    void last() {}\n}\n");
        WriterContext ctx = EditUtil.startEdit(icu);
        TypeDeclaration holder = primary(ctx);
        // No field yet: a field goes first. A method follows the last method.
        WriterUtil.insertField(holder, "int a;", ctx);
        // The method is placed after last(), the only method so far.
        WriterUtil.insertMethod(holder, "void m() {}", ctx);
        // Relative to a Java element, and at the end when no sibling is given.
        WriterUtil.insertDeclaration(holder, "int b;", ASTNode.FIELD_DECLARATION,
            new IBodyDeclarationInserter.ReferenceElementInserter(
                ctx.getICompilationUnit().findPrimaryType().getType("Nested"),
                IBodyDeclarationInserter.ReferenceNodeInserter.RelativeLocation.BEFORE), ctx);
        // With a null node and AFTER, c lands after m(), the last member of the body.
        WriterUtil.insertDeclaration(holder, "int c;", ASTNode.FIELD_DECLARATION,
            new IBodyDeclarationInserter.ReferenceNodeInserter(null,
                IBodyDeclarationInserter.ReferenceNodeInserter.RelativeLocation.AFTER), ctx);
        EditUtil.endEdit(ctx);
        // b sits just before Nested, placed by the Java element from the model rather than by a
        // tree node.
        assertEquals("package p;\npublic class Holder {\n    int a;\n\tint b;\n\tclass Nested {}\n"
            + "    void last() {}\n\tvoid m() {\n\t}\n\tint c;\n}\n", text(icu));

        // With no method, a method goes before the first nested type.
        icu = JavaSourceFixture.unit(project, "p", "Empty.java", "package p;\nclass Empty {\n    class In {}\n}\n");
        // Empty is not public, so its type is taken from the tree directly rather than through
        // primary().
        ctx = EditUtil.startEdit(icu);
        WriterUtil.insertMethod((TypeDeclaration) ctx.getCompilationUnit().types().get(0), "void m() {}", ctx);
        EditUtil.endEdit(ctx);
        // The new method is followed by a blank line before In.
        assertEquals("package p;\nclass Empty {\n    void m() {\n\t}\n\n\tclass In {}\n}\n", text(icu));
    }
}
