package oracle.eclipse.tools.common.util.ast;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditProcessor;

/**
 * EditUtil is a adapter between manipulating ICompilationUnit and using ASTRewrite to write the changes back to the DOM.
 *
 */
public class EditUtil
{


	/**
	 * Guarded by synchronizing on the list itself. Notifications iterate over a copy, so a
	 * listener can be removed while notification is in progress.
	 */
	private static List<IEditListener> _listeners = new ArrayList<IEditListener>();
	
	public static void addGlobalEditListener( IEditListener listener )
	{
		assert listener != null;
		
		synchronized( _listeners )
		{
			// Duplicates are ignored, so each listener hears about each edit once.
			if( !_listeners.contains( listener ) )
			{			
				_listeners.add( listener );
			}
		}
	}
	
	public static void removeGlobalEditListener( IEditListener listener )
	{
		synchronized( _listeners )
		{
			_listeners.remove( listener );
		}
	}
	
	/**
	 * Use to provide an ASTRewrite for writing back modifications of an ICompilationUnit.
	 * <p>
	 * The recommended way to use EditUtil is to use startEdit() (and endEdit()) in a try finally block.
	 * </p>
	 * <code>
	 * <br/>try<br/>
	 * <br/>{<br/>
	 * <br/>	WriterContext ctx = EditUtil.<b>startEdit</b>( compilationUnit );<br/>
	 * <br/>	...ASTAPI stuff...<br/>
	 * <br/>}<br/>
	 * <br/>finally<br/>
	 * <br/>{<br/>
	 * <br/>	EditUtil.<b>endEdit</b>( context );<br/>
	 * <br/>}<br/>
	 * </code>
	 * 
	 * @param icu
	 * @return
	 * @throws CoreException
	 */
	public static WriterContext startEdit( ICompilationUnit icu )
		throws CoreException
	{
		assert icu != null : "Must provide an ICompilationUnit";
		
		// Listeners receive the unit as passed in, before any working copy is made.
		notifyListenersOfStartEdit( icu );
		
		boolean commit = false;
		// A unit that is not a working copy is swapped for a new one. The commit flag tells
		// endEdit to save the buffer and discard that copy.
		if( ! icu.isWorkingCopy() )
		{
			commit = true;
			icu = icu.getWorkingCopy( null );
		}
		
		CompilationUnit cu = ReaderUtil.parse( icu, true );
		ASTRewrite astRewrite = ASTRewrite.create( cu.getAST() );			
		return new WriterContext( icu, astRewrite, cu, commit );
	}
	
	/**
	 * Use to provide an ASTRewrite for writing back modifications of an ICompilationUnit.
	 * <p>
	 * The recommended way to use EditUtil is to use startEdit() (and endEdit()) in a try finally block.
	 * </p>
	 * <code>
	 * <br/>try<br/>
	 * <br/>{<br/>
	 * <br/>	WriterContext ctx = EditUtil.<b>startEdit</b>( compilationUnit, astNodeBelongingToAnASTRootedInCompilationUnit );<br/>
	 * <br/>	...ASTAPI stuff...<br/>
	 * <br/>}<br/>
	 * <br/>finally<br/>
	 * <br/>{<br/>
	 * <br/>	EditUtil.<b>endEdit</b>( context );<br/>
	 * <br/>}<br/>
	 * </code>
	 * 
	 * @param icu
	 * @return
	 * @throws CoreException
	 */
	public static WriterContext startEdit( ICompilationUnit icu, ASTNode node )
		throws CoreException
	{
		assert icu != null : "Must provide an ICompilationUnit";
		assert node != null : "Must provide an ASTNode";
		assert node.getAST() != null : "Must provide an ASTNode that already belongs to an AST";
		assert node.getRoot() instanceof CompilationUnit : "Must provide an ASTNode that belongs to an AST rooted in a CompilationUnit";
		
		notifyListenersOfStartEdit( icu );
		
		boolean commit = false;
		if( ! icu.isWorkingCopy() )
		{
			commit = true;
			icu = icu.getWorkingCopy( null );
		}
		
		// With assertions disabled, a node whose root is not a CompilationUnit gives a context
		// with a null CompilationUnit.
		ASTNode root = node.getRoot(); 
		CompilationUnit cu = ( root instanceof CompilationUnit ? ( CompilationUnit ) root : null );
		// The rewrite records changes against the caller's AST, so nodes from that AST can be
		// modified directly.
		ASTRewrite astRewrite = ASTRewrite.create( node.getAST() );			
		return new WriterContext( icu, astRewrite, cu, commit );
	}
	
	private static void notifyListenersOfStartEdit( ICompilationUnit icu )
	{
		List<IEditListener> listenersCopy = null;
		synchronized( _listeners )
		{
			listenersCopy = new ArrayList<IEditListener>( _listeners );
		}
		
		for( IEditListener listener : listenersCopy )
		{
			try
			{
				listener.editStarted( icu );
			}				
			catch( Throwable t )
			{
				removeGlobalEditListener( listener );
				LoggingService.logError( "oracle.eclipse.tools.common", "removing bad IEditListener: " + t.getLocalizedMessage() );
				LoggingService.logException( "oracle.eclipse.tools.common", t );
			}
		}
	}
	
	private static void notifyListenersOfEndEdit( ICompilationUnit icu )
	{
		List<IEditListener> listenersCopy = null;
		synchronized( _listeners )
		{
			listenersCopy = new ArrayList<IEditListener>( _listeners );
		}
		
		for( IEditListener listener : listenersCopy )
		{
			try
			{
				listener.editEnded( icu );
			}				
			catch( Throwable t )
			{
				removeGlobalEditListener( listener );
				LoggingService.logError( "oracle.eclipse.tools.common", "removing bad IEditListener: " + t.getLocalizedMessage() );
				LoggingService.logException( "oracle.eclipse.tools.common", t );
			}
		}		
	}
	
	
	/**
	 * Connects the file of a CompilationUnit to the text file buffer manager and returns its ITextFileBuffer.
	 * 
	 * <p>
	 * The caller is responsible for disconnecting the buffer when done with it.
	 * </p>
	 * 
	 * @param unit
	 * @return The connected ITextFileBuffer for the CompilationUnit.
	 * @throws CoreException
	 */
	public static ITextFileBuffer acquire( ICompilationUnit unit ) throws CoreException
	{
		IResource resource = unit.getResource();
		assert resource != null : "Expected a non-null resource for an ICompilationUnit";

		assert resource.getType() == IResource.FILE : "Expected an IFile resource for an ICompilationUnit";
		
		//connect ICU to FileBufferManager
		IPath path = resource.getFullPath();
		// Connections are counted, so each acquire needs exactly one matching disconnect.
		FileBuffers.getTextFileBufferManager().connect( path, LocationKind.IFILE, new NullProgressMonitor() );
		return FileBuffers.getTextFileBufferManager().getTextFileBuffer( path, LocationKind.IFILE );
	}
	
	

	/**
	 * Use to write back modifications placed in an ASTRewrite to an ICompilationUnit.
	 * 
	 * <p>
	 * The recommended way to use EditUtil is to use startEdit() (and endEdit()) in a try finally block.
	 * </p>
	 * <p>
	 * Changes are committed to the file only if the context was created from a unit that was not a working copy.
	 * </p>
	 * <p>
	 * WARNING: the recommended way to use this method is like so:
	 * </p>
	 * 
	 * <code>
	 * <br/>startEdit....
	 * <br/>try<br/>
	 * <br/>{<br/>
	 * <br/>	WriterContext ctx = EditUtil.startEdit( compilationUnit );<br/>
	 * <br/>	...ASTAPI stuff...<br/>
	 * <br/>}<br/>
	 * <br/>finally<br/>
	 * <br/>{<br/>
	 * <br/>	EditUtil.<b>endEdit</b>( context );<br/>
	 * <br/>}<br/>
	 * </code>
	 * 
	 * @param ctx
	 * @throws BadLocationException
	 * @throws JavaModelException
	 * @throws CoreException
	 */
	public static void endEdit( WriterContext ctx )
		throws BadLocationException, JavaModelException, CoreException
	{
		assert ctx != null : "Must provide a WriterContext";

		ITextFileBuffer buffer = null;
		IResource resource = ctx.getICompilationUnit().getResource();
		IPath path = resource.getFullPath();
		DocumentRewriteSession session = null;
		IDocument doc = null;
		ISchedulingRule rule = null;
		try
		{
			assert resource.getType() == IResource.FILE : "Expected an IFile resource for an ICompilationUnit";
			// This connect is balanced by the disconnect in the finally block.
			FileBuffers.getTextFileBufferManager().connect(	path, LocationKind.IFILE, new NullProgressMonitor() );
			buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer( path, LocationKind.IFILE );

			//prepare to apply edits to document
			rule = buffer.computeCommitRule();
			// Holding the commit rule keeps other jobs from changing the file while edits are
			// applied and committed. It is released in the finally block only if it was obtained.
			Job.getJobManager().beginRule( rule, new NullProgressMonitor() );
			
			doc = buffer.getDocument();
			// Edits are computed against the buffer's current document contents.
			TextEdit edits = ctx.getASTRewrite().rewriteAST( doc, null );

			if( doc instanceof IDocumentExtension4 )
			{
				// A session is started only if none is active, and only a session started here is
				// stopped.
				if(    ( ( IDocumentExtension4 ) doc ).getActiveRewriteSession() == null )
				{
					session=((IDocumentExtension4) doc).startRewriteSession(DocumentRewriteSessionType.UNRESTRICTED);
				}
			}
			
			// UPDATE_REGIONS keeps edit positions in step as text shifts. CREATE_UNDO records an
			// undo edit.
			final TextEditProcessor proc= new TextEditProcessor( doc, edits, TextEdit.UPDATE_REGIONS | TextEdit.CREATE_UNDO );
			proc.performEdits();	

			if( ctx.shouldCommit() )
			{
				// This saves without forcing an overwrite. The working copy that startEdit created is
				// discarded in the finally block, even when applying or committing fails.
				buffer.commit(null, false);
			}
		}
		finally
		{
			//complete edits
			if( session != null)
			{
				( ( IDocumentExtension4 ) doc ).stopRewriteSession( session );
			}

			FileBuffers.getTextFileBufferManager().disconnect( path, LocationKind.IFILE, new NullProgressMonitor() );

			if( rule != null )
			{
				Job.getJobManager().endRule( rule );
			}
			
			// Listeners are told the edit ended even when applying it failed, with the unit they were
			// told of at the start: the caller's unit, not the working copy startEdit made.
			notifyListenersOfEndEdit( ctx.shouldCommit() ? ctx.getICompilationUnit().getPrimary() : ctx.getICompilationUnit() );

			if( ctx.shouldCommit() )
			{
				ctx.getICompilationUnit().discardWorkingCopy();
			}
		}
	}
}
