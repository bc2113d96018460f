package oracle.eclipse.tools.common.util.ast;

import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Utility function for dealing with the Abstract Syntax Tree (AST).
 *
 */
public class JDTUtil
{
	/**
	 * Returns the first annotation whose resolved type name equals annotationType, for example
	 * "java.lang.Deprecated". The AST must be built with bindings, or resolving an annotation
	 * yields null, every annotation is passed over and null is returned.
	 */
	public static Annotation getAnnotation( String annotationType, BodyDeclaration declaration )
	{
		@SuppressWarnings("unchecked")
		List<IExtendedModifier> modifiers = declaration.modifiers();

		for( IExtendedModifier modifier : modifiers )
		{				
			if( modifier.isAnnotation() )
			{
				IAnnotationBinding annotation = (( Annotation ) modifier).resolveAnnotationBinding();
				
				// An annotation whose type is not found has no binding and is passed over.
				if( annotation == null )
				{
					continue;
				}

                // Annotations are matched by their fully qualified name, so a simple name like
                // "Deprecated" never matches.
                String qualifiedName = annotation.getAnnotationType().getQualifiedName();
                
				if( qualifiedName.equals( annotationType ) )
				{
					return (Annotation) modifier;
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup as getAnnotation, but returns the resolved binding instead of the syntax node.
	 */
	public static IAnnotationBinding getAnnotationBinding( String annotationType, BodyDeclaration declaration )
	{
		@SuppressWarnings("unchecked")
		List<IExtendedModifier> modifiers = declaration.modifiers();

		for( IExtendedModifier modifier : modifiers )
		{				
			if( modifier.isAnnotation() )
			{
				IAnnotationBinding annotation = (( Annotation ) modifier).resolveAnnotationBinding();
				
				// An annotation whose type is not found has no binding and is passed over.
				if( annotation == null )
				{
					continue;
				}

                String qualifiedName = annotation.getAnnotationType().getQualifiedName();
                
				if( qualifiedName.equals( annotationType ) )
				{
					return annotation;
				}
			}
		}

		return null;
	}

	
	/**
	 * Same lookup, for parameter and variable declarations instead of body declarations.
	 */
	public static Annotation getAnnotation( String annotationType, SingleVariableDeclaration declaration )
	{
		@SuppressWarnings("unchecked")
		List<IExtendedModifier> modifiers = declaration.modifiers();

		for( IExtendedModifier modifier : modifiers )
		{				
			if( modifier.isAnnotation() )
			{
				IAnnotationBinding annotation = (( Annotation ) modifier).resolveAnnotationBinding();
				
				// An annotation whose type is not found has no binding and is passed over.
				if( annotation == null )
				{
					continue;
				}

                String qualifiedName = annotation.getAnnotationType().getQualifiedName();
                
				if( qualifiedName.equals( annotationType ) )
				{
					return (Annotation) modifier;
				}
			}
		}

		return null;
	}

	public static IAnnotationBinding getAnnotationBinding( String annotationType, SingleVariableDeclaration declaration )
	{
		@SuppressWarnings("unchecked")
		List<IExtendedModifier> modifiers = declaration.modifiers();

		for( IExtendedModifier modifier : modifiers )
		{				
			if( modifier.isAnnotation() )
			{
				IAnnotationBinding annotation = (( Annotation ) modifier).resolveAnnotationBinding();
				
				// An annotation whose type is not found has no binding and is passed over.
				if( annotation == null )
				{
					continue;
				}

                String qualifiedName = annotation.getAnnotationType().getQualifiedName();
                
				if( qualifiedName.equals( annotationType ) )
				{
					return annotation;
				}
			}
		}

		return null;
	}

	/**
	 * expectedFlagValue is a single Modifier flag such as Modifier.PUBLIC. Annotations are
	 * skipped, and the first keyword with that flag is returned.
	 */
	public static Modifier getModifier( int expectedFlagValue, BodyDeclaration declaration )
	{
		@SuppressWarnings("unchecked")
		List<IExtendedModifier> modifiers = declaration.modifiers();

		for( IExtendedModifier modifier : modifiers )
		{				
			if( modifier.isModifier() )
			{
				Modifier.ModifierKeyword modifierKeyword = (( Modifier ) modifier).getKeyword();
				
				assert modifierKeyword != null : "ModifierKeyword was not resolved. Can this happen in normal operation?";

				if( expectedFlagValue == modifierKeyword.toFlagValue() )
				{
					return (Modifier) modifier;
				}
			}
		}

		return null;
	}	
	
    /**
     * Takes a qualified type signature in mangled form and resolves it into
     * a string.  Mangled strings are represented with dots, slashes and 
     * dollar signs instead of a more readable semantic notation.
     * 
     * @param type Type as received from IType.getXXX();
     * @param declaringType Type whose inferred context the supplied type is from
     * @return Fully resolved quazi-fully qualified type name, including primitive wrapper classes.
     * @throws JavaModelException 
     */
    public static String getFullyQualifiedTypeForMangledType( String type, IType declaringType ) throws JavaModelException
    {
        // Turns a signature into source form, for example "QString;" into "String", before
        // resolving it in the declaring type's context.
        type = Signature.toString( type );

        return getFullyQualifiedTypeForType( type, declaringType );
    }
    
    /**
     * Takes a type and resolves it into a quazi-fully qualified form.
     * 
     * If the supplied type an array type, or a primitive wrapper class, the
     * return value will reflect this appropriately.
     * 
     * @param type Type as received from IType.getXXX();
     * @param declaringType Type whose inferred context the supplied type is from
     * @return Fully resolved quazi-fully qualified type name, including primitive wrapper classes and array (i.e. String[] ).
     * @throws JavaModelException 
     */
    public static String getFullyQualifiedTypeForType( String type, IType declaringType ) throws JavaModelException
    {
        // Each result is a package and type-name pair. With assertions disabled, only the first of
        // several matches is used.
        String[][] resolvedTypes = declaringType.resolveType( type );
        
        // A primitive, array or unknown type does not resolve and is returned as written.
        if( resolvedTypes == null )
        {
            return type;
        }
        
        assert( resolvedTypes.length == 1 ) : "The type cannot be unambigiously resolved. Need to handle this case";
        
        String[] resolvedType = resolvedTypes[ 0 ];
        
        StringBuilder buffer = new StringBuilder();
        
        // Joins the parts with dots. For example, {"java.util", "Map.Entry"} gives
        // "java.util.Map.Entry".
        for( int i = 0; i < resolvedType.length - 1; i++ )
        {
            buffer.append( resolvedType[ i ] );
            buffer.append( '.' );
        }
        
        buffer.append( resolvedType[ resolvedType.length - 1 ] );
        
        return buffer.toString();
    }
    
    

}
