package oracle.eclipse.tools.common.util.ast;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.util.StringUtil;
import oracle.eclipse.tools.common.util.jdt.JavaUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CharOperation;

/**
 * ElementNamingHelper helps to generate unique names for elements.
 *
 */
public abstract class ElementNamingHelper
{
	IJavaProject _javaProject;
	
	/**
	 * The helper takes its naming options from the type's project and its existing names from the
	 * type's fields.
	 */
	public static ElementNamingHelper create( IType type )
	{
		assert type != null;
		
		return new ITypeElementNamingHelper( type );
	}
	
	private ElementNamingHelper( IJavaProject javaProject )
	{
		_javaProject = javaProject;
	}
	
	public String getFieldName( String baseName )
	{
		Set<String> excluded = new HashSet<String>();
		
		return getFieldName( baseName, excluded );
	}
	
	/**
	 * The caller's collection is modified: the type's existing field names are added to it, so it
	 * must be mutable. A base name that no number makes an identifier, such as "1st", throws
	 * IllegalArgumentException.
	 */
	public String getFieldName( String baseName, Collection<String> excluded )
	{	
		@SuppressWarnings("unchecked")
		Map<String,String> options = _javaProject.getOptions( true );
	
		String prefix = getFirstValue( options.get( JavaCore.CODEASSIST_FIELD_PREFIXES ) );
		String suffix = getFirstValue( options.get( JavaCore.CODEASSIST_FIELD_SUFFIXES ) );

		excluded.addAll( getExistingFieldNames() );	
		
		String name = null;
		int i = 0;
		
		// The first candidate has no number, then counting goes 1, 2, and so on. For example,
		// prefix "_", base "count", and an existing "_count" give "_count1".
		do
		{
			name = generateName( baseName, i++, prefix, suffix );
			// Whether a numbered name is an identifier does not depend on the number, so if the
			// first numbered name is none, none ever is, as for base "1st" or "a-b".
			if( i > 1 && !JavaUtil.isIdentifier( name ) )
			{
				throw new IllegalArgumentException( baseName );
			}
		}
		while( excluded.contains( name ) || !JavaUtil.isIdentifier( name ) );

		return name;
	}

	protected abstract Set<String> getExistingFieldNames();
	
	private String generateName( String base, int count, String prefix, String suffix )
	{
		StringBuilder sb = new StringBuilder();
		
		if( prefix != null )
		{
			sb.append( prefix );
		}
		
		sb.append( base );
		
		if( count > 0 )
		{
			sb.append( count );
		}		
		
		if( suffix != null )
		{
			sb.append( suffix );
		}
		
		return sb.toString();
	}
	
	private String getFirstValue( String stringValue )
	{
		String first = null;
		
		if( ! StringUtil.isEmpty( stringValue ) )
		{
			// Only the first entry of the comma-separated option is used, trimmed. For example,
			// "f, m" gives "f".
			char[][] prefixesArray = CharOperation.splitAndTrimOn( ',', stringValue.toCharArray() );			
			first = new String( prefixesArray[ 0 ] );
		}
		
		return first;
	}
	
	private static class ITypeElementNamingHelper extends ElementNamingHelper
	{
		private IType _type;
		
		private ITypeElementNamingHelper( IType type )
		{
			super( type.getJavaProject() );
			
			_type = type;
		}

		@Override
		protected Set<String> getExistingFieldNames() 
		{
			Set<String> existingFieldNames = new HashSet<String>();
			
			try 
			{
				for( IField field : _type.getFields() )
				{
					existingFieldNames.add( field.getElementName() );
				}
			}
			catch( JavaModelException jme )
			{
				// On failure, the names gathered so far are returned.
				LoggingService.logFatal( "oracle.eclipse.tools.common", jme );
			}
			
			return existingFieldNames;
		}		
	}
}
