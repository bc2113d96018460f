package oracle.eclipse.tools.common.util.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.common.util.jdt.ClassUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Static helpers that read JDT DOM nodes, bindings and Java model elements; lookups return null or
 * an empty list when nothing matches.
 */
public class ReaderUtil {
	
	/**
	 * Obtain the (AST) parse object of the given compilation unit.
	 */
	public static CompilationUnit parse(final ICompilationUnit cu,
			final boolean resolveBindings) {

		// The resolve* calls used by the helpers below return null unless the AST was parsed with
		// resolveBindings set to true.
		final ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(cu);
		parser.setResolveBindings(resolveBindings);

		// No progress monitor is passed; the cast holds because the source is a compilation unit.
		return (CompilationUnit) parser.createAST(null);
	}
	
	/**
	 * Find the primary type declaration within the compilation unit.
	 * Returns null if it cannot be determined.
	 * @param cu the compilation unit
	 * @return type declaration or null
	 */
	public static TypeDeclaration getPrimaryType(CompilationUnit cu) {
		// This stays null if neither pass matches, e.g. a file declaring only enums or annotation
		// types.
		TypeDeclaration primaryType = null;
		List<?> types = cu.types();
		
		// This loop tries to find a public class declaratino - it is usually
		// the primary type, though in the case of a package info file it doesn't
		// exist.
		for( Object o : types ) {
			
			// Enum and annotation type declarations are other AbstractTypeDeclaration kinds and
			// are skipped in both passes.
			if( ! (o instanceof TypeDeclaration) )
				continue;
			
			TypeDeclaration type = (TypeDeclaration) o;
			
			// public class typically indicates primary type, except
			// for the case of package-info files
			if( Modifier.isPublic(type.getModifiers()))
				return type;			
		}
		
		// This loop tries to find a non-public type.  Such types are always inner
		// types and not primary types.  However, if we've encountered one, we know
		// that we've not encountered a public class (which would imply a primary type),
		// so we can return them working to satisfy the right for callers to get
		// the primary type						
		for( Object o : types ) {
			
			if( ! (o instanceof TypeDeclaration) )
				continue;
			
			TypeDeclaration type = (TypeDeclaration) o;
			
			// if the type is default scoped and it has a modifier, return it as
			// primary type (@interface had a modifier set but no modifers) 
			// if no modifier is specified and the list is not empty, this would be
			// @interface
			
			if (type.getModifiers() == Modifier.NONE && type.modifiers().isEmpty() == false){
				
				// This pass only runs when there is no public type. Zero modifier flags with a
				// non-empty modifier list means the list holds only annotations. A type with no
				// modifiers and no annotations is never returned.
				return type;
			}
		}
		return primaryType;
	}
	
	/**
	 * Direct member types are checked before any deeper level. Deeper levels are then searched
	 * depth-first in declaration order. The first simple-name match is returned, or null if there
	 * is none.
	 */
	public static TypeDeclaration findInnerType(final TypeDeclaration outerType, final String name) {
		
		for (final TypeDeclaration t : outerType.getTypes()) {
			if (t.getName().getIdentifier().equals(name))
				return t;
		}
		
		// if not found, check deeper.
		for (final TypeDeclaration t : outerType.getTypes()) {
			final TypeDeclaration result = findInnerType(t, name);
			if (result != null)
				return result;
		}
		
		return null;
	}
	
	/**
	 * Find an annotation instance on a given object that is of the 
	 * specified type, comparing types by their fully qualified name.
	 * @param object The source object on which to search
	 * @param fqType The type being sought
	 * @return the annotation binding, or null if not found
	 */
	public static IAnnotationBinding findAnnotationMatch(
			IBinding object, 
			String fqType ) {

		// Annotations whose type cannot be resolved are skipped; the first qualified-name match
		// wins.
		for (final IAnnotationBinding ann : object.getAnnotations()) {
			
			final ITypeBinding t = ann.getAnnotationType();			
			if (t == null) continue;
			
			// return if this is the annotation we're seeking
			if (fqType.equals(t.getQualifiedName()))
				return ann;			
		}
		
		// no matches
		return null;
	}

	/**
	 * Find an annotation instance on a given object that is of the specified
	 * type, comparing types by their fully qualified name. Fall back to a
	 * comparison of the type as it is declared in the source if the fully
	 * qualified name cannot be computed.
	 * <p>
	 * If more than one annotation is of this type, only the first match will be
	 * returned.
	 * 
	 * @param object
	 *            the object to find the annotation on
	 * @param fqType
	 *            the fully qualified type name of the annotation to be found
	 * @return the annotation node or null if not found
	 */
	public static Annotation findAnnotationMatch(
			BodyDeclaration object,
			String fqType ) {
		
		// modifiers() mixes keyword Modifier nodes and Annotation nodes; only annotations are
		// tested, and the first match in source order wins.
		List<?> modifiers = object.modifiers();
		
		for (int mods = 0; mods < modifiers.size(); mods++) {
			IExtendedModifier mod = (IExtendedModifier) modifiers.get(mods);
			if (mod instanceof Annotation && isAnnotationOfType((Annotation)mod, fqType))
					return (Annotation) mod;
		}
			
		// no matches
		return null;
	}

	/**
	 * Always returns a new, possibly empty list; a null qualifiedType keeps every annotation
	 * element of the array.
	 */
	public static List<IAnnotationBinding> getAnnotationArrayMembers(
			IAnnotationBinding anno,
			String name,
			String qualifiedType )
	{
		final List<IAnnotationBinding> members = new ArrayList<IAnnotationBinding>();

		final IMemberValuePairBinding mvp = getExpression(anno, name);

		if (mvp != null)
		{
			Object o = mvp.getValue();

			if( o != null )
			{				
				// Only array values are read; a value that is not an array yields an empty list.
				Class<?> c = o.getClass().getComponentType();

				if (c != null)
				{
					Object[] items = (Object[]) o;

					for (Object obj : items)
					{
						if (obj instanceof IAnnotationBinding)
						{
							final IAnnotationBinding member = (IAnnotationBinding) obj;
							
							if( qualifiedType == null )
							{
								members.add(member);
							}
							else
							{
								final ITypeBinding type = member.getAnnotationType();

								// When a type filter is given, elements whose annotation type
								// cannot be resolved are dropped.
								if( type != null && type.getQualifiedName().equals(qualifiedType))
									members.add(member);
							}
						}
					}
				}
			}
		}

		return members;
	}
	
	/**
	 * Returns null when bindings were not resolved or the annotation type is unknown.
	 */
	public static String getResolvedAnnotationType( Annotation annotation )
	{
		IAnnotationBinding resolvedAnnotation = annotation.resolveAnnotationBinding();
		if( resolvedAnnotation == null )
			return null;
		
		ITypeBinding annotationType = resolvedAnnotation.getAnnotationType();
		if( annotationType == null )
			return null;
		
		return annotationType.getQualifiedName();
	}
	
	/**
	 * Is the specified annotation of the specified annotation type.
	 * 
	 * @param annotation
	 *            the annotation to test
	 * @param qualifiedType
	 *            the type to test against
	 * @return true if the annotation is of the specified type and false
	 *         otherwise.
	 */
	public static boolean isAnnotationOfType(Annotation annotation, String qualifiedType)
	{
		assert qualifiedType != null;
		assert annotation != null;
		
		String fqType = getResolvedAnnotationType( annotation );
		
		if( fqType != null )
			return fqType.equals(qualifiedType);
		
		// This fallback compares the name as written in source, so "Entity" matches only a
		// qualifiedType of exactly "Entity".
		return annotation.getTypeName().getFullyQualifiedName().equals(qualifiedType);
	}
	
	/**
	 * Extract the expressions of a specified property from a given annotation. 
	 * The expressions are either the single expression or the contained
	 * expressions of an array initializer.
	 * 
	 * @param anno 
	 *             the annotation
	 *
	 * @param name
	 *             the property name
	 * 
	 * @return the list of expressions, or an empty list if the specified
	 *         property is null
	 */
	@SuppressWarnings("unchecked")
	public static List<Expression> getExpressionArray(
			final NormalAnnotation anno,
			final String name) {
	
		final Expression annExpr = getExpression(anno, name);
		
		if (annExpr == null) return Collections.emptyList();
		
		List<Expression> exprs = null;
		
		// For an array initializer the node's own expressions list is returned, so changing it
		// changes the AST; the single-value case returns a fresh one-element list.
		if (annExpr.getNodeType() == ASTNode.ARRAY_INITIALIZER) {
			exprs = ((ArrayInitializer) annExpr).expressions();
		}
		else {
			exprs = new ArrayList<Expression>(1);
			exprs.add(annExpr);
		}
		
		return exprs;
	}

	/**
	 * Extracts the expression represented by the specified property from a given annotation.
	 * 
	 * @param anno
	 *            the annotation
	 * @param name
	 *            the property name
	 * @return an expression
	 */
	public static Expression getExpression(final NormalAnnotation anno, final String name) {
		return getExpression(anno.values(), name);
	}

	/**
	 * Extracts the expression represented by the specified property from a list of
	 * annotation member value pairs.
	 * 
	 * @param exprs
	 *            the member value pairs of the annotation
	 * @param name
	 *            the property name
	 * @return an expression or null if the property was not found
	 */
	public static Expression getExpression(final List<MemberValuePair> exprs, final String name) {
		
		for (final MemberValuePair expr : exprs) {
			
			// The first pair with the given identifier wins; later duplicates are ignored.
			if (expr.getName().getIdentifier().equals(name))
				return expr.getValue();
		}
		
		return null;
	}

	public static String getExpressionValue(
			final IAnnotationBinding anno,
			final String name ) {
		
		IMemberValuePairBinding mvp = getExpression( anno, name );
		
		if( mvp != null ) {
			
			// A written value that does not resolve has a null value and reads as null.
			Object value = mvp.getValue();
			return ( value != null ) ? value.toString() : null;
		}
		
		return null;
	}

	public static IMemberValuePairBinding getExpression(
			final IAnnotationBinding anno,
			final String name ) {
		
		// Only explicitly written pairs are declared, so a member left at its default is reported
		// as null.
		IMemberValuePairBinding[] mvps = anno.getDeclaredMemberValuePairs();
		
		for( IMemberValuePairBinding mvp : mvps ) {
			
			if (name.equals(mvp.getName())) {
				return mvp;
			}
		}
		
		return null;
	}
	
	/**
	 * @param anno the annotation being asked to find an attribute
	 * @param name the name of the attribute being sought
	 * @return the value of the specified annotation attribute or null if not found
	 */
	public static String getExpressionValue(final NormalAnnotation anno, final String name) {

		return getExpressionValue(anno.values(), name);
	}

	/**
	 * Using the supplied name, extract the matching expression value
	 * from the values list provided.
	 * @param exprs List of expression values (these have a name, id, etc.)
	 * @param name  ID of the expression value being sought.
	 * @return The value of the matching expression or null if no match found
	 */
	public static String getExpressionValue( 
			final List<MemberValuePair> exprs,
			final String name ) {
		
		final Expression value = getExpression(exprs, name);
		return getExpressionValue(value);
	}
	
	/**
	 * Evaluable expressions have associated values.  This method 
	 * returns the value of the supplied expression.  Some value types
	 * are supported only.  The cases in which expressions
	 * are supported should just be added to the method using either
	 * the value or an enclosing if-block.
	 * @param expr the expression to evaluate
	 * @return the value as a string, or null if the expression is not supported
	 */
	public static String getExpressionValue( Expression expr ) {
		
		// A null expression matches no branch and yields null, so a missing property reads as
		// null.
		if (expr instanceof StringLiteral) {
			
			try {
			   // The unescaped value is returned; a malformed token throws
			   // IllegalArgumentException, which is logged with the whole AST and turned into
			   // null.
			   return ((StringLiteral) expr).getLiteralValue();
			}
			catch( IllegalArgumentException iae ) {
				LoggingService.logFatal(
						"oracle.eclipse.tools.common", 
						iae,
						"Got IllegalArgumentException with StringLiteral (CR271412): ("+expr+"); full AST:\n" + expr.getAST().toString()+"\n----- end ast log -----");
				return null;
			}
		}
		else if (expr instanceof BooleanLiteral) {
			return Boolean.toString( ((BooleanLiteral)expr).booleanValue());
		}
		else if (expr instanceof NumberLiteral) {
			// The token is returned as written, so "0x10" stays "0x10" and "1L" keeps its suffix.
			return ((NumberLiteral)expr).getToken();
		}
		else if (expr instanceof Name) {
			// Constant references come back as source text, e.g. "FetchType.LAZY", not as the
			// constant's value.
			return ((Name)expr).getFullyQualifiedName();
		}
		else if (expr instanceof TypeLiteral) {			
			Type t = ((TypeLiteral)expr).getType();
			// Class literals need bindings; without them this falls through to null.
			ITypeBinding binding = t.resolveBinding();
			
			if( binding != null )
				return binding.getQualifiedName();
		}
		
		return null;
	}
	
	/**
	 * Return the Boolean property specified from this Annotation
	 *
	 * @param annotation the annotation with a property whose value is of type Boolean
	 *                   and whose name matches the supplied value
	 * @param name       the name of the supplied expression
	 * @param defaultValue default value for non-param annotations (marker annotations
	 * @return Boolean representing the value of given property
	 */
	public static boolean getBooleanExpressionValue(
			final Annotation annotation, 
			final String name, 
			final boolean defaultValue )
	{
		// Marker and single-member annotations always give the default, even when the single value
		// is a boolean.
		if( ! (annotation instanceof NormalAnnotation))
			return defaultValue;
		
		final String s = getExpressionValue(((NormalAnnotation) annotation).values(), name);
		
		// Boolean.valueOf is true only for "true" in any letter case, so a present non-boolean
		// value such as a constant name gives false, not the default.
		return s == null ? defaultValue : Boolean.valueOf(s).booleanValue();
	}
	
	/**
	 * Return the Boolean property specified from these member value pairs
	 *
	 * @param exprs      the member value pairs of the annotation
	 * @param name       the name of the supplied expression
	 * @param defaultValue default value if the property is not found
	 * @return Boolean representing the value of given property
	 */
	public static boolean getBooleanExpressionValue(
			final List<MemberValuePair> exprs, 
			final String name, 
			final boolean defaultValue )
	{
		final String s = getExpressionValue(exprs, name);
		
		return s == null ? defaultValue : Boolean.valueOf(s).booleanValue();
	}
	
	public static List<String> getStringValues(final Annotation ann, final String attrName ) {
		
		if( ! (ann instanceof NormalAnnotation) ) 
			return Collections.emptyList();
		
		// extract the expression if possible
		Expression expr = getExpression((NormalAnnotation)ann, attrName );
		if( expr == null )
			return Collections.emptyList();

		// this is the collection we will return
		ArrayList<String> stringValues = new ArrayList<String>();

		// In an array, elements that are not string literals are skipped; a single value that is
		// not a string literal gives an empty list.
		if( expr instanceof ArrayInitializer ) {   // a collection-based value?

			List<?> values = ((ArrayInitializer) expr).expressions();

			for( int i=0; i<values.size(); i++ ) {

				Object o = values.get(i);

				if( o instanceof StringLiteral ) {

					stringValues.add(((StringLiteral)o).getLiteralValue());				
				}
			}
		}
		else if( expr instanceof StringLiteral ) {  // a simple string value?

			stringValues.add(((StringLiteral)expr).getLiteralValue());
		}	

		return stringValues;
	}
	
	public static String getFullyQualifiedType(
			final SimpleType type,
			final ICompilationUnit icu )
	{
		// The binding is used first; without one, the written name is resolved against icu. On
		// JavaModelException the error is logged and null is returned, and the assert stops only
		// when assertions are enabled.
		final ITypeBinding typeBinding = type.resolveBinding();

		if( typeBinding != null )
		{
			return typeBinding.getQualifiedName();
		}

		final String typeName = type.getName().getFullyQualifiedName();
		
		try
		{
			return ClassUtil.resolveType( typeName, icu );
		}
		catch (JavaModelException e)
		{
			LoggingService.logException( "oracle.eclipse.tools.common", e, "Error resolving type: " + typeName );
			assert false : "Error resolving type: " + typeName;
		}
		
		return null;
	}
	
	public static String getFullyQualifiedMethodArgumentType(
			final MethodDeclaration method,
			final int position )
	{
		final List<?> params = method.parameters();
		// A position at or beyond the parameter count returns null, as does an unresolved type; a
		// negative position throws from get.
		if (params.size() > position) {
			final SingleVariableDeclaration param = (SingleVariableDeclaration )params.get(position);
			final Type t = param.getType();
			final ITypeBinding typeBinding = t.resolveBinding();
			if( typeBinding != null )
				return typeBinding.getQualifiedName();
		}
		
		return null;
	}
	
	public static ASTNode getASTNodeForJavaElement( IJavaElement element, ListRewrite rewrite ) {
		
		// The rewritten list includes nodes inserted through the rewrite and excludes removed
		// ones; the first node whose binding maps to element is returned.
		List<ASTNode> list = rewrite.getRewrittenList();
		ASTNode node = null;
		
		for( ASTNode n : list ) {
			
			if( ! ( n instanceof BodyDeclaration ) )
				continue;
			
			IBinding binding = null;
		
	        if( n instanceof AbstractTypeDeclaration ) {
	        	
	        	AbstractTypeDeclaration atd = (AbstractTypeDeclaration) n;
	        	
	        	binding = atd.resolveBinding();	        
	        }
	        else if( n instanceof AnnotationTypeMemberDeclaration ) {
	        	
	        	AnnotationTypeMemberDeclaration atmd = (AnnotationTypeMemberDeclaration) n;
	        	
	        	binding = atmd.resolveBinding();
	        }
	        else if( n instanceof EnumConstantDeclaration ) {
	        	
	        	EnumConstantDeclaration ecd = (EnumConstantDeclaration) n;
	        	
	        	binding = ecd.resolveVariable();	        	
	        }
	        else if( n instanceof FieldDeclaration ) {
	        	
	        	FieldDeclaration fd = (FieldDeclaration) n;
	        	
	        	// The first fragment with a binding stands for the whole declaration, so for "int
	        	// a, b;" only the element for a can match.
	        	List<VariableDeclarationFragment> fragments = fd.fragments();
	        	
	        	for( VariableDeclarationFragment fragment : fragments ) {
	        	
	        		binding = fragment.resolveBinding();
	        		
	        		if( binding != null )
	        			break;
	        	}
	        }
	        else if( n instanceof Initializer ) {
	        	
	        	// initializers have no binding to compare against
	        }
	        else if( n instanceof MethodDeclaration ) {
	        	
	        	MethodDeclaration md = (MethodDeclaration) n;
	        	
	        	binding = md.resolveBinding();
	        }
	        else {
	        	
	        	// With assertions disabled, an unhandled kind keeps a null binding and is skipped.
	        	assert false : "There is an instance of BodyDeclaration we're not handling: " + n.getClass().getName();
	        }
	        
	        // bindings > 1 may arise if we have n FieldDeclarations with the same modifiers
	        if( binding == null )
	        	continue;
	        
			IJavaElement e = binding.getJavaElement();
			// A binding with no Java element compares unequal and the scan continues.
			if( element.equals( e ) ) {
				node = n;
				break;
			}
		}
		
		return node;
		
	}

	/**
	 * Find and return the fully-qualified type of a (potentially) private field
	 * originating from either the same class, or a superclass. Must be
	 * accessible from its class, and Object is not allowed.
	 * 
	 * @param mainType
	 *            The underlying type declaration
	 * @param fieldName
	 *            The name of the field to search
	 * @return Its fully-qualified type name
	 */
	public static String getVariableType(TypeDeclaration mainType, String fieldName) {
		// Returns null for an unresolved type. The walk goes up the superclass chain and stops
		// before Object, so Object's fields are never considered.
		ITypeBinding typeBinding = mainType.resolveBinding();
		if (typeBinding == null)
			return null;
		final ITypeBinding mainTypeBinding = typeBinding;
		final IPackageBinding mainPkgBinding = typeBinding.getPackage();
		final String mainPkg = mainPkgBinding.getName();
		final ITypeBinding objectTypeBinding = mainType.getAST().resolveWellKnownType(Object.class.getName());
		while (typeBinding != null && typeBinding.equals(objectTypeBinding) == false) {

			final IPackageBinding pkgBinding = typeBinding.getPackage();
			final String pkg = pkgBinding.getName();

			// spin through the fields - we're looking for the
			// one with a matching name, and it must also have
			// appropriate modifiers
			for (IVariableBinding fieldBinding : typeBinding.getDeclaredFields()) {

				final String name = fieldBinding.getName();
				final int modifiers = fieldBinding.getModifiers();

				// if the name doesnt match, this one is not interesting
				if (fieldName.equals(name) == false)
					continue;

				// if the type is an underlying type or the field is public,
				// it automatically works, otherwise require package equality
				boolean visible = true;

				// Identity comparison: the starting type's own fields are always visible,
				// including private ones.
				if (typeBinding != mainTypeBinding) {

					visible = false;

					// A superclass in the same package exposes anything but private fields; a
					// superclass in another package exposes only protected or public fields.
					if (mainPkg.equals(pkg)) {
						visible = (Modifier.isPrivate(modifiers) == false);
					} else {
						visible = Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers);
					}
				}

				// The nearest field with the name decides; if it is not visible the search ends
				// with null. So a private "x" in a superclass hides an accessible "x" further up.
				if (visible == false)
					return null;

				// match the types
				final ITypeBinding varType = fieldBinding.getType();
				return varType == null ? null : varType.getQualifiedName();
			}
			
			typeBinding = typeBinding.getSuperclass();
		}
		
		return null;
	}
	
	/**
	 * Return whether the given field identifier is declared in the given type.
	 * @param fieldName The field identifier (supplied as a string)
	 * @param type The binding for the type
	 * @return Whether the field was declared in the given type
	 */
	public static boolean isFieldDeclared( final String fieldName, final ITypeBinding type )
	{
		assert fieldName != null;

		// Only fields declared by this type count, not inherited ones; a null type gives false.
		if( type == null )
			return false;
		
		// look for the declared field
		for( IVariableBinding var : type.getDeclaredFields())
		{			
			if( fieldName.equals( var.getName() ))
				return true;
		}
	
		return false;
	}
	
	/**
	 * Return whether the given interface is implemented by the
	 * given type.
	 * @param ifName The string name of the interface
	 * @param type The binding for the type
	 * @return Whether the interface is implemented by the given type     
	 */
	public static boolean isInterfaceImplemented( String ifName, ITypeBinding type ) {
		
		assert ifName != null;
		
		if( type == null )
			return false;
				
		// Superinterfaces are searched recursively, then the superclass chain, until getSuperclass
		// returns null.
		for( ITypeBinding tb : type.getInterfaces() ) {
			
			if( ifName.equals( tb.getQualifiedName() ))
				return true;
			
			if( isInterfaceImplemented(ifName,tb))
				return true;
		}
		
		return isInterfaceImplemented( ifName, type.getSuperclass() );		
	} 
	
	 public static IMethod findMethod( IType type, String name, List<String> controlMethParamTypes )
	 {
		 IMethod method = null;
		 
		 try
		 {
			 // searching through the type's methods, try to find the control method
			 for(IMethod meth: type.getMethods())
			 {
				 // Returns the first method with this name whose parameter types match. If none
				 // matches, or a JavaModelException is logged, it returns null.
				 if(!meth.getElementName().equals(name))
					 continue;
				 
				 if(doesMethodHaveParamTypes( type, meth, controlMethParamTypes ))
				 {
					 method = meth;
					 break;
				 }
			 }
		 }
		 catch(JavaModelException jme)
		 {
			 LoggingService.logException( "oracle.eclipse.tools.common", jme );
		 }
		 return method;
	 }
	 
	 public static IField findField( IType type, String name )
	 {
		 IField field = null;
		 
		 try
		 {
			 // Returns the first field with this name, or null if there is none or a
			 // JavaModelException was logged.
			 for(IField ifield: type.getFields())
			 {
				 if(!ifield.getElementName().equals(name))
					 continue;
				 
				 field = ifield;
				 break;
			 }
		 }
		 catch(JavaModelException jme)
		 {
			 LoggingService.logException( "oracle.eclipse.tools.common", jme );
		 }
		 
		 return field;
	 }
	 
	 /**
	  * Does the method have the given parameter types
	  * @param type the type declaring the method
	  * @param method the method to check
	  * @param ctrlMethParamTypes the expected parameter type names
	  * @return whether the parameter types match
	  */
	 private static boolean doesMethodHaveParamTypes( IType type, IMethod method, List<String> ctrlMethParamTypes )
	 {
		 String[] paramTypes = method.getParameterTypes();
		 // The parameter count must match exactly; types are then compared position by position.
		 if( paramTypes.length != ctrlMethParamTypes.size() )
			 return false;
		 
		 for(int i=0; i<paramTypes.length; i++)
		 {
			 // The signature is turned into source form, e.g. "QString;" becomes "String" and "I"
			 // becomes "int"; primitives are then compared as they are.
			 String typeName = Signature.toString(paramTypes[i]); // resolveType barfs on primitive types
			 
			 // set this to the control method's parameter type
			 String controlTypeName = ctrlMethParamTypes.get(i);
					 
			 // if the param type is not a primitive type (i.e., it's a java type)
			 // then resolve is
			 if( ! ClassUtil.isPrimitiveType(typeName))
			 {
				 // the typeName may be fully qualified or not - if its fully qualified, 
				 // previous code returns itself. Otherwise, resolve is so that a compare 
				 // test can be done with the control method's values
				 String resolvedTypeName = ClassUtil.resolveType(typeName,type);

				 // if the type can't be resolved, use just the type name
				 // (this happens e.g. for DoubleValue contorl methods with 
				 //  hidden double value creation methods, i.e., double value
				 //  methods that have moved to a superclass
				 // TODO: the better thing to do is to walk up the inherit tree
				 // and try again to resolve the type...we should give deference
				 // to the child class when evaluating
				 if( resolvedTypeName == null )
				 {
					 // When unresolved, the control name is cut to its simple name. For example,
					 // "java.lang.String" becomes "String" and is compared with the name as
					 // written.
					 int dot = controlTypeName.lastIndexOf('.');

					 if( dot > -1 )
						 controlTypeName = controlTypeName.substring(dot + 1);
				 }
				 else
				 {
					 // the resolved name is what we want, typeName is of no use to us
					 typeName = resolvedTypeName;
				 }	 
			 }

			 // if the types do not match, we dont have a match
			 if( !(typeName.equals(controlTypeName)))
				 return false;
		 }	 
		 
		 return true;
	 }
}
