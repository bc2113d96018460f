package oracle.eclipse.tools.common.util.ast;

import java.util.List;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * IBodyDeclarationInserter is a Strategy object for directing the type of insert
 * of MethodDeclaration into a CompilationUnit as calculated either by a parent node's
 * inserter or programmed explicitly.
 */
public interface IBodyDeclarationInserter
{
	/**
	 * Places the node into the rewritten list at a position chosen by the strategy. No edit group
	 * is attached.
	 */
	void insert( ListRewrite rewrite, ASTNode node );
	
	public static class ReferenceNodeInserter implements IBodyDeclarationInserter
	{
		public static enum RelativeLocation
		{
			BEFORE,
			AFTER
		}

		protected ReferenceNodeInserter()
		{
		}
		
		public ReferenceNodeInserter( ASTNode sibling, RelativeLocation location )
		{
			_astNodeSibling = sibling;
			_location = location;
		}

		protected ASTNode _astNodeSibling;
		protected RelativeLocation _location;

		public void insert( ListRewrite rewrite, ASTNode node )
		{
			// With no sibling, the node goes to the start or end of the list. With a null
			// location, nothing is inserted.
			if( _astNodeSibling == null )
			{
				// add to beginning or end of list, as indicated by intended location
				
				if( _location == RelativeLocation.BEFORE )
				{
					rewrite.insertFirst( node, null );
				}
				else if( _location == RelativeLocation.AFTER )
				{
					rewrite.insertLast( node, null );
				}
			}
			else
			{
				// add before or after the reference
				
				if( _location == RelativeLocation.BEFORE )
				{
					rewrite.insertBefore( node, _astNodeSibling, null );
				}
				else if( _location == RelativeLocation.AFTER )
				{
					rewrite.insertAfter( node, _astNodeSibling, null );
				}
			}
		}
	}

	/**
	 * ReferenceElementInserter is an Inserter whose Reference is made relative
	 * to a Java IElement.  This inserter class is useful when preserving the
	 * Java element hierarchy is more important than following the exact structure of
	 * the Java DOM.
	 */
	public class ReferenceElementInserter extends ReferenceNodeInserter
	{
		private IJavaElement _javaElementSibling;

		/**
		 * No sibling node is set here. It is resolved from the element each time insert runs.
		 */
		public ReferenceElementInserter( IJavaElement sibling, ReferenceNodeInserter.RelativeLocation location )
		{
			_javaElementSibling = sibling;			
			_location = location;
		}

		@Override
		public void insert( ListRewrite rewrite, ASTNode node )
		{
			//nab AST node corresponding to this Java element
			_astNodeSibling = ReaderUtil.getASTNodeForJavaElement( _javaElementSibling, rewrite );

			//is this ASTNode in this list?  if not, set to null
			if( _astNodeSibling != null )
			{
				// insertBefore and insertAfter need a member of this list, so a sibling found
				// elsewhere falls back to the start or end.
				if( ! rewrite.getRewrittenList().contains( _astNodeSibling ) )
				{
					_astNodeSibling = null;
				}						
			}
			
			//invoke super class's insert() method
			super.insert( rewrite, node );
		}
	}

	/**
	 * DefaultNodeInserter is an inserter that plots the best move 
	 * in order to roughly match the supplied inserted as far as the DOM is 
	 * concerned.
	 *
	 */
	public static class DefaultNodeInserter extends AbstractASTNodeInserter
	{
		public void insert( ListRewrite rewrite, ASTNode node )
		{
			List<ASTNode> list = rewrite.getRewrittenList();
			// The node goes after the last node of its own kind. For example, a new method follows
			// the last method; with none, it goes to the end.
			ASTNode refNode = findLastNode( list, node.getNodeType() );

			if( refNode != null )
			{
				rewrite.insertAfter( node, refNode, null );
			}
			else
			{
				rewrite.insertLast( node, null );
			}
		}
	}

	/**
	 * FieldInserter is an inserter that implements the following scheme:
	 * <p/>
	 * 1. If there is an existing FieldDeclaration in the current list of 
	 * BodyDeclaration, place this node after the last one.
	 * <p/>
	 * 2. Otherwise, place it at the beginning of the list. 
	 *
	 */
	public static class FieldInserter extends AbstractASTNodeInserter
	{
		public void insert( ListRewrite rewrite, ASTNode node )
		{
			List<ASTNode> list = rewrite.getRewrittenList();
			ASTNode lastField = findLastNode( list, ASTNode.FIELD_DECLARATION );

			if( lastField != null )
			{
				rewrite.insertAfter( node, lastField, null );
			}
			else
			{
				rewrite.insertFirst( node, null );
			}
		}
	}

	/**
	 * MethodInserter is an Inserter that implements the following scheme:
	 * <p/>
	 * 1. If there is an existing MethodDeclaration in the current list, place this node after
	 * the last one.
	 * <p/>
	 * 2. Otherwise, place it before the first nested type declaration, or at the end of the
	 * list if there is none.
	 *
	 */
	public static class MethodInserter extends AbstractASTNodeInserter
	{
		public void insert( ListRewrite rewrite, ASTNode node )
		{
			List<ASTNode> list = rewrite.getRewrittenList();
			ASTNode lastMethod = findLastNode( list, ASTNode.METHOD_DECLARATION );

			if( lastMethod != null )
			{
				rewrite.insertAfter( node, lastMethod, null );
			}
			else
			{
				// Only class and interface declarations count as nested types here; enum and
				// annotation declarations do not.
				ASTNode firstType = findFirstNode( list, ASTNode.TYPE_DECLARATION );

				if( firstType != null )
				{
					rewrite.insertBefore( node, firstType, null );
				}
				else
				{
					rewrite.insertLast( node, null );
				}
			}
		}
	}

	/**
	 * AbstractASTNodeInserter is a helper class for performing relative inserts of FieldDeclaration
	 * and MethodDeclaration nodes into the DOM.
	 *
	 */
	public static abstract class AbstractASTNodeInserter implements IBodyDeclarationInserter
	{
		/**
		 * The rewritten list includes pending inserts, so several inserts in a row chain after
		 * each other in call order.
		 */
		protected ASTNode findLastNode( List<ASTNode> list, int type )
		{
			ASTNode last = null;

			for( ASTNode node : list )
			{
				if( node.getNodeType() == type )
				{
					last = node;
				}
			}

			return last;
		}

		protected ASTNode findFirstNode( List<ASTNode> list, int type )
		{
			for( ASTNode node : list )
			{
				if( node.getNodeType() == type )
				{
					return node;
				}
			}

			return null;
		}
	}
}
