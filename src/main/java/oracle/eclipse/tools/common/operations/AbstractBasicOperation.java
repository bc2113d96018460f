package oracle.eclipse.tools.common.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * 
 * Base implementation of an {@link IOperation}
 * 
 *
 */
public abstract class AbstractBasicOperation extends AbstractOperation implements IOperation {
	
	
	/**
	 * Description - Selected or not
	 */
	private boolean selected;

	/**
	 * Constructor.
	 * 
	 * Additionally the label needed for display has to be specified.
	 * 
	 * @param label
	 *            - the label of the operation
	 */
	public AbstractBasicOperation(String label) {
		super(label);
	}

	/**
	 * Returns this so that selection can be chained onto construction.
	 */
	@Override
	public AbstractBasicOperation setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Operations are one-way: undo and redo are reported as unavailable, and calling them does
	 * nothing and returns null rather than a status.
	 */
	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public boolean canRedo() {
		return false;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return null;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return null;
	}

}
