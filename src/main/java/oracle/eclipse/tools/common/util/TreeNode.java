/*
 * Models a named node holding string-keyed attributes and an ordered list of child nodes, and
 * stores such trees as XML. The public read parses a Reader into a root element through
 * EclipseDomUtil, then the private read fills this node and builds each child recursively from
 * nested "node" elements. The public write emits an XML declaration and hands off to the private
 * write, which prints each level two spaces deeper than its parent. Callers reach attributes and
 * children through unmodifiable views that wrap the live collections.
 */
package oracle.eclipse.tools.common.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

public final class TreeNode 
{
	private static final String NL = System.getProperty( "line.separator" );
	
	private String name;
	private final Map<String,Object> attributes = new HashMap<String,Object>();
	/**
	 * The view wraps the live map, so later setAttribute calls show through it without a new
	 * wrapper.
	 */
	private final Map<String,Object> attributesReadOnly = Collections.unmodifiableMap( this.attributes );
	private final List<TreeNode> children = new ArrayList<TreeNode>();
	
	private final List<TreeNode> childrenReadOnly = Collections.unmodifiableList( this.children );
	
	public TreeNode()
	{
	}
	
	public TreeNode( final String name )
	{
		this.name = name;
	}
	
	public TreeNode( final String name,
					 final TreeNode parent )
	{
		this.name = name;
		// Registers this node as the parent's last child, so a null parent throws before the
		// constructor finishes.
		parent.addChildNode( this );
	}
	
	public String getName()
	{
		return this.name;
	}

	public void setName( final String name )
	{
		this.name = name;
	}

	public Map<String,Object> getAttributes()
	{
		return this.attributesReadOnly;
	}
	
	public Object getAttribute( final String name )
	{
		return this.attributes.get( name );
	}
	
	public void setAttribute( final String name,
							  final Object value )
	{
		this.attributes.put( name, value );
	}
	
	public List<TreeNode> getChildNodes()
	{
		return this.childrenReadOnly;
	}
	
	/**
	 * Returns a fresh list, so changing it does not touch this node's children.
	 */
	public List<TreeNode> getChildNodes( final String name )
	{
		final ArrayList<TreeNode> res = new ArrayList<TreeNode>();
		
		for( TreeNode node : this.children )
		{
			// Each child's own name is the receiver of equals, so every child must have a non-null
			// name here.
			if( node.getName().equals( name ) )
			{
				res.add( node );
			}
		}
		
		return res;
	}
	
	public TreeNode getChildNode( final String name )
	{
		for( TreeNode node : this.children )
		{
			if( node.getName().equals( name ) )
			{
				return node;
			}
		}
		
		return null;
	}
	
	public void addChildNode( final TreeNode node )
	{
		this.children.add( node );
	}
	
	public void removeChildNode( final TreeNode node )
	{
		// TreeNode does not override equals, so this removes only this exact instance, at its
		// first occurrence.
		this.children.remove( node );
	}
	
	public void read( final Reader r ) 
	
		throws IOException
		
	{
		try
		{
			read( EclipseDomUtil.root( r ) );
		}
		catch( final CoreException e )
		{
			// A CoreException from parsing is rethrown as XmlParseException.
			throw new XmlParseException( e );
		}
	}
	
	/**
	 * Existing attributes and children are kept; parsed ones are added, and a parsed attribute
	 * replaces one with the same key.
	 */
	private void read( final Element el )
	{
		// DOM getAttribute yields an empty string, not null, when the attribute is absent.
		this.name = el.getAttribute( "name" );

		for( Element x : EclipseDomUtil.elements( el, "attribute" ) )
		{
			final String name = x.getAttribute( "name" );
			final String value = x.getAttribute( "value" );
			// Values always come back as strings, so a non-string value written through toString
			// is read back as a String.
			this.attributes.put( name, value );
		}
		
		for( Element x : EclipseDomUtil.elements( el, "node" ) )
		{
			final TreeNode node = new TreeNode();
			node.read( x );
			this.children.add( node );
		}
	}
	
	public void write( final Writer w )
	
		throws IOException
		
	{
		w.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		w.write( TreeNode.NL );
		
		write( w, "" );
	}
	
	private void write( final Writer w,
						final String indent )
	
		throws IOException
		
	{
		w.write( indent );
		w.write( "<node name=\"" );
		w.write( escape( this.name ) );
		w.write( "\">" );
		w.write( TreeNode.NL );
		
		// Example: the root prints at "", its children at "  ", and grandchildren at "    ".
		final String subindent = indent + "  ";
		
		for( Map.Entry<String,Object> entry : this.attributes.entrySet() )
		{
			w.write( subindent );
			w.write( "<attribute name=\"" );
			w.write( escape( entry.getKey() ) );
			w.write( "\" value=\"" );
			w.write( escape( entry.getValue().toString() ) );
			w.write( "\"/>" );
			w.write( TreeNode.NL );
		}
		
		for( TreeNode child : this.children )
		{
			child.write( w, subindent );
		}
		
		w.write( indent );
		w.write( "</node>" );
		w.write( TreeNode.NL );
	}
	
	// escapes XML markup characters so attribute values cannot break the document
	public static String escape( final String text )
	{
		if( text == null )
		{
			// Null passes through unchanged.
			return null;
		}
		
		final StringBuilder sb = new StringBuilder();
		
		for( int i = 0; i < text.length(); i++ )
		{
			final char ch = text.charAt( i );
			
			switch( ch )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
				default: sb.append( ch );
			}
		}
		
		return sb.toString();
	}
}
