package oracle.eclipse.tools.common.util.ast;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Holds one unit, its parsed AST and the rewrite used on it; every field is set only in the
 * constructor and has no setter.
 */
public class WriterContext {

	/**
	 * Maintains state across operations for a writer.
	 *
	 */

	private ICompilationUnit _iCompilationUnit;

	private boolean _commit;

	private ASTRewrite _astRewriter;
	
	private CompilationUnit _compilationUnit;

	public WriterContext( ICompilationUnit icu, ASTRewrite rewrite, CompilationUnit cu, boolean commit )
	{
		_iCompilationUnit = icu;
		_astRewriter = rewrite;
		_compilationUnit = cu;
		
		_commit = commit;
	}

    /**
     *  Return the ICompilationUnit corresponding to this context.
     */

    public ICompilationUnit getICompilationUnit()
    {
        return _iCompilationUnit;
    }

    /**
     *  Return the ASTRewrite context in which to perform AST write operations.
     */

    public ASTRewrite getASTRewrite()
    {
        return _astRewriter;
    }

    /**
     *  Return the CompilationUnit AST corresponding to this context.
     */

    public CompilationUnit getCompilationUnit()
    {
        return _compilationUnit;
    }

    /**
	 * Whether or not a writer should commit the changes to the document(s)
	 * @return <code>true</code> if commit should be performed, <code>false</code> otherwise
	 */
	public boolean shouldCommit()
	{
		// Fixed at construction, so every writer that shares this context makes the same commit
		// choice.
		return _commit;
	}

}
