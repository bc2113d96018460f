package oracle.eclipse.tools.common.util.jdt;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import oracle.eclipse.tools.common.util.ResourceLoader;
import oracle.eclipse.tools.common.util.StringUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * This class is a collection of static methods, mostly for collecting
 * information about class definitions. Some of the methods require JDT resources
 * to be available.
 *
 */
@SuppressWarnings( "restriction" )
public final class ClassUtil
{
    private static ResourceLoader _resourceLoader = new ResourceLoader( ClassUtil.class );

    public static final String ERROR_TYPE = _resourceLoader.resource( "error" );

    // Major java primitives
    private static String[] PRIMITIVE_TYPES = new String[] { "int", //$NON-NLS-1$
        "double", "long", "short", "byte", "float", "boolean", "char", "void" };

    // Mapping from primitive to wrapper type
    private static String[] PRIMITIVE_WRAPPERS = new String[] { Integer.class.getName(), Double.class.getName(),
        Long.class.getName(), Short.class.getName(), Byte.class.getName(), Float.class.getName(),
        Boolean.class.getName(), Character.class.getName() };

    
    // Simple java types which are represented by a single value, include this
    // "primitive" set of objects
    private static String[] SIMPLE_TYPES = new String[] { Integer.class.getName(),
        Double.class.getName(), Long.class.getName(), Short.class.getName(), Byte.class.getName(),
        Float.class.getName(), Boolean.class.getName(), Character.class.getName(),
        BigDecimal.class.getName(), BigInteger.class.getName(),
        String.class.getName(), Date.class.getName(), java.sql.Date.class.getName() };

    private static final String[] AMBIGUOUS_TYPE_INTERFACES = new String[] {
        Collection.class.getName(), Iterator.class.getName(),
        Enumeration.class.getName() };

    public static final String SET_PREFIX = "set";
    public static final String GET_PREFIX = "get";
    public static final String IS_PREFIX = "is";

    public static final String BOOLEAN = "boolean";
    public static final String VOID = "void";

    /**
     * Captured once when the class initializes. Every "if ( !assertionsOff )" check here, and
     * every assert statement, runs only when assertions are enabled for this class. Without them,
     * null or malformed input goes on to whatever the later code does with it, often a
     * NullPointerException.
     */
    private static final boolean assertionsOff = !ClassUtil.class.desiredAssertionStatus();

    /**
     * Returns the simple class name given the fully qualified class name. The
     * simple name will have any parenthesized types recursed on.
     */
    public static String getClassName( String fullClassName )
    {
        if ( fullClassName == null )
            return null;

        int endBracket = fullClassName.lastIndexOf( '>' );
        // if there is a type parameter, parse it out separately and concatenate
        // together the two simple names
        if ( endBracket >= 0 )
        {
            int beginBracket = fullClassName.indexOf( '<' );

            if( !assertionsOff ) {
                if ( beginBracket < 0 )
                    throw new AssertionError( "no matching '<' for '>' in "+fullClassName ); //$NON-NLS-1$
    
                if ( beginBracket >= endBracket )
                    throw new AssertionError( "bad class syntax in "+fullClassName ); //$NON-NLS-1$
            }

            // Splits at the first '<' and the last '>', and recurses on the outer name and on each
            // type argument, keeping the separators as written. Anything after the last '>' is kept
            // verbatim. For example, "java.util.List<java.lang.String>[]" gives "List<String>[]".
            // With assertions disabled, a '>' without '<' makes substring throw
            // StringIndexOutOfBoundsException.
            String args = fullClassName.substring( beginBracket + 1, endBracket );
            StringBuilder simpleArgs = new StringBuilder();
            for ( int i = 0, start = 0, depth = 0; i <= args.length(); i++ )
            {
                char c = ( i < args.length() ) ? args.charAt( i ) : ',';
                depth += ( c == '<' ) ? 1 : ( c == '>' ) ? -1 : 0;
                if ( c == ',' && depth == 0 )
                {
                    String arg = args.substring( start, i );
                    String name = arg.stripLeading();
                    simpleArgs.append( arg, 0, arg.length() - name.length() ).append( getClassName( name ) )
                        .append( ( i < args.length() ) ? "," : "" ); //$NON-NLS-1$ //$NON-NLS-2$
                    start = i + 1;
                }
            }
            return ( getClassName( fullClassName.substring( 0, beginBracket ) ) + "<" + //$NON-NLS-1$
                simpleArgs + ">" + fullClassName.substring( endBracket + 1 ) ); //$NON-NLS-1$
        }
        int dotpos = fullClassName.lastIndexOf( '.' );
        return ( ( dotpos < 0 ) ? fullClassName : fullClassName.substring( dotpos + 1 ) );
    }

    public static String getClassName( Object obj )
    {
        // Uses Class.getName, so a nested class keeps its '$': "java.util.Map$Entry" gives
        // "Map$Entry". A null object throws NullPointerException.
        return getClassName( obj.getClass().getName() );
    }

    /**
     * Returns package path portion of fully qualified class name if it has one,
     * null if not.
     */
    public static String getPackageName( String fullClassName )
    {
        if ( fullClassName == null || fullClassName.indexOf( "." ) < 0 )
        {
            return null;
        }

        // Cuts at the last dot, so "java.util.Map.Entry" gives "java.util.Map". A name with no dot
        // gives null.
        return fullClassName.substring( 0, fullClassName.lastIndexOf( "." ) );
    }

    /**
     * Confirm whether the string contains a fully qualified class name: a
     * primitive type or a type that includes the package name. Dimension info,
     * enclosing type, type parameter info is ignored here.
     * 
     * @param className
     *            the type string or name
     */
    public static boolean isFullyQualified( String className )
    {
        // Primitive type is always qualified
        if ( isPrimitiveType( className ) )
            return true;
        // Package is a separate namespace so at least one dot will exist
        if ( className.indexOf( "." ) > -1 )
            return true;

        // A simple name like "String" is not qualified. A null name fails in isPrimitiveType.
        return false;
    }

    /**
     * Is the type complex, meaning it has properties or is a collection
     */
    public static boolean isComplexType( String type )
    {
        return !isSimpleType( type );
    }

    public static boolean isSimpleType( String type )
    {
        if ( !assertionsOff && type == null )
            throw new AssertionError();

        // "void" is in PRIMITIVE_TYPES, so it counts as simple and primitive.
        for ( int i = 0; i < PRIMITIVE_TYPES.length; i++ )
        {
            if ( PRIMITIVE_TYPES[i].equals( type ) )
                return true;
        }

        // Wrappers and other value types match only by fully qualified name, so "Integer" alone is
        // not simple.
        for ( int i = 0; i < SIMPLE_TYPES.length; i++ )
        {
            if ( SIMPLE_TYPES[i].equals( type ) )
                return true;
        }

        return false;
    }

    public static boolean isPrimitiveType( String type )
    {
        if ( !assertionsOff && type == null )
            throw new AssertionError();

        for ( int i = 0; i < PRIMITIVE_TYPES.length; i++ )
        {
            if ( PRIMITIVE_TYPES[i].equals( type ) )
                return true;
        }

        return false;
    }
    
    public static boolean isPrimitiveWrapper(String type) {
        if (!assertionsOff && type == null)
            throw new AssertionError();
        for (int i = 0; i < PRIMITIVE_WRAPPERS.length; i++) {
            if (PRIMITIVE_WRAPPERS[i].equals(type))
                return true;
        }
        return false;        
    }    
    
    public static String getPrimitiveWrapper(String type) {
        if (!assertionsOff && type == null)
            throw new AssertionError();
        for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
            // PRIMITIVE_TYPES and PRIMITIVE_WRAPPERS are index-aligned, so int maps to Integer,
            // double to Double, and so on. "void" is the ninth type and has no wrapper entry.
            // Skipping it keeps the index inside PRIMITIVE_WRAPPERS and makes "void" return null.
            if (PRIMITIVE_TYPES[i].equals(type) && !PRIMITIVE_TYPES[i].equals(VOID) )
                return PRIMITIVE_WRAPPERS[i];
        }
        return null;        
    }

    public static boolean isArrayType( String type )
    {
        // Only a trailing "[]" counts, so "List<String[]>" is not an array. A null type throws
        // NullPointerException.
        return type.endsWith( "[]" ); //$NON-NLS-1$
    }

    /**
     * Strip off any angle brackets and the parameterization
     */
    public static String stripTypeParameters( String typeName )
    {
        if ( !assertionsOff && typeName == null )
            throw new AssertionError( "Type name was null." ); //$NON-NLS-1$

        // Unbalanced braces leave the name untouched. Otherwise everything from the first '<' is
        // dropped, so "List<String>" gives "List".
        if ( ClassUtil.hasMatchingTypeParameterBraces( typeName ) )
        {
            int index = typeName.indexOf( '<' );
            if ( index > -1 )
            {
                typeName = typeName.substring( 0, index ).trim();
            }

        }

        if ( !assertionsOff && typeName == null )
            throw new AssertionError( "Returning null type." ); //$NON-NLS-1$

        return typeName;
    }

    /**
     * @param fullyQualifiedSubTypeName
     *            expected not to be parameterized
     * @param fullyQualifiedSuperTypeName
     *            expected not to be parameterized
     */
    public static boolean isAssignableFrom( String fullyQualifiedSubTypeName,
        String fullyQualifiedSuperTypeName, IProject project )
    {
        if( !assertionsOff) {
            if ( fullyQualifiedSubTypeName == null )
                throw new AssertionError( "Sub type name was null." ); //$NON-NLS-1$
    
            if ( fullyQualifiedSuperTypeName == null )
                throw new AssertionError( "Super type name was null." ); //$NON-NLS-1$
        }

        // Note that if there is a '>' then there must be also be a '<'
        if( !assertionsOff ) {
            if ( fullyQualifiedSubTypeName.indexOf( '<' ) != -1 )
                throw new AssertionError(
                    "Subtype should have type parameter info stripped before calling this method: "
                        + fullyQualifiedSubTypeName );
        }

        if( !assertionsOff ) { 
            if ( fullyQualifiedSuperTypeName.indexOf( '<' ) != -1 )
                throw new AssertionError(
                    "Supertype should have type parameter info stripped before calling this method: "
                        + fullyQualifiedSuperTypeName );
        }

        boolean assignableFrom = false;

        // A null project, or a type that cannot be found, yields false rather than an error.
        if ( project != null )
        {
            IType subType = ClassUtil.getType( fullyQualifiedSubTypeName, project );
            IType superType = ClassUtil.getType( fullyQualifiedSuperTypeName, project );
            if ( subType != null && superType != null )
            {
                try
                {
                    // A null progress monitor means no progress reporting or cancellation. A
                    // JavaModelException is logged and the result stays false.
                    ITypeHierarchy th = subType.newSupertypeHierarchy( null );
                    if ( !assertionsOff && th == null )
                        throw new AssertionError( "Type hierarchy was null." ); //$NON-NLS-1$

                    assignableFrom = th.contains( superType );
                }
                catch ( JavaModelException jme )
                {
                    LoggingService.logFatal( "oracle.eclipse.tools.common", jme ); //$NON-NLS-1$
                }
            }
        }
        return assignableFrom;
    }

    /**
     * Convert a fully qualified type name like A$B.C$D to A.B.C.D by replacing
     * every '$' with '.'.
     */
    public static String $toDot( String fqInnerClassTypeName )
    {
        // Every '$' is replaced, including one that is part of an identifier.
        // "java.util.Map$Entry" gives "java.util.Map.Entry".
        return fqInnerClassTypeName.replace( '$', '.' );
    }

    /**
     * Strips array dimensions from the type name, if any exist
     */
    public static String stripArrayDimensions( String typeName )
    {
        if ( !assertionsOff && typeName == null )
            throw new AssertionError( "Type name was null." ); //$NON-NLS-1$

        if ( ClassUtil.hasMatchingArrayBrackets( typeName ) )
        {
            // have to handle type parameters first
            typeName = stripTypeParameters( typeName );
            // Type parameters must go first, because a '[' inside them would otherwise be taken as
            // the cut point. For "List<String>[]" the result is "List", and the array suffix is
            // dropped along with the parameters.
            int index = typeName.indexOf( '[' );
            if ( index > -1 )
            {
                typeName = typeName.substring( 0, index ).trim();
            }
        }

        if ( !assertionsOff && typeName == null )
            throw new AssertionError( "Returning null type." ); //$NON-NLS-1$

        return typeName;
    }

    /**
     * Determines if the type has matching square brackets for array dimensions
     * 
     */
    public static boolean hasMatchingArrayBrackets( String type )
    {
        int firstBracket = type.indexOf( "[" );
        int nextBracket = type.indexOf( "]" );

        if ( firstBracket == -1 && nextBracket == -1 )
        {
            return true;
        }

        String tempType = type;

        // check that each '[' is matched immediately with a ']'
        while ( tempType.length() > 0 )
        {
            nextBracket = tempType.indexOf( "]" );

            // Every '[' must be immediately followed by ']', and nothing may follow the last pair.
            // "int[][]" passes. "int[3]", "int]" and "int[]x" fail. "List<String[]>" fails because
            // of the trailing '>', so stripArrayDimensions leaves it unchanged.
            if ( nextBracket >= firstBracket && firstBracket != -1 )
            {
                if ( nextBracket == firstBracket + 1 )
                {
                    // we are good
                    tempType = tempType.substring( nextBracket + 1 );
                    firstBracket = tempType.indexOf( "[" );
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        // if we get here then the check succeeded
        return true;
    }

    /**
     * Determines if the type has matching angle brackets for type parameters
     * 
     */
    public static boolean hasMatchingTypeParameterBraces( String type )
    {
        if ( !assertionsOff && type == null )
            throw new AssertionError( "Type was null." ); //$NON-NLS-1$

        char[] chars = type.toCharArray();
        int openCount = 0;
        int closeCount = 0;

        for ( int i = 0; i < chars.length; i++ )
        {

            if ( chars[i] == '<' )
            {
                openCount++;
            }

            if ( chars[i] == '>' )
            {
                closeCount++;
            }

            // A '>' before its '<' fails at once. For example, "A>B<" is rejected even though the
            // counts end equal. Nesting depth is not checked otherwise.
            if ( closeCount > openCount )
            {

                return false;
            }

        }

        // since unmatched closeCount fails here, unmatched
        // open count has to also be smaller
        if ( openCount == closeCount )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static String getAlternateGetterName( String rawPropertyName, String type )
    {
        // Only the primitive "boolean" qualifies, not "java.lang.Boolean". Any other type returns
        // null when assertions are off.
        if ( BOOLEAN.equals( type ) )
            return GET_PREFIX + encodePropertyName( rawPropertyName );
        else
        {
            if( !assertionsOff ) {
                throw new AssertionError( "Alternate getter names are only applicable for boolean properties." ); //$NON-NLS-1$
            }
        }

        return null;
    }

    public static String getGetterName( String rawPropertyName, String type )
    {
        // Only the primitive "boolean" gets the "is" prefix. ("active", "boolean") gives
        // "isActive", and ("active", "java.lang.Boolean") gives "getActive".
        if ( BOOLEAN.equals( type ) )
            return IS_PREFIX + encodePropertyName( rawPropertyName );

        return GET_PREFIX + encodePropertyName( rawPropertyName );
    }

    public static String getSetterName( String propName )
    {
        return SET_PREFIX + encodePropertyName( propName );
    }

    /**
     * Examples: "x" gives "X", "name" gives "Name", "a1" gives "A1", and "Name" gives "_Name".
     * "URL", "aB" and "_foo" are returned as given. A null name throws NullPointerException at
     * length().
     */
    public static String encodePropertyName( String rawName )
    {
        String encoded = rawName;
        if ( rawName.length() < 2 )
        {
            encoded = StringUtil.capitalizeFirstLetter( rawName );
        }
        else
        {
            char[] chars = rawName.toCharArray();
            if ( chars[0] == '_' )
            {
                encoded = rawName;
            }
            else if ( Character.isUpperCase( chars[0] ) &&
                    ( Character.isLowerCase( chars[1] ) || Character.isDigit( chars[1] ) ) )
            {
                encoded = '_' + rawName;
            }
            else if ( Character.isLowerCase( chars[0] ) && 
                ( Character.isLowerCase( chars[1] ) || Character.isDigit( chars[1] ) ) )
            {
                encoded = StringUtil.capitalizeFirstLetter( rawName );
            }
            else
            {
                encoded = rawName;
            }
        }

        return encoded;
    }

    /** Compute the property name given a method name */
    public static String getPropertyName( IMethodBinding getterOrSetterMethod )
    {
        return new MethodWrapper( getterOrSetterMethod ).getPropertyName();
    }

    /** Compute the property name given a method name */
    public static String getPropertyName( MethodDeclaration getterOrSetterMethod )
    {
        return new MethodWrapper( getterOrSetterMethod ).getPropertyName();
    }

    /** Compute the property name given a method name */
    public static String getPropertyName( IMethod getterOrSetterMethod )
    {
        return new MethodWrapper( getterOrSetterMethod ).getPropertyName();
    }

    /**
     * Decode the encoded property name into a true property name
     * corresponding to the identifier as specified in the source
     * file.
     */
    public static String decodePropertyName( String encName )
    {
        // Lowers the first letter only when an upper-case letter is followed by a lower-case
        // letter or digit. "Name" gives "name", while "URL", "aB" and "_Name" come back unchanged.
        // A one-character name is always lower-cased.
        String decoded = null;

        if ( encName.length() < 2 )
        {
            decoded = StringUtil.lowerCaseFirstLetter( encName );
        }
        else
        {
            char[] chars = encName.toCharArray();
            if ( chars[0] == '_' )
            {
                decoded = encName;
            }
            else if ( Character.isUpperCase( chars[0] ) && 
                ( Character.isLowerCase( chars[1] ) || Character.isDigit( chars[1] ) ) )
            {
                decoded = StringUtil.lowerCaseFirstLetter( encName );
            }
            else 
            {
                decoded = encName;
            }
        }

        return decoded;
    }

    /**
     * Determine whether the given method meets the JavaBeans definition of
     * either a getter or setter method.
     */
    public static boolean isGetterOrSetterMethod( IMethodBinding method )
    {
        return new MethodWrapper( method ).isGetterOrSetterMethod();
    }

    /**
     * Determine whether the given method meets the JavaBeans definition of
     * either a getter or setter method.
     */
    public static boolean isGetterOrSetterMethod( MethodDeclaration method )
    {
        return new MethodWrapper( method ).isGetterOrSetterMethod();
    }
    
    /**
     * Determine if the given method meets the basic JavaBeans definition of
     * a getter.
     */
    public static boolean isGetterMethod( IMethodBinding method )
    {
        return new MethodWrapper( method ).isGetterMethod();
    }

    /**
     * Determine if the given method meets the basic JavaBeans definition of
     * a getter.
     */
    public static boolean isGetterMethod( MethodDeclaration method )
    {
        return new MethodWrapper( method ).isGetterMethod();
    }

    /**
     * Determine if the given method meets the basic JavaBeans definition of
     * a getter.
     */
    public static boolean isGetterMethod( IMethod method )
    {
        return new MethodWrapper( method ).isGetterMethod();
    }

    /**
     * Determine if the given method meets the basic JavaBeans definition of
     * a setter.
     */
    public static boolean isSetterMethod( IMethodBinding method )
    {
        return new MethodWrapper( method ).isSetterMethod();
    }
    
    /**
     * Determine if the given method meets the basic JavaBeans definition of
     * a setter.
     */
    public static boolean isSetterMethod( MethodDeclaration method )
    {
        return new MethodWrapper( method ).isSetterMethod();
    }
    
    /**
     * Determine if the given method meets the basic JavaBeans definition of
     * a setter.
     */
    public static boolean isSetterMethod( IMethod method )
    {
        return new MethodWrapper( method ).isSetterMethod();
    }

    public static String resolveType( String typeName, ICompilationUnit icu )
        throws JavaModelException
    {
        if ( !assertionsOff ) {
            if ( typeName == null )
                throw new AssertionError( "Type name was null." ); //$NON-NLS-1$
    
            if ( icu == null )
                throw new AssertionError( "Compilation unit was null." ); //$NON-NLS-1$
        }

        // Only the first top-level type supplies the import context. A unit with no types yields
        // null.
        IType[] types = icu.getTypes();

        IType mainType = null;
        if ( types != null && types.length > 0 )
        {
            mainType = types[0];
        }

        if ( mainType != null )
        {
            return resolveType( typeName, mainType );
        }

        return null;
    }

    public static String resolveType( String typeName, IType type )
    {
        if ( !assertionsOff ) {
    
            if ( typeName == null )
                throw new AssertionError( "Type name was null." ); //$NON-NLS-1$
    
            if ( type == null )
                throw new AssertionError( "Type was null." ); //$NON-NLS-1$
        }

        // The type name ends at the earliest '[' or '<'. Everything from there on is re-appended
        // verbatim and its type arguments are not resolved. For example, "Map<String,Integer>[]"
        // resolves "Map" and returns "java.util.Map<String,Integer>[]".
        int bracketIndex = typeName.indexOf( '[' );
        int typeParamIndex = typeName.indexOf( '<' );
        int suffixIndex = -1;
        String typeSuffix = null;

        if ( bracketIndex > -1 && typeParamIndex > -1 )
        {
            suffixIndex = bracketIndex <= typeParamIndex ? bracketIndex : typeParamIndex;
        }
        else if ( bracketIndex > -1 )
        {
            suffixIndex = bracketIndex;
        }
        else if ( typeParamIndex > -1 )
        {
            suffixIndex = typeParamIndex;
        }

        if ( suffixIndex > -1 )
        {
            typeSuffix = typeName.substring( suffixIndex );
            typeName = typeName.substring( 0, suffixIndex ).trim();
        }

        try
        {
            String value = null;

            String[][] typeMatches = type.resolveType( typeName );

            // Only a single unambiguous match is accepted. Each match is {package, simple name},
            // and an empty package yields the simple name alone.
            if ( typeMatches != null && typeMatches.length == 1 )
            {
                value = typeMatches[0][0].length() == 0 ? typeMatches[0][1]
                    : typeMatches[0][0] + "." + typeMatches[0][1]; //$NON-NLS-1$
            }

            // Binary types fall back to a project-wide lookup of the stripped name exactly as
            // written. Any trailing text such as "$Inner" stays in that name.
            if ( value == null && type.isBinary() )
            {
                IProject project = type.getJavaProject().getProject();
                if ( !assertionsOff && project == null )
                    throw new AssertionError( "Project was null." ); //$NON-NLS-1$

                IType resolvedType = getType( typeName, project );

                if ( resolvedType != null )
                {
                    value = resolvedType.getFullyQualifiedName( '.' );
                }
            }

            if ( value != null && typeSuffix != null )
                value += typeSuffix;

            return value;
        }
        catch ( JavaModelException jme )
        {
            LoggingService.logException( "oracle.eclipse.tools.common", jme, //$NON-NLS-1$
                "Caught exception trying to resolve type: " + typeName ); //$NON-NLS-1$

            // After logging, this throws only when assertions are enabled. Otherwise the method
            // falls through and returns null.
            if ( !assertionsOff )
                throw new AssertionError(
                    "This should probably never happen, but it did for type: " + typeName ); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Same as {@link #getType(String, IProject)} except will not look up array
     * types or types with type parameters.
     */
    public static IType safeGetType( String typeName, IProject project )
    {
        if ( !assertionsOff && typeName == null )
            throw new AssertionError( "Type name was null." ); //$NON-NLS-1$

        IType type = null;

        // Any bracket in the name means null is returned without a lookup, so getType's array and
        // type-parameter assertions cannot fire from here.
        if ( typeName.indexOf( '[' ) == -1 && typeName.indexOf( ']' ) == -1
            && typeName.indexOf( '<' ) == -1 && typeName.indexOf( '>' ) == -1 )
        {
            type = getType( typeName, project );
        }

        return type;
    }

    /**
     * Given a fully qualified type, returns the JDT IType object
     */
    public static IType getType( String fullyQualifiedType, IProject project )
    {
        if ( !assertionsOff && fullyQualifiedType == null )
            throw new AssertionError( "Fully qualified type should not be null." ); //$NON-NLS-1$

        // fully qualified name should be valid
        if ( fullyQualifiedType.trim().length() == 0 || fullyQualifiedType.startsWith( "." ) //$NON-NLS-1$
            || fullyQualifiedType.endsWith( "." ) ) //$NON-NLS-1$
        {
            // Blank names and names starting or ending with '.' yield null before the project is
            // checked.
            return null;
        }

        int ltIndex = fullyQualifiedType.indexOf( '<' );
        int gtIndex = fullyQualifiedType.lastIndexOf( '>' );

        // A '>' after a '<' means type parameters are present. Any other shape is checked only for
        // a trailing "[]". Both checks fire only when assertions are enabled.
        if ( ltIndex == -1 || gtIndex == -1 || gtIndex <= ltIndex )
        {
            if( !assertionsOff ) {
                if ( isArrayType( fullyQualifiedType ) )
                    throw new AssertionError(
                        "Type should have array brackets stripped before calling: " + fullyQualifiedType ); //$NON-NLS-1$
            }
        }
        else
        {
            if ( !assertionsOff )
                throw new AssertionError(
                    "Type should have type parameter info stripped before calling this method: " + fullyQualifiedType ); //$NON-NLS-1$
        }

        if( !assertionsOff ) {
            if ( project == null )
                throw new AssertionError( "Project should not be null." ); //$NON-NLS-1$
        }

        // A closed or missing project yields null rather than an exception.
        if ( !project.isAccessible() )
        {
            LoggingService.logDebug( "oracle.eclipse.tools.common", //$NON-NLS-1$
                "The project provided is not accessible: " + project ); //$NON-NLS-1$
            return null;
        }

        IJavaProject javaProject = JavaCore.create( project );

        if ( javaProject != null && javaProject.exists() )
        {
            IType type = null;

            try
            {
                type = javaProject.findType( fullyQualifiedType );

                // Types found but not existing, or anonymous, are reported as not found.
                if ( type != null && ( !type.exists() || type.isAnonymous() ) )
                {
                    type = null;
                }
            }
            catch ( JavaModelException ce )
            {
                LoggingService.logFatal( "oracle.eclipse.tools.common", ce ); //$NON-NLS-1$
            }

            return type;
        }
        else
        {
            LoggingService.logDebug( "oracle.eclipse.tools.common", //$NON-NLS-1$
                "The project provided was not a Java project: " + project ); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Utility class for identifying various characteristics of a method (e.g.,
     * public, takes one parameter, method name begins with "set", etc.) This
     * class is applicable for DOM methods as well as JDT methods.
     * 
     */
    static class MethodWrapper
    {
        private String _methodName;
        private boolean _public;
        private int _argCount;
        private boolean _returnTypeIsVoid;
        private boolean _returnTypeIsPrimitiveBoolean;
        private boolean _constructor;

        public MethodWrapper( IMethod method )
        {
            _methodName = method.getElementName();

            try
            {
                // If getFlags throws, _public stays false, so the method counts as neither a
                // getter nor a setter. A failure after that point leaves the return-type fields
                // false.
                _public = Flags.isPublic( method.getFlags() )
                    || method.getDeclaringType().isInterface();

                String returnType = Signature.toString( method.getReturnType() );

                // returnType will be null for constructors since they have no
                // return type
                _constructor = ( returnType == null );

                _returnTypeIsVoid = VOID.equals( returnType );

                _returnTypeIsPrimitiveBoolean = BOOLEAN.equals( returnType );
            }                           
            catch ( JavaModelException jme )
            {
                LoggingService.logFatal( "oracle.eclipse.tools.common", jme ); //$NON-NLS-1$
            }
            
            // Kept outside the try so the argument count is set even when the flag or return-type
            // lookup fails.
            _argCount = method.getNumberOfParameters();
        }

        public MethodWrapper( IMethodBinding method )
        {
            _methodName = method.getName();
            _argCount = method.getParameterTypes().length;
            _public = Modifier.isPublic( method.getModifiers() )
                    || method.getDeclaringClass().isInterface();

            ITypeBinding returnType = method.getReturnType();

            _constructor = method.isConstructor();
            _returnTypeIsVoid = returnType.getName().equals( VOID );
            // isPrimitive separates the primitive boolean from any type whose simple name is
            // "boolean".
            _returnTypeIsPrimitiveBoolean = returnType.isPrimitive()
                    && returnType.getName().equals( BOOLEAN );
        }

        public MethodWrapper( MethodDeclaration method )
        {
            ASTNode parent = method.getParent();
            // The cast below needs a TypeDeclaration parent. A method in an enum or anonymous
            // class body fails with ClassCastException when assertions are off.
            assert parent instanceof TypeDeclaration : "Parent was not a type declaration."; //$NON-NLS-1$

            TypeDeclaration typeDecl = (TypeDeclaration) parent;

            _methodName = method.getName().getIdentifier();
            // Interface methods count as public even without the modifier.
            _public = Modifier.isPublic( method.getModifiers() ) || typeDecl.isInterface();

            _argCount = method.parameters().size();

            Type returnType = method.getReturnType2();

            // the return type will be null for constructors since they have no
            // return
            _constructor = ( returnType == null );
            _returnTypeIsVoid = ( returnType != null && returnType.isPrimitiveType() && ( (PrimitiveType) returnType ).getPrimitiveTypeCode() == PrimitiveType.VOID );
            _returnTypeIsPrimitiveBoolean = ( returnType != null && returnType.isPrimitiveType() && ( (PrimitiveType) returnType ).getPrimitiveTypeCode() == PrimitiveType.BOOLEAN );
        }

        public boolean isSetterMethod()
        {
            boolean isSetter = false;
            // The return type is not checked, so non-void one-argument methods also count. The
            // bare name "set" is rejected.
            isSetter = _methodName.length() > SET_PREFIX.length()
                    && _methodName.startsWith( SET_PREFIX ) && _public && _argCount == 1;
            return isSetter;
        }

        public boolean isGetterMethod()
        {
            boolean isGetter = false;

            // Constructors, void methods, non-public methods are not considered
            // getter methods
            // Only accept zero arg methods
            if ( !_constructor && !_returnTypeIsVoid && _public && _argCount == 0 )
            {
                // if it's a boolean getter it can either take the regular form
                // {is<theName>, get<theName>}
                // or the nonstandard form == get<theName>
                //
                if ( _returnTypeIsPrimitiveBoolean )
                {
                    // A primitive boolean getter may use "is" or "get". A non-boolean "isXxx"
                    // never qualifies, and a java.lang.Boolean return needs "get". In every case
                    // the name must be longer than its prefix.
                    if ( _methodName.startsWith( IS_PREFIX ) )
                    {
                        isGetter = _methodName.length() > IS_PREFIX.length();
                    }
                    else if ( _methodName.startsWith( GET_PREFIX ) )
                    {
                        isGetter = _methodName.length() > GET_PREFIX.length();
                    }
                }
                else if ( _methodName.startsWith( GET_PREFIX ) )
                {
                    isGetter = _methodName.length() > GET_PREFIX.length();
                }
            }

            return isGetter;
        }

        /**
         * Method is a candidate getter or setter method name. But there is one
         * exception to whether or not it should be a getter. Boolean getter
         * methods can either be "isXxxx()" or "getXxxxx()".
         */
        public boolean isGetterOrSetterMethod()
        {
            if ( isGetterMethod() || isSetterMethod() )
                return true;

            return false;
        }

        public String getPropertyName()
        {
            assert isGetterOrSetterMethod() : "Method name doesn't start with \""+GET_PREFIX+"\"/\""+IS_PREFIX+"\" or \""+SET_PREFIX+"\":" + _methodName
                + ".";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$

            // The "is" prefix is stripped only for primitive boolean methods that use it.
            // "isActive" gives "active".
            if ( _returnTypeIsPrimitiveBoolean && _methodName.startsWith( IS_PREFIX ) )
                return decodePropertyName( _methodName.substring( IS_PREFIX.length() ) );

            // Setters reach here too and are stripped by GET_PREFIX's length. This works only
            // because "get" and "set" are both three characters long. For example, "setFooBar"
            // gives "fooBar" and "getURL" gives "URL".
            return decodePropertyName( _methodName.substring( GET_PREFIX.length() ) );
        }
    }

    public static boolean isAmbiguousType( String type, IProject project )
    {
        boolean result = false;

        for ( String ambType : AMBIGUOUS_TYPE_INTERFACES )
        {
            // Each candidate is resolved against the project. With a null project only an exact
            // name match counts. Parameterized names trip isAssignableFrom's assertion.
            if ( type.equals( ambType ) || ClassUtil.isAssignableFrom( type, ambType, project ) )
            {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean hierarchyReallyChanged( ITypeHierarchy typeHierarchy )
    {
        boolean changed = false;

        // To determine if the hierarchy really changed, compare the super type
        // arrays from before and after a refresh.
        if ( typeHierarchy.exists() )
        {
            IType rootType = typeHierarchy.getType();

            IType[] currentSuperTypes = typeHierarchy.getAllSupertypes( rootType );

            try
            {
                // The old supertypes are captured before refresh because refresh updates this
                // hierarchy in place.
                typeHierarchy.refresh( null );

                // Arrays.equals compares element by element in order, so a reordering of
                // supertypes also counts as a change.
                IType[] newSuperTypes = typeHierarchy.getAllSupertypes( rootType );

                // if the type hierarchy changed, then existing the arrays will
                // not equal each other
                changed = !Arrays.equals( currentSuperTypes, newSuperTypes );
            }
            catch ( JavaModelException e )
            {
                // Unfortunately for now, assume that the type hierarchy really
                // did change.
                return true;
            }
        }
        else
        {
            // If the type hierarchy doesn't exist, then we assume that it
            // really changed
            changed = true;
        }

        return changed;
    }
    
}
