package oracle.eclipse.tools.common.util.ast;

import org.eclipse.jdt.core.ICompilationUnit;

/**
 * An IEditListener is an interface to be notified of local and global Edits.
 *
 */
public interface IEditListener
{
	/**
	 * EditUtil calls these around each edit. A listener that throws is unregistered.
	 */
	void editStarted( ICompilationUnit icu );
	void editEnded( ICompilationUnit icu );
}
