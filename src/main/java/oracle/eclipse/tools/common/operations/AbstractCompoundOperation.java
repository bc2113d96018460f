package oracle.eclipse.tools.common.operations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * <p>
 * Abstract base-class for compound operations
 * </p>
 * 
 */
public abstract class AbstractCompoundOperation extends AbstractBasicOperation implements ICompoundOperation {

	/**
	 * List structure holding the operations that should all be executed for
	 * this particular compound operation
	 */
	protected final List<IOperation> operationList = new ArrayList<IOperation>();

	public AbstractCompoundOperation(String label) {
		super(label);
	}
	/**
	 * Each operation goes through add, so a subclass override of add also applies here; later
	 * changes to the passed list do not affect this compound.
	 */
	public AbstractCompoundOperation(String label, List<IOperation> operationList) {
		this(label);
		// Add all operations
		for (IOperation operation : operationList) {
			this.add(operation);
		}
	}

	@Override
	public void add(IOperation operation) {
		this.operationList.add(operation);
	}

	@Override
	public void remove(IOperation operation) {
		// The operation is disposed even if it was not in the list.
		this.operationList.remove(operation);
		operation.dispose();
	}

	@Override
	public List<IOperation> getOperationList() {
		// Read-only view; changes must go through add and remove.
		return Collections.unmodifiableList(this.operationList);
	}

	@Override
	public List<IOperation> getSelectedOperationList() {
		// Selection is read at call time, so later changes to isSelected are not reflected in a
		// list returned earlier.
		return OperationUtil.filter(this.operationList, new Predicate<IOperation>() {
			@Override
			public boolean applies(IOperation operation) {
				return operation.isSelected();
			}
		});
	}

}
