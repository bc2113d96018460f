package oracle.eclipse.tools.common.util.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.eclipse.tools.common.util.jdt.ClassUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ITrackedNodePosition;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

/**
 * Static helpers that edit Java source through the ASTRewrite of a WriterContext. Changes are
 * recorded in the rewrite rather than applied to the AST, so lookups here read rewritten lists in
 * order to see earlier edits.
 */
public class WriterUtil
{

  /**
   * Node property key holding an annotation's fully qualified type name. Annotations created here
   * have no bindings, so getAttributeTypeBinding and ensureNormalAnnotation read this hint
   * instead.
   */
  private static final String FQ_NAME_PROP = "fqName";

  public static final String VALUE_ATTR_NAME = "value";

  /**
   * Returns the matching annotation on parent as a NormalAnnotation. A single-member or marker
   * form is converted, and a new annotation without attributes is added when none matches.
   */
  public static NormalAnnotation ensureNormalAnnotation(BodyDeclaration parent, String name,
      WriterContext ctx)
  {
    // The rewritten modifiers are searched, so an annotation added or replaced earlier in this
    // edit is found too: by the FQ_NAME_PROP hint, since such nodes have no bindings.
    Annotation ann = null;
    for (Object mod : ctx.getASTRewrite().getListRewrite(parent, parent.getModifiersProperty()).getRewrittenList())
    {
      if (ann == null && mod instanceof Annotation && (name.equals(((Annotation) mod).getProperty(FQ_NAME_PROP))
          || ReaderUtil.isAnnotationOfType((Annotation) mod, name)))
      {
        ann = (Annotation) mod;
      }
    }
    if (ann instanceof NormalAnnotation)
    {
      return (NormalAnnotation) ann;
    }
    else if (ann != null)
    {
      return ensureNormalAnnotation(ann, ctx);
    }
    else
    {
      return addAnnotation(parent, name, null, ctx);
    }
  }


  /**
   * Ensures that the specified Annotation is a NormalAnnotation. If annotation is a NormalAnnotation,
   * it is returned directly. If annotation is a SingleMemberAnnotation annotation or a
   * MarkerAnnotation, the node will be replaced with a NormalAnnotation with the same type name.
   * If annotation is a SingleMemberAnnotation, the value argument will be copied and added to the
   * 'value' MemberValuePair.
   *
   * @param annotation Annotation, which must not be null.
   * @param ctx
   * @return NormalAnnotation that was either previously defined, or added as part of this call.
   */
  public static NormalAnnotation ensureNormalAnnotation(Annotation annotation, WriterContext ctx)
  {
    assert (annotation != null);
    if (annotation instanceof NormalAnnotation)
    {
      return (NormalAnnotation) annotation;
    }

    // The original node is not modified. The replacement is only recorded in the rewrite, so
    // callers must carry on with the returned node. The type name is copied as it is written in
    // the source.
    AST ast = annotation.getAST();
    NormalAnnotation normalAnn = ast.newNormalAnnotation();
    normalAnn.setTypeName(ast.newName(annotation.getTypeName().getFullyQualifiedName()));
    // New nodes have no bindings, so the fully qualified name is carried as a property. It comes
    // from an earlier hint or from the resolved annotation type, and it may remain null.
    String fqName = (String) annotation.getProperty(FQ_NAME_PROP);
    if (fqName == null)
    {
      IAnnotationBinding resolvedAnnotation = annotation.resolveAnnotationBinding();
      if (resolvedAnnotation != null)
      {
        ITypeBinding typeBinding = resolvedAnnotation.getAnnotationType();
        if (typeBinding != null)
        {
          fqName = typeBinding.getQualifiedName();
        }
      }
    }
    normalAnn.setProperty(FQ_NAME_PROP, fqName); // Add a hint for quick creating effective
                                                 // bindings.
    ctx.getASTRewrite().replace(annotation, normalAnn, null);
    if (annotation instanceof SingleMemberAnnotation)
    {
      Expression value = ((SingleMemberAnnotation) annotation).getValue();
      if (value != null)
      {
        MemberValuePair mvp = ast.newMemberValuePair();
        mvp.setName(ast.newSimpleName(VALUE_ATTR_NAME));
        // The value is moved as a copy target of the original node, so its source text is kept in
        // the output: @A(x) becomes @A(value = x).
        @SuppressWarnings("unchecked")
        ASTNode newValue = ctx.getASTRewrite().createCopyTarget(value);
        mvp.setValue((Expression) newValue);
        addChildToAnnotation(normalAnn, mvp, ctx);
      }
    }
    return normalAnn;
  }


  /**
   * @param parent Non-null BodyDeclaration
   * @param name Name of the annotation to be added. Will also be added as an import if it is not
   *            already present.
   * @param attrs Optional map of name/values of attributes to be added.
   * @param ctx
   * @return Newly added annotation.
   */
  public static NormalAnnotation addAnnotation(BodyDeclaration parent, String name,
      Map<String, String> attrs, WriterContext ctx)
  {
    assert (parent != null);
    return addAnnotation(parent, name, attrs, parent.getModifiersProperty(), ctx);
  }


  /**
   * @param parent Non-null SingleVariableDeclaration
   * @param name Name of the annotation to be added. Will also be added as an import if it is not
   *            already present.
   * @param attrs Optional map of name/values of attributes to be added.
   * @param ctx
   * @return Newly added annotation.
   */
  public static NormalAnnotation addAnnotation(SingleVariableDeclaration parent, String name,
      Map<String, String> attrs, WriterContext ctx)
  {
    return addAnnotation(parent, name, attrs, SingleVariableDeclaration.MODIFIERS2_PROPERTY, ctx);
  }


  /**
   * Shared body of the addAnnotation overloads; property names the modifiers list of parent. The
   * import is ensured first, and the new annotation is then inserted before all existing modifiers
   * and annotations.
   */
  static NormalAnnotation addAnnotation(ASTNode parent, String name, Map<String, String> attrs,
      ChildListPropertyDescriptor property, WriterContext ctx)
  {
    assert (parent != null);
    assert (name != null);
    ensureImport(parent, name, ctx);

    NormalAnnotation annotation = createAnnotation(name, attrs, ctx);

    ListRewrite modifiersRewrite = ctx.getASTRewrite().getListRewrite(parent, property);

    modifiersRewrite.insertFirst(annotation, null);
    return annotation;
  }


  /**
   * Distinct from other addAnnotation methods in that we don't use a MarkerAnnotation constructor.
   *
   * @param parent Non-null BodyDeclaration
   * @param name Name of the annotation to be added. Will also be added as an import if it is not
   *            already present.
   * @param ctx
   * @return Newly added annotation.
   */
  public static MarkerAnnotation addMarkerAnnotation(BodyDeclaration parent, String name,
      WriterContext ctx)
  {
    assert (parent != null);
    return addMarkerAnnotation(parent, name, parent.getModifiersProperty(), ctx);
  }


  /**
   * @param parent Non-null SingleVariableDeclaration
   * @param name Name of the annotation to be added. Will also be added as an import if it is not
   *            already present.
   * @param ctx
   * @return Newly added annotation.
   */
  public static MarkerAnnotation addMarkerAnnotation(SingleVariableDeclaration parent, String name,
      WriterContext ctx)
  {
    return addMarkerAnnotation(parent, name, SingleVariableDeclaration.MODIFIERS2_PROPERTY, ctx);
  }


  /**
   * Distinct from other addAnnotation methods in that we don't use a MarkerAnnotation constructor.
   *
   * @param parent Non-null ASTNode
   * @param name Name of the annotation to be added. Will also be added as an import if it is not
   *            already present.
   * @param ctx
   * @return Newly added annotation.
   */
  static MarkerAnnotation addMarkerAnnotation(ASTNode parent, String name,
      ChildListPropertyDescriptor property, WriterContext ctx)
  {
    assert (parent != null);
    assert (name != null);
    ensureImport(parent, name, ctx);
    AST ast = ctx.getASTRewrite().getAST();

    // Use a standard new constructor + set calls, since the MarkerAnnotation(AST) doc strongly
    // suggests not
    // using the constructor.
    MarkerAnnotation annotation = ast.newMarkerAnnotation();
    String shortName = getShortTypeName(name, ctx);
    annotation.setTypeName(ast.newName(shortName));
    annotation.setProperty(FQ_NAME_PROP, name); // Add a hint for quick creating effective bindings.

    ListRewrite modifiersRewrite = ctx.getASTRewrite().getListRewrite(parent, property);
    modifiersRewrite.insertFirst(annotation, null);

    return annotation;
  }


  /**
   * Creates a single member annotation node and sets the attributes appropriately based on the attrs map.
   * Does not attach to a parent.
   *
   * @param annotationName Name of the annotation to be created.
   * @param attrs Optional map of name/values of attributes to be added.
   * @param ctx
   * @return Newly created annotation.
   */
  static SingleMemberAnnotation createSingleMemberAnnotation(String annotationName,
      Map<String, String> attrs, WriterContext ctx)
  {
    AST ast = ctx.getASTRewrite().getAST();

    SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
    String shortName = getShortTypeName(annotationName, ctx);
    annotation.setTypeName(ast.newName(shortName));
    annotation.setProperty(FQ_NAME_PROP, annotationName); // Add a hint for quick creating effective
                                                          // bindings.
    setAnnotationAttributes(annotation, attrs, ctx);
    return annotation;
  }


  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Annotation appendAnnotation(BodyDeclaration parent, String name,
      Map<String, String> attrs, WriterContext ctx)
  {
    assert (parent != null);
    assert (name != null);
    ensureImport(parent, name, ctx);
    Annotation annotation = null;
    // if this is a single member annotation case, be smart about it and use a single member
    // annotation node instead of a normal annotation
    if (attrs != null && attrs.containsKey(VALUE_ATTR_NAME) && attrs.keySet().size() == 1)
    {
      // When the only attribute is named value, the compact form @B(x) is produced instead of
      // @B(value = x).
      annotation = createSingleMemberAnnotation(name, attrs, ctx);
    }
    else
    {
      annotation = createAnnotation(name, attrs, ctx);
    }

    ListRewrite modifiersRewrite = ctx.getASTRewrite().getListRewrite(parent,
        parent.getModifiersProperty());

    // The first keyword modifier is looked up in the original modifiers list, not in the rewritten
    // one.
    List<IExtendedModifier> modifiersList = parent.modifiers();
    if (modifiersList != null)
    {
      Modifier firstModifier = null;
      for (IExtendedModifier modifier : modifiersList)
      {
        if (modifier.isModifier())
        {
          firstModifier = (Modifier) modifier;
          break;
        }
      }

      if (firstModifier != null)
      {
        modifiersRewrite.insertBefore(annotation, firstModifier, null);
        return annotation;
      }
      else
      {
        modifiersRewrite.insertLast(annotation, null);
        return annotation;
      }
    }
    else
    {
      modifiersRewrite.insertLast(annotation, null);
      return annotation;
    }
  }


  @SuppressWarnings("unchecked")
  public static NormalAnnotation addChildAnnotation(Annotation parent, String attrName,
      String annotationName, Map<String, String> attrs, WriterContext ctx)
  {
    assert (parent != null);
    NormalAnnotation normalParent = ensureNormalAnnotation(parent, ctx);
    ensureImport(parent, annotationName, ctx);
    AST ast = normalParent.getAST();
    NormalAnnotation annotation = createAnnotation(annotationName, attrs, ctx);
    if (attrName != null)
    {
      MemberValuePair mvp = ast.newMemberValuePair();
      mvp.setName(ast.newSimpleName(attrName));
      mvp.setValue(annotation);
      addChildToAnnotation(normalParent, mvp, ctx);
    }
    else
    {
      addChildToAnnotation(normalParent, annotation, ctx);
    }
    return annotation;
  }


  /**
   * Create a new NormalAnnotation, but does not attach it to a node.
   */
  static NormalAnnotation createAnnotation(String name, Map<String, String> attrs, WriterContext ctx)
  {
    // The type name is the short form from getShortTypeName, and the full name goes into the hint.
    // Callers ensure the import that makes the short name resolve.
    AST ast = ctx.getASTRewrite().getAST();
    NormalAnnotation annotation = ast.newNormalAnnotation();
    String shortName = getShortTypeName(name, ctx);
    annotation.setTypeName(ast.newName(shortName));
    annotation.setProperty(FQ_NAME_PROP, name); // Add a hint for quick creating effective bindings.

    setAnnotationAttributes(annotation, attrs, ctx);
    return annotation;
  }


  /**
   * @param annotation Non-null Annotation node.
   * @param attrs Optional map of name/value pairs.
   * @param ctx
   */
  @SuppressWarnings("unchecked")
  public static void setAnnotationAttributes(Annotation annotation, Map<String, String> attrs,
      WriterContext ctx)
  {
    // A null map clears all attributes rather than leaving them alone. Each entry may convert the
    // annotation, so the variable is reassigned and later entries apply to the converted node.
    assert (ctx != null);
    assert (annotation != null);
    if (attrs != null)
    {
      for (Map.Entry<String, String> entry : attrs.entrySet())
      {
        annotation = setAnnotationAttribute(annotation, entry.getKey(), entry.getValue(), ctx);
      }
    }
    else
    {
      if (annotation instanceof NormalAnnotation)
      {
        // Remove all of the MemberValuePair nodes.
        ListRewrite valuesRewrite = ctx.getASTRewrite().getListRewrite(annotation,
            NormalAnnotation.VALUES_PROPERTY);
        // The rewritten list is a snapshot, so removing nodes through the rewrite does not shift
        // the remaining indexes.
        List<MemberValuePair> values = valuesRewrite.getRewrittenList();
        for (int i = 0; i < values.size(); i++)
        {
          valuesRewrite.remove(values.get(i), null);
        }
      }
      else if (annotation instanceof SingleMemberAnnotation)
      {
        // We can't remove the MemberValuePair since there is no value; We'll just set the value to
        // null.
        ctx.getASTRewrite().set(annotation, SingleMemberAnnotation.VALUE_PROPERTY, null, null);
      }
    }
  }


  /**
   * Adds a new annotation to the array attribute arrayName of parent. A missing attribute is
   * created, and a single existing value is converted into an array holding that value.
   *
   * @param parent
   * @param arrayName
   * @param annotationName
   * @param attrs
   * @param ctx
   * @return the newly added annotation.
   * @throws EditFailedException
   */
  @SuppressWarnings("unchecked")
  public static NormalAnnotation addAnnotationArrayMember(Annotation parent, String arrayName,
      String annotationName, Map<String, String> attrs, WriterContext ctx)
      throws EditFailedException
  {
    assert (parent != null);
    ensureImport(parent, annotationName, ctx);
    NormalAnnotation normalParent = ensureNormalAnnotation(parent, ctx);
    AST ast = normalParent.getAST();

    ListRewrite parentValuesRewrite = ctx.getASTRewrite().getListRewrite(normalParent,
        NormalAnnotation.VALUES_PROPERTY);

    // The attribute is looked up in the rewritten values, so pairs added earlier through the
    // rewrite count.
    Expression fwdExpr = ReaderUtil.getExpression(parentValuesRewrite.getRewrittenList(), arrayName);
    // See if the arrayName already exists, and if so, see if it is an array list yet.
    // If not, we must convert the single value into an array value.

    ArrayInitializer ai = null;
    if (fwdExpr == null)
    {
      MemberValuePair mvp = ast.newMemberValuePair();
      mvp.setName(ast.newSimpleName(arrayName));
      ai = ast.newArrayInitializer();
      mvp.setValue(ai);
      parentValuesRewrite.insertLast(mvp, null);
    }
    else if (!(fwdExpr instanceof ArrayInitializer))
    {
      // Need to convert individual expression into an array initializer.
      List<MemberValuePair> mvps = parentValuesRewrite.getRewrittenList();
      // index records the pair's position, so the new pair takes the old one's place and the
      // attribute order is kept. Example: names = @A becomes names = {@A, @New}.
      MemberValuePair oldMvp = null;
      int index = 0;
      for (MemberValuePair mvp : mvps)
      {
        if (mvp.getName().getIdentifier().equals(arrayName))
        {
          oldMvp = mvp;
          break;
        }
        index++;
      }
      // Now remove the old MVP and create a new one in its place.
      parentValuesRewrite.remove(oldMvp, null);
      MemberValuePair mvp = ast.newMemberValuePair();
      mvp.setName(ast.newSimpleName(arrayName));
      ai = ast.newArrayInitializer();
      mvp.setValue(ai);
      parentValuesRewrite.insertAt(mvp, index, null);
      // Make sure the expression value is now added to the array.
      ListRewrite aiRewrite = ctx.getASTRewrite().getListRewrite(ai,
          ArrayInitializer.EXPRESSIONS_PROPERTY);
      // The former single value becomes the first array element, copied from the original node.
      aiRewrite.insertFirst(ctx.getASTRewrite().createCopyTarget(fwdExpr), null);
    }
    else
    {
      ai = (ArrayInitializer) fwdExpr; // The easy one.
    }

    // Now add the new annotation member.
    NormalAnnotation annotation = createAnnotation(annotationName, attrs, ctx);
    ListRewrite arrayListRewrite = ctx.getASTRewrite().getListRewrite(ai,
        ArrayInitializer.EXPRESSIONS_PROPERTY);
    arrayListRewrite.insertLast(annotation, null);
    return annotation;
  }


  /**
   * Add value (String) expression to annotations which can be either SingleMemberAnnotation or NormalAnnotation
   */
  public static void addExpression(Annotation parent, String attrName, String value,
      WriterContext ctx)
  {
    // Appends a new attribute pair to the NormalAnnotation without checking for an existing pair
    // of that name. setAnnotationAttribute calls this only when no such pair exists.
    assert (ctx != null);
    AST ast = parent.getAST();
    // If the type is a String, is it an actual String or a field constant?
    ITypeBinding type = getAttributeTypeBinding(parent, attrName, ctx);
    if (type != null)
    {
      // For a String attribute, a value that names a field, such as "a.b.Consts.NAME", becomes the
      // reference Consts.NAME with a.b.Consts imported, instead of a string literal. Any other
      // value stays a literal.
      if (String.class.getName().equals(type.getQualifiedName()))
      {
        IVariableBinding variableBinding = getVariableBinding(value, ctx.getICompilationUnit()
            .getJavaProject());
        if (variableBinding != null)
        {
          type = variableBinding.getDeclaringClass();
          ensureImport(type.getQualifiedName(), ctx);
          value = variableBinding.getName();
        }
      }
      else
      {
        // Non-String attribute types are imported so that the short names written by
        // createExpression resolve.
        ensureImport(type.getQualifiedName(), ctx);
      }
    }
    Expression expr = createExpression(ast, value, type, ctx);
    assert (expr != null);

    // A single-member annotation keeps its compact form when its value attribute is set.
    if ((parent instanceof SingleMemberAnnotation) && attrName.equals(VALUE_ATTR_NAME))
    {
      ctx.getASTRewrite().set(parent, SingleMemberAnnotation.VALUE_PROPERTY, expr, null);
    }
    else
    {
      NormalAnnotation normalParent = ensureNormalAnnotation(parent, ctx);

      MemberValuePair mvp = ast.newMemberValuePair();
      SimpleName sn = ast.newSimpleName(attrName);
      mvp.setName(sn);
      mvp.setValue(expr);
      addChildToAnnotation(normalParent, mvp, ctx);
    }
  }


  /**
   * For setting an attribute on an Annotation that is not an array attribute. If it is an array
   * attribute, all existing elements will be removed and replaced with the given value.
   *
   * @param annotation Non-null Annotation
   * @param attrName
   * @param value Non-null value indicates that the attribute should be added. Null indicates that
   *            it should be removed.
   * @param ctx
   * @return Annotation. This can be a new Annotation if the source annotation was a
   *         SingleMemberAnnotation.
   */
  public static Annotation setAnnotationAttribute(Annotation annotation, String attrName,
      Object value, WriterContext ctx)
  {
    // A null value removes the attribute. Except when the value attribute of a single-member
    // annotation is set, the result is the NormalAnnotation that now stands for annotation, and
    // further calls must use it.
    assert (annotation != null);
    assert (attrName != null);
    // Handle the case where the existing annotation has only one attribute,
    // and it is called 'value'. We don't want to make a NormalAnnotation in that
    // case when all we are doing is changing the value on the SingleMemberAnnotation.
    if ((annotation instanceof SingleMemberAnnotation) && attrName.equals(VALUE_ATTR_NAME))
    {
      if (value != null)
      {
        addExpression(annotation, VALUE_ATTR_NAME, value.toString(), ctx);
      }
      else
      {
        //
        // If removing the value from an 'value' annotation, we actually need to remove the
        // MemberValuePair itself.
        // We do that by converting it into a Normal Annotation without any parameters.

        AST ast = annotation.getAST();
        // The replacement keeps the type name as written and has no pairs, so @A(x) becomes @A().
        Annotation newAnno = ast
            .newNormalAnnotation();
        Name newName = ast.newName(annotation.getTypeName()
            .getFullyQualifiedName());
        newAnno.setTypeName(newName);
        ctx.getASTRewrite().replace(annotation, newAnno, null);
        annotation = newAnno;
      }
      return annotation;
    }
    NormalAnnotation normalAnnotation = ensureNormalAnnotation(annotation, ctx);
    MemberValuePair mvp = getMemberValuePair(normalAnnotation, attrName, ctx);
    if (value != null)
    {
      if (mvp == null)
      {
        addExpression(normalAnnotation, attrName, value.toString(), ctx);
      }
      else
      {
        // Bindings are read from the original annotation, because a converted replacement has
        // none.
        ITypeBinding attrType = getAttributeTypeBinding(annotation, attrName, ctx);
        // If the type is a String, is it an actual String or a field constant?
        if (attrType != null && String.class.getName().equals(attrType.getQualifiedName()))
        {
          IVariableBinding variableBinding = getVariableBinding((String) value, ctx
              .getICompilationUnit().getJavaProject());
          if (variableBinding != null)
          {
            attrType = variableBinding.getDeclaringClass();
            ensureImport(attrType.getQualifiedName(), ctx);
            value = variableBinding.getName();
          }
        }
        setExpressionValue(mvp, value.toString(), attrType, ctx);
      }
    }
    else if (mvp != null)
    {
      ListRewrite valuesRewrite = ctx.getASTRewrite().getListRewrite(normalAnnotation,
          NormalAnnotation.VALUES_PROPERTY);
      valuesRewrite.remove(mvp, null);
    }
    return normalAnnotation;
  }


  /**
   * Replaces the pair's value through the rewrite, rebuilding it from its string form for the
   * given type.
   */
  static void setExpressionValue(MemberValuePair mvp, String value, ITypeBinding type,
      WriterContext ctx)
  {
    AST ast = mvp.getAST();
    Expression expr = createExpression(ast, value, type, ctx);
    ctx.getASTRewrite().set(mvp, MemberValuePair.VALUE_PROPERTY, expr, null);
  }


  /**
   * Replaces all elements of an array attribute with values, each converted through toString; a
   * null element fails the assertion below. A null or empty list removes the attribute, or sets
   * the value of a single-member value annotation to null. An existing non-array value is dropped
   * rather than kept as an element.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Annotation setAttributeArray(Annotation annotation, String attrName, List values,
      WriterContext ctx)
  {
    assert (annotation != null);
    assert (attrName != null);
    ArrayInitializer ai = null;
    AST ast = annotation.getAST();
    if ((annotation instanceof SingleMemberAnnotation) && attrName.equals(VALUE_ATTR_NAME))
    {
      if (values == null || values.size() == 0)
      {
        ctx.getASTRewrite().set(annotation, SingleMemberAnnotation.VALUE_PROPERTY, null, null);
        return annotation;
      }
      else
      {
        ai = ast.newArrayInitializer();
        ctx.getASTRewrite().set(annotation, SingleMemberAnnotation.VALUE_PROPERTY, ai, null);
      }
    }
    else
    {
      annotation = ensureNormalAnnotation(annotation, ctx);
      MemberValuePair mvp = getMemberValuePair((NormalAnnotation) annotation, attrName, ctx);
      if (values == null || values.size() == 0)
      {
        if (mvp != null)
        {
          ListRewrite valuesRewrite = ctx.getASTRewrite().getListRewrite(annotation,
              NormalAnnotation.VALUES_PROPERTY);
          valuesRewrite.remove(mvp, null);
        }
        return annotation;
      }

      if (mvp == null)
      {
        mvp = ast.newMemberValuePair();
        SimpleName sn = ast.newSimpleName(attrName);
        mvp.setName(sn);
        ai = ast.newArrayInitializer();
        mvp.setValue(ai);
        addChildToAnnotation((NormalAnnotation) annotation, mvp, ctx);
      }
      else
      {
        Expression expr = mvp.getValue();
        if (expr instanceof ArrayInitializer)
        {
          ai = (ArrayInitializer) expr;
        }
        else
        {
          ai = ast.newArrayInitializer();
          ctx.getASTRewrite().set(mvp, MemberValuePair.VALUE_PROPERTY, ai, null);
        }
      }
    }
    assert (ai != null);
    // remove the existing expressions
    ListRewrite exprRewrite = ctx.getASTRewrite().getListRewrite(ai,
        ArrayInitializer.EXPRESSIONS_PROPERTY);
    List<Expression> currentValues = exprRewrite.getRewrittenList();
    // The snapshot list lets removal run by index. A freshly created initializer has no elements
    // to remove.
    for (int i = 0; i < currentValues.size(); i++)
    {
      exprRewrite.remove(currentValues.get(i), null);
    }
    // now add the new expressions
    ITypeBinding attributeType = getAttributeTypeBinding(annotation, attrName, ctx);
    // getElementType is null for a non-array attribute type, and elements then become string
    // literals. For "Class<?>[] types()" the element type is Class<?>, so the elements become
    // class literals.
    ITypeBinding type = attributeType == null ? null : attributeType.getElementType();
    for (Object obj : values)
    {
      assert (obj != null);
      Expression expr = createExpression(ast, obj.toString(), type, ctx);
      exprRewrite.insertLast(expr, null);
    }
    return annotation;
  }


  /**
   * Remove the given element from the source model. If the element is part of an Annotation array
   * member, then it will be removed from the array. If that array is part of a NormalAnnotation and
   * the element in the array is the last array element, then the entire annotation value will be
   * removed from the NormalAnnotation.
   *
   * @param node ASTNode is one of the supported things to remove...so far only the cases
   *            mentioned above are supported.
   * @param ctx
   */
  public static void removeElement(ASTNode node, WriterContext ctx)
  {
    // Handles three shapes. An annotation that is the only element of an array attribute removes
    // the whole pair, so names = {@A} disappears. An annotation that is an attribute value removes
    // its pair. Anything else, including one element of a larger array, must sit in a child list
    // and is removed from that list.
    ASTNode parent = node.getParent();
    if (node instanceof Annotation
        && (parent instanceof ArrayInitializer)
        && (parent.getParent() instanceof MemberValuePair)
        && ((ArrayInitializer) parent).expressions().size() == 1)
    {
      // This case means that the array has exactly one entry, so remove the entire member.
      ASTNode nodeToDelete = parent.getParent();
      ASTNode nodeToDeleteParent = nodeToDelete.getParent();
      assert (nodeToDeleteParent instanceof NormalAnnotation) : "Expected annotation array to be in a NormalAnnotation";

      ListRewrite valuesRewrite = ctx.getASTRewrite().getListRewrite(nodeToDeleteParent,
          NormalAnnotation.VALUES_PROPERTY);
      valuesRewrite.remove(nodeToDelete, null);
    }
    else if (node instanceof Annotation && parent instanceof MemberValuePair)
    {
      ASTNode nodeToDeleteParent = parent.getParent();
      assert (nodeToDeleteParent instanceof NormalAnnotation) : "Expected annotation to be in a NormalAnnotation";

      ListRewrite valuesRewrite = ctx.getASTRewrite().getListRewrite(nodeToDeleteParent,
          NormalAnnotation.VALUES_PROPERTY);
      valuesRewrite.remove(parent, null);
    }
    else
    {
      StructuralPropertyDescriptor desc = node.getLocationInParent();
      assert (desc instanceof ChildListPropertyDescriptor) : "Currently only handling removing children from a list. File a bug if this assert fires.";
      ListRewrite childRewrite = ctx.getASTRewrite().getListRewrite(parent,
          (ChildListPropertyDescriptor) desc);
      childRewrite.remove(node, null);
    }
  }


  /**
   * Searches the rewritten values, so pairs added through the rewrite are found and removed ones
   * are not. Returns the first pair with the name, or null.
   */
  @SuppressWarnings("unchecked")
  static MemberValuePair getMemberValuePair(NormalAnnotation anno, String name, WriterContext ctx)
  {
    ListRewrite exprRewrite = ctx.getASTRewrite().getListRewrite(anno,
        NormalAnnotation.VALUES_PROPERTY);
    List<MemberValuePair> exprs = exprRewrite.getRewrittenList();
    for (MemberValuePair pair : exprs)
    {
      if ((pair.getName()).getIdentifier().equals(name))
      {
        return pair;
      }
    }
    return null;
  }


  /**
   * Builds the value node for an attribute of the given type from its string form. A null type is
   * treated as String, so the value becomes a string literal. The order of checks matters:
   * primitives and wrappers come first, then enums, Class, other classes and interfaces, and a
   * string literal last.
   */
  private static Expression createExpression(AST ast, String value, ITypeBinding type,
      WriterContext ctx)
  {
    Object o = null;
    String expType = type == null ? null : type.getQualifiedName();

    // when type is null, default to String
    if (expType == null)
    {
      expType = String.class.getName();
    }
    if (Boolean.class.getName().equals(expType) || boolean.class.getName().equals(expType))
    {
      // Boolean.valueOf gives true only for "true" in any letter case. Any other text, including
      // null, becomes false.
      o = ast.newBooleanLiteral(Boolean.valueOf(value));
    }
    else if (Integer.class.getName().equals(expType) || int.class.getName().equals(expType))
    {
      o = ast.newNumberLiteral(value);
    }
    else if (Long.class.getName().equals(expType) || long.class.getName().equals(expType))
    {
      o = ast.newNumberLiteral(value);
    }
    else if (Float.class.getName().equals(expType) || float.class.getName().equals(expType))
    {
      // The 'f' suffix makes the literal a float, e.g. "1.5" becomes 1.5f. Without it, a plain
      // decimal literal would be a double.
      o = ast.newNumberLiteral(value + 'f');
    }
    else if (Byte.class.getName().equals(expType) || byte.class.getName().equals(expType))
    {
      o = ast.newNumberLiteral(value);
    }
    else if (Short.class.getName().equals(expType) || short.class.getName().equals(expType))
    {
      o = ast.newNumberLiteral(value);
    }
    else if (Character.class.getName().equals(expType) || char.class.getName().equals(expType))
    {
      // Only a value of exactly one character becomes a char literal. Any other value produces no
      // node and the assertion at the end fails; with assertions off, null is returned.
      if (value != null && value.length() == 1)
      {
        char charValue = value.charAt(0);
        o = ast.newCharacterLiteral();
        ((CharacterLiteral) o).setCharValue(charValue);
      }
    }
    else if (Double.class.getName().equals(expType) || double.class.getName().equals(expType))
    {
      o = ast.newNumberLiteral(value);
    }
    else if (type != null && type.isEnum())
    {
      // Could be a reference to an enum constant.
      if (value.equals("null"))
      {
        // The text "null" becomes a null literal. Any other text is taken as a constant name and
        // qualified with the short enum name, e.g. "SECONDS" for java.util.concurrent.TimeUnit
        // gives TimeUnit.SECONDS.
        o = ast.newNullLiteral();
      }
      else
      {
        String enumName = getShortTypeName(type.getQualifiedName(), ctx);
        o = ast.newQualifiedName(ast.newName(enumName), ast.newSimpleName(value));
      }
    }
    else if (expType.startsWith(Class.class.getName()))
    {
      // Could be a reference to a Class instance, which is the pattern with .class.
      if (value.endsWith(".class") && value.length() > 6)
      {
        // The branch test is a prefix match because the qualified name of a parameterized Class
        // type includes its type arguments, e.g. "java.lang.Class<?>". Here "Foo.class" is reduced
        // to "Foo"; the length check leaves the bare text ".class" untouched.
        value = value.substring(0, value.length() - 6);
      }
      ITypeBinding typeBinding = getTypeBinding(value, ctx.getICompilationUnit().getJavaProject());
      // Get the type name to use in the class named type.
      // If we cannot resolve the type name, use what is in the value - simple java name.
      Type t = null;
      if (typeBinding != null)
      {
        t = createTypeNode(ast, typeBinding);
      }
      else
      {
        t = ast.newSimpleType(ast.newName(value));
      }
      o = ast.newTypeLiteral();
      ((TypeLiteral) o).setType(t);
    }
    else if (type != null && !String.class.getName().equals(expType)
        && (type.isClass() || type.isInterface()))
    {
      // A constant referenced through its declaring class or interface.
      String constName = getShortTypeName(type.getQualifiedName(), ctx);
      // String is excluded in the test above because its binding is also a class, and String
      // values must fall through to a string literal. This branch is reached when addExpression or
      // setAnnotationAttribute has swapped in the declaring type of a field, which yields e.g.
      // Consts.NAME.
      o = ast.newQualifiedName(ast.newName(constName), ast.newSimpleName(value));
    }
    else
    {
      o = ast.newStringLiteral();
      ((StringLiteral) o).setLiteralValue(value);
    }
    assert (o != null) : new StringBuilder(
        "Couldn't create an appropriate expression for value: ").append(value).append(", type: ")
        .append(expType).toString();
    return (Expression) o;
  }


  /**
   * Array types use the fully qualified element name and the dimension count, so
   * "java.lang.String[][]" gives the element java.lang.String with 2 dimensions. Other reference
   * types are also written fully qualified.
   */
  private static Type createTypeNode(AST ast, ITypeBinding typeBinding)
  {
    assert (typeBinding != null);
    Type result = null;
    if (typeBinding.isArray())
    {
      ITypeBinding componentTypeBinding = typeBinding.getElementType();
      String componentType = componentTypeBinding.getQualifiedName();
      int dim = typeBinding.getDimensions();
      SimpleType simpleType = ast.newSimpleType(ast.newName(componentType));
      result = ast.newArrayType(simpleType, dim);
    }
    else if (typeBinding.isPrimitive())
    {
      PrimitiveType.Code code = PrimitiveType.toCode(typeBinding.getQualifiedName());
      result = ast.newPrimitiveType(code);
    }
    else
    {
      result = ast.newSimpleType(ast.newName(typeBinding.getQualifiedName()));
    }
    return result;
  }


  /**
   * Imports into the context's unit, and returns false when the context has no parsed unit.
   */
  public static boolean ensureImport(String clazz, WriterContext ctx)
  {
    assert (clazz != null);
    CompilationUnit cu = ctx.getCompilationUnit();
    if (cu == null)
    {
      return false;
    }
    return ensureImport(cu, clazz, ctx.getASTRewrite(), ctx.getICompilationUnit().getJavaProject());
  }


  public static boolean ensureImport(ASTNode node, String clazz, WriterContext ctx)
  {
    assert (clazz != null);
    // A node created through the rewrite and not yet attached is its own root; for such a node
    // the import goes into the context's unit.
    ASTNode root = node.getRoot();
    if (!(root instanceof CompilationUnit))
    {
      return ensureImport(clazz, ctx);
    }
    CompilationUnit cu = (CompilationUnit) root;
    return ensureImport(cu, clazz, ctx.getASTRewrite(), ctx.getICompilationUnit().getJavaProject());
  }


  /**
   * Ensure given 'clazz' is imported into given compilation unit 'cu'.
   *
   * @param cu Compilation Unit in which to perform import.
   * @param clazz fully qualified class name.
   * @param astRewrite
   * @return true, if import was added
   */
  @SuppressWarnings("unchecked")
  public static boolean ensureImport(CompilationUnit cu, String clazz, ASTRewrite astRewrite,
      IJavaProject project)
  {
    // Reads the rewritten list, which includes imports added earlier through the same rewrite, so
    // repeated calls do not add duplicates. For a member type the import is for its outermost
    // type: "a.b.Outer.Inner" imports "a.b.Outer". This matches getShortTypeName, which writes the
    // type as "Outer.Inner". An unresolved name is imported exactly as given.
    ListRewrite importsRewrite = astRewrite.getListRewrite(cu, CompilationUnit.IMPORTS_PROPERTY);
    List<ImportDeclaration> imports = importsRewrite.getRewrittenList();
    // When we create new imports, we sometimes need to use the name of the containing class,
    // in the case where the type is an inner class.
    ITypeBinding binding = getTypeBinding(clazz, project);
    // Go with whatever the user provided if the type cannot be resolved.
    String preferredImport = binding == null ? clazz : getImport(binding);

    String pkg = null;
    if (binding != null)
    {
      assert (!binding.isParameterizedType()) : "This method does not support parameterized types";
      IPackageBinding pkgBinding = binding.getPackage();
      if (pkgBinding == null)
      {
        return false;
      }

      pkg = pkgBinding.getName();
      if (pkg != null)
      {
        // Types in java.lang and types in the unit's own package need no import. For them false is
        // returned and the list is left untouched.
        if (pkg.equals("java.lang"))
        {
          return false;
        }

        // If this is a class in a compilation unit directly within the same package, don't add
        // the import
        PackageDeclaration currentPkg = cu.getPackage();
        if ((currentPkg != null) && currentPkg.getName().getFullyQualifiedName().equals(pkg))
        {
          return false;
        }
      }
    }

    // An on-demand import "a.b.*" has the name "a.b", so comparing against pkg detects it. When
    // the type is unresolved, pkg stays null and only exact name matches count.
    boolean found = false;

    // See if this compilation unit already has an import for this class. In particular, look for:
    // clazz, preferredImport, and pkg.*.
    for (int i = 0; i < imports.size() && !found; i++)
    {
      ImportDeclaration decl = imports.get(i);
      String name = decl.getName().getFullyQualifiedName();

      found = name.equals(clazz);
      if (!found)
      {
        found = name.equals(preferredImport);
        if (!found)
        {
          found = pkg == null ? false : name.equals(pkg);
        }
      }
    }
    if (!found)
    {
      ImportDeclaration decl = cu.getAST().newImportDeclaration();
      decl.setName(cu.getAST().newName(preferredImport));
      importsRewrite.insertLast(decl, null);
      return true;
    }
    return false;
  }


  /**
   * @param typeBinding
   * @return The fully qualified name of the outermost declaring type.
   */
  private static final String getImport(ITypeBinding typeBinding)
  {
    // Climbs the declaring classes up to the top-level type, e.g. "a.b.Outer.Mid.Inner" gives
    // "a.b.Outer".
    if (typeBinding.isMember())
    {
      return getImport(typeBinding.getDeclaringClass());
    }
    else
    {
      return typeBinding.getQualifiedName();
    }
  }


  static final void addChildToAnnotation(NormalAnnotation parent, ASTNode child, WriterContext ctx)
  {
    ListRewrite valuesRewrite = ctx.getASTRewrite().getListRewrite(parent,
        NormalAnnotation.VALUES_PROPERTY);
    valuesRewrite.insertLast(child, null);
  }


  /**
   * Find the ITypeBinding for the given fully qualified typeName inside of javaProject.
   *
   * @param typeName fully qualified java name. Inner classes may be given with '.' or '$'
   *            separators.
   * @param javaProject optional, might be null
   * @return ITypeBinding for typeName, or null if it cannot be resolved.
   */
  public static ITypeBinding getTypeBinding(String typeName, IJavaProject javaProject)
  {
    // Try the name as given first, then with the trailing '.' separators turned into '$' one by
    // one, in case it denotes an inner class.
    final String[] keys = createBindingKeyList(typeName);

    // Keeps the first TYPE binding it receives and ignores later ones, so a name that resolves
    // under several spellings still yields a single binding.
    class BindingRequestor extends ASTRequestor
    {
      private ITypeBinding _result = null;


      @Override
      public void acceptBinding(String bindingKey, IBinding binding)
      {
        if (_result == null && binding != null && binding.getKind() == IBinding.TYPE)
        {
          _result = (ITypeBinding) binding;
        }
      }
    }

    final BindingRequestor requestor = new BindingRequestor();
    final ASTParser parser = ASTParser.newParser(AST.JLS3);
    parser.setResolveBindings(true);
    parser.setProject(javaProject);
    // No source units are parsed. Only the binding keys are resolved against the project, and the
    // results are delivered to the requestor.
    parser.createASTs(new ICompilationUnit[] {}, keys, requestor, null);

    return requestor._result;
  }


  /**
   * Resolves a "Type.FIELD" string to a field declared on that type, or returns null. The
   * tokenizer returns each dot as its own token, and balance counts names minus dots. It must
   * never go negative and must end at exactly 1, so "Consts.NAME" passes, while ".NAME", "Consts."
   * and "Consts..NAME" are rejected. A name without any dot also ends at 1, but it is rejected
   * below because it has no type part.
   */
  public static IVariableBinding getVariableBinding(String typeName, IJavaProject javaProject)
  {
    // is this a field?
    StringTokenizer t = new StringTokenizer(typeName, ".", true);
    int balance = 0;
    while (t.hasMoreTokens())
    {
      String s = t.nextToken();
      if (s.indexOf('.') >= 0)
      {
        if (s.length() > 1) // can't have more than one dot
        {
          return null;
        }
        balance--;
        if (balance < 0)
        {
          return null;
        }
      }
      else
      {
        balance++;
      }
    }
    if (balance != 1)
    {
      return null;
    }
    // Can we find a type just before the dot?
    int i = typeName.lastIndexOf('.');
    if (i == -1)
    {
      return null;
    }
    // For "a.b.Consts.NAME" the field name is "NAME" and the declaring type is "a.b.Consts".
    String typeVariableName = typeName.substring(i + 1, typeName.length());
    String declaringType = typeName.substring(0, i);

    String className = ClassUtil.getClassName(declaringType);
    if (className == null || className.isEmpty())
    {
      return null;
    }
    ITypeBinding typeBinding = getTypeBinding(declaringType, javaProject);
    if (typeBinding != null)
    {
      // Only fields declared directly on the resolved type are matched; inherited fields are not
      // searched.
      for (IVariableBinding vBinding : typeBinding.getDeclaredFields())
      {
        if (vBinding.getName().equals(typeVariableName))
        {
          return vBinding;
        }
      }
    }

    return null;
  }


  /**
   * Builds one type binding key per spelling of the name: first the name as given, then with dots
   * turned into '$' one at a time from the right. For "a.b.Outer.Inner" the keys are for
   * "a.b.Outer.Inner", "a.b.Outer$Inner", "a.b$Outer$Inner" and "a$b$Outer$Inner". A name with no
   * dot gives a single key.
   */
  private static String[] createBindingKeyList(String name)
  {
    final List<String> list = new ArrayList<String>();
    while (true)
    {
      list.add(BindingKey.createTypeBindingKey(name));
      name = translateInnerClassName(name);
      if (name == null)
      {
        break;
      }
    }
    final String[] results = new String[list.size()];
    return list.toArray(results);
  }


  /**
   * Only the last '.' is replaced with '$'. Null is returned once no dot is left, and that ends
   * the loop in createBindingKeyList.
   */
  private static String translateInnerClassName(String name)
  {
    final int i = name.lastIndexOf('.');
    if (i == -1)
    {
      return null;
    }
    final StringBuilder sb = new StringBuilder(name.substring(0, i));
    sb.append('$');
    sb.append(name.substring(i + 1, name.length()));
    return sb.toString();
  }


  /**
   * The type of an annotation attribute is the return type of the annotation type's member method
   * of that name, e.g. String[] for "String[] names()". The result is null when either the
   * annotation type or the member cannot be resolved.
   */
  public static ITypeBinding getAttributeTypeBinding(Annotation annotation, String attr,
      WriterContext ctx)
  {
    IAnnotationBinding resolvedAnnotation = annotation.resolveAnnotationBinding();
    ITypeBinding typeBinding = null;
    if (resolvedAnnotation != null)
    {
      typeBinding = resolvedAnnotation.getAnnotationType();
    }
    else if (ctx != null)
    {
      // A work-around if resolveAnnotationBinding fails is to perform a type binding on the
      // annotation type name.
      IJavaProject javaProject = ctx.getICompilationUnit().getJavaProject();

      // Annotation nodes created through the rewrite have no bindings. For them, resolution
      // depends on the type name as written, and after that on the FQ_NAME_PROP hint.
      typeBinding = getTypeBinding(annotation.getTypeName().getFullyQualifiedName(), javaProject);
      if (typeBinding == null)
      {
        // Fall back to the fully qualified name hint.
        String fqName = (String) annotation.getProperty(FQ_NAME_PROP);
        if (fqName != null)
        {
          typeBinding = getTypeBinding(fqName, javaProject);
        }
      }
    }
    if (typeBinding != null)
    {
      for (IMethodBinding method : typeBinding.getDeclaredMethods())
      {
        if (attr.equals(method.getName()))
        {
          return method.getReturnType();
        }
      }
    }
    return null;
  }


  /**
   * Returns the simple type name of the provided type, if possible.
   *
   * @param type An unambiguous Java type name.
   * @param ctx An instance of {@link WriterContext}.
   * @return An unambiguous Java type name in simple form.
   */
  public static String getShortTypeName(String type, WriterContext ctx)
  {
    assert (ctx != null);
    return getShortTypeName(type, ctx.getICompilationUnit().getJavaProject());
  }


  /**
   * Produces the short form written into generated code. Names without a dot and unresolvable
   * names are returned unchanged, so an unknown type stays fully qualified. Member types keep
   * their declaring chain: "a.b.Outer.Inner" gives "Outer.Inner".
   */
  public static String getShortTypeName(String type, IJavaProject project)
  {
    assert (project != null);

    if (type.indexOf('.') < 0)
    {
      return type;
    }
    ITypeBinding typeBinding = getTypeBinding(type, project);
    if (typeBinding == null)
    {
      return type;
    }
    if (typeBinding.isMember())
    {
      ITypeBinding declaringClass = typeBinding.getDeclaringClass();
      return getShortTypeName(declaringClass.getQualifiedName(), project) + '.'
          + typeBinding.getName();
    }
    else
    {
      return typeBinding.getName();
    }
  }


  /**
   * Given a body declaration string, format it using the Eclipse's code formatting capabilities.
   *
   * @param bodyDeclaration *not* in any compilation unit context, thus newlines will likely be lost.
   * @param ctx WriterContext
   * @return formatted body declaration, or the input if nothing was done.
   * @throws BadLocationException
   */
  public static String formatBodyDeclaration(String bodyDeclaration, WriterContext ctx)
      throws BadLocationException
  {
    IJavaProject javaProject = ctx.getICompilationUnit().getJavaProject();
    // The project options, including inherited workspace options, decide the formatting.
    Map formattingOptions = javaProject.getOptions(true);
    CodeFormatter formatter = ToolFactory.createCodeFormatter(formattingOptions);
    TextEdit formatEdit = formatter.format(CodeFormatter.K_CLASS_BODY_DECLARATIONS, // format a
                                                                                    // class body
                                                                                    // content, thus
                                                                                    // fields and
                                                                                    // methods
        bodyDeclaration, 0, // starting position
        bodyDeclaration.length(), // length
        0, // initial indentation
        null // line delimiter
    );
    // The formatter returns null when the text does not parse as class body declarations, and the
    // input is then returned unchanged.
    if (formatEdit != null)
    {
      IDocument genDoc = new Document(bodyDeclaration);
      formatEdit.apply(genDoc);
      bodyDeclaration = genDoc.get();
    }
    return bodyDeclaration;
  }


  public static ITrackedNodePosition insertDeclaration(TypeDeclaration astType, String decl,
      int declType, IBodyDeclarationInserter inserter, WriterContext writerContext)
      throws BadLocationException, CoreException
  {
    // Do some user visible cleanup here so that the nodes look nicer in the resulting text.
    String str = formatBodyDeclaration(decl, writerContext);

    ASTRewrite rewrite = writerContext.getASTRewrite();
    // The formatted text enters the rewrite as a placeholder of node type declType and is copied
    // verbatim into the output.
    ASTNode node = rewrite.createStringPlaceholder(str, declType);
    @SuppressWarnings("unchecked")
    ListRewrite listRewrite = rewrite.getListRewrite(astType,
        TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
    // Tracking the node before insertion lets the caller find the declaration's range in the
    // rewritten text once the rewrite has been applied.
    ITrackedNodePosition position = rewrite.track(node);
    if (inserter == null)
    {
      inserter = new IBodyDeclarationInserter.DefaultNodeInserter();
    }
    inserter.insert(listRewrite, node);
    return position;
  }


  public static ITrackedNodePosition insertDeclaration(TypeDeclaration astType, ASTNode node,
      IBodyDeclarationInserter inserter, WriterContext writerContext) throws BadLocationException,
      CoreException
  {
    ASTRewrite rewrite = writerContext.getASTRewrite();
    @SuppressWarnings("unchecked")
    ListRewrite listRewrite = rewrite.getListRewrite(astType,
        TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
    ITrackedNodePosition position = rewrite.track(node);
    if (inserter == null)
    {
      inserter = new IBodyDeclarationInserter.DefaultNodeInserter();
    }
    inserter.insert(listRewrite, node);
    return position;
  }


  /**
   * Fields and methods each use the inserter for their kind, while insertType uses the default
   * placement.
   */
  public static ITrackedNodePosition insertField(TypeDeclaration astType, String field,
      WriterContext ctx) throws BadLocationException, CoreException
  {
    return insertDeclaration(astType, field, ASTNode.FIELD_DECLARATION,
        new IBodyDeclarationInserter.FieldInserter(), ctx);
  }


  public static ITrackedNodePosition insertMethod(TypeDeclaration astType, String method,
      WriterContext ctx) throws BadLocationException, CoreException
  {
    return insertDeclaration(astType, method, ASTNode.METHOD_DECLARATION,
        new IBodyDeclarationInserter.MethodInserter(), ctx);
  }


  public static ITrackedNodePosition insertType(TypeDeclaration astType, String innerType,
      WriterContext ctx) throws BadLocationException, CoreException
  {
    return insertDeclaration(astType, innerType, ASTNode.TYPE_DECLARATION,
        new IBodyDeclarationInserter.DefaultNodeInserter(), ctx);
  }

  /**
   * Ensure that the given field is present in the currently open {@link TypeDeclaration}.
   *
   * @param type The TypeDeclaration.
   * @param identifier the name of the field
   * @param variableDeclaration the declaration string of the field.
   * @param ctx The current {@link WriterContext}.
   * @throws CoreException
   * @throws BadLocationException
   */
  @SuppressWarnings("unchecked")
  public static void ensureFieldPresent(TypeDeclaration type, String identifier,
      String variableDeclaration, WriterContext ctx) throws BadLocationException, CoreException
  {
    assert (identifier != null);
    assert (variableDeclaration != null);
    assert (type != null);
    assert (ctx != null);

    // The check runs against the binding of the type, and the field text is inserted as given.
    if (!ReaderUtil.isFieldDeclared(identifier, type.resolveBinding()))
    {
      insertField(type, variableDeclaration, ctx);
    }
  }

  /**
   * Ensure that the given interface is implemented by the currently open {@link TypeDeclaration}.
   *
   * @param type The current {@link TypeDeclaration}.
   * @param interfaceName fully qualified name of the interface.
   * @param ctx The current {@link WriterContext}.
   */
  @SuppressWarnings("unchecked")
  public static void ensureInterfaceImplemented(TypeDeclaration type, String interfaceName,
      WriterContext ctx)
  {
    assert (type != null);
    assert (interfaceName != null);
    assert (ctx != null);

    if (!ReaderUtil.isInterfaceImplemented(interfaceName, type.resolveBinding()))
    {
      ensureImport(type, interfaceName, ctx);
      AST ast = type.getAST();
      // The interface is written by its short name, relying on the import added above, so a member
      // type keeps its declaring type ("Outer.Inner"), and it is appended after the existing
      // super-interfaces.
      SimpleType simpleType = ast.newSimpleType(ast.newName(getShortTypeName(interfaceName, ctx)));
      ListRewrite listRewrite = ctx.getASTRewrite().getListRewrite(type,
          TypeDeclaration.SUPER_INTERFACE_TYPES_PROPERTY);
      listRewrite.insertLast(simpleType, null);
    }
  }

}
