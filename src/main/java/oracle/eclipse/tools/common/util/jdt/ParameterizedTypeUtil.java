/*
 * Parses generic types written as text, such as "java.util.Map<K,V>", into the raw type and its
 * parameter list, and resolves a type name to a JDT type binding. The string methods find the
 * first '<' and the last '>' and treat the span between them as the parameter list.
 * getParameterType then strips a wildcard bound from one parameter taken from that list.
 * getTypeBinding works apart from the string helpers: it asks a project-scoped AST parser for a
 * binding key and keeps the first type binding returned.
 */
package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import oracle.eclipse.tools.common.util.StringUtil;

import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

@SuppressWarnings("restriction")
public class ParameterizedTypeUtil
{
    /**
     * The spaces around each keyword are part of the match, so getParameterType does not treat
     * "?extends X" as a bounded wildcard.
     */
    public static final String EXTENDS_WILDCARD_KEYWORD = " extends "; //$NON-NLS-1$
    public static final String SUPER_WILDCARD_KEYWORD = " super "; //$NON-NLS-1$
    public static final String ALL_TYPES_WILDCARD = "?"; //$NON-NLS-1$
    
    public static boolean isParameterizedType( final String type )
    {
        if( StringUtil.isEmpty( type ) )
        {
            return false;
        }
        
        final int ltIndex = type.indexOf( '<' ); //$NON-NLS-1$
        final int gtIndex = type.lastIndexOf( '>' ); //$NON-NLS-1$
        
        // The order check rejects text with both brackets in reverse order; for example "a>b<" has
        // '<' at 3 and '>' at 1, so it is not parameterized.
        if( ltIndex != -1 && gtIndex != -1 && gtIndex >= ltIndex )
        {
            return true;
        }
        
        return false;
    }
    
    public static String getGenericType( final String type )
    {
        final int ltIndex = type.indexOf( '<' ); //$NON-NLS-1$
        final int gtIndex = type.lastIndexOf( '>' ); //$NON-NLS-1$
        
        if( ltIndex != -1 && gtIndex != -1 && gtIndex >= ltIndex )
        {
            String genType = type.substring( 0, ltIndex );

            // Text after the last '>' is kept, so "List<String>[]" gives "List[]".
            if( gtIndex < type.length() - 1 )
            {
                genType = genType + type.substring( gtIndex + 1 );
            }

            return genType;
        }
        
        return type;
    }
    
    public static List<String> getParameterTypesForGenericType( final String type )
    {
        final int ltIndex = type.indexOf( '<' ); //$NON-NLS-1$
        final int gtIndex = type.lastIndexOf( '>' ); //$NON-NLS-1$
        
        if( ltIndex != -1 && gtIndex != -1 && gtIndex >= ltIndex )
        {
            // Only the outermost bracket pair is removed, so nested arguments stay inside the
            // string that is passed on to be split.
            final String parametersStr = type.substring( ltIndex + 1, gtIndex );
            return extractParameterTypesFormString( parametersStr );
        }
        
        return null;
    }
    
    public static String getParameterTypesAsStringForGenericType( final String type )
    {
        final int ltIndex = type.indexOf( '<' ); //$NON-NLS-1$
        final int gtIndex = type.lastIndexOf( '>' ); //$NON-NLS-1$
        
        if( ltIndex != -1 && gtIndex != -1 && gtIndex >= ltIndex )
        {
            return type.substring( ltIndex + 1, gtIndex );
        }
        
        return null;
    }
    
    /*
     * From a parameter signature
     *  Eg. : ?, ? extends Object, java.util.Vector,string 
     */
    public static List<String> extractParameterTypesFormString( final String paramTypeInfo )
    {
        if( paramTypeInfo == null )
        {
            return null;
        }
        
        // Tokens are not trimmed, so "?, ? extends Object" yields "?" and " ? extends Object".
        // StringTokenizer skips empty tokens between adjacent commas.
        final StringTokenizer st = new StringTokenizer( paramTypeInfo, "," ); //$NON-NLS-1$
        final List<String> paramTypes = new ArrayList<String>();

        while( st.hasMoreTokens() )
        {
            paramTypes.add( st.nextToken() );
        }
        
        return paramTypes;
    }
    
    /*
     * Get the actual type declared in the parameter type signature 
     * 
     * Eg: If signature type is java.util.Vector<?>, the '?' is returned
     *     If signature type is java.util.Vector<? extends Object>, the 'Object' is returned
     *     If signature type is java.util.Vector<? super Object>, the 'Object' is returned 
     */
    public static String getParameterType( final String param )
    {
        // If the parameter has no '?', qmIndex is -1, so a bound keyword found anywhere in it
        // passes the check below.
        final int qmIndex = param.indexOf( ALL_TYPES_WILDCARD );
        String keyword = EXTENDS_WILDCARD_KEYWORD;
        int wcKeywordIndex = param.indexOf( keyword );
        
        if( wcKeywordIndex == -1 )
        {
            keyword = SUPER_WILDCARD_KEYWORD;
            wcKeywordIndex = param.indexOf( keyword );
        }
        
        // Trace for "? super Number": qmIndex is 0, and " extends " is not found, so " super " is
        // found at 1. The type then starts at 1+7=8, which gives "Number".
        if( wcKeywordIndex != -1 && wcKeywordIndex >= qmIndex )
        {
            final int expectedTypeIndex = wcKeywordIndex + keyword.length();
            
            // If nothing follows the keyword, the whole parameter is returned as given, without
            // trimming.
            if( expectedTypeIndex == param.length() )
            {
                return param;
            }
            
            return param.substring( expectedTypeIndex ).trim();
        }
        
        return param.trim();
    }
    
    public static ITypeBinding getTypeBinding( final String typeName, final IJavaProject javaProject )
    {
        // The key is built from typeName alone, so typeName needs to be a fully qualified name for
        // the lookup to resolve.
        final String[] keys = new String[]{BindingKey.createTypeBindingKey( typeName )};
        
        @SuppressWarnings("restriction")
        class BindingRequestor extends ASTRequestor
        {
            private ITypeBinding _result = null;
            
            public void acceptBinding( String bindingKey, IBinding binding )
            {
                // Only the first non-null type binding is kept, and later callbacks are ignored;
                // if no binding arrives, the method returns null.
                if( _result == null && binding != null && binding.getKind() == IBinding.TYPE )
                {
                    _result = (ITypeBinding) binding;
                }
            }
        }
        
        BindingRequestor requestor = new BindingRequestor();
        
        ASTParser parser = ASTParser.newParser( AST.JLS3 );
        parser.setResolveBindings( true );
        parser.setProject( javaProject );

        // No compilation units are passed, so the binding is resolved from the key against the
        // project set above, with no progress monitor.
        parser.createASTs( new ICompilationUnit[]{}, keys, requestor, null );
        
        return requestor._result;
    }
}
