package oracle.eclipse.tools.common.operations;

import java.util.List;

/**
 * 
 * Compound operation interface
 * 
 * <p>
 * Extend this interface when the operation needs to collect sub-operations
 * </p>
 * 
 */
public interface ICompoundOperation extends IOperation {

	/**
	 * Add an operation (always) to the compound operation, no matter selected
	 * or not.
	 * 
	 * @param operation
	 *            - the operation to add.
	 */
	void add(IOperation operation);

	/**
	 * Remove the specified operation
	 * 
	 * @param operation
	 *            - {@link IOperation} to remove. Can be contained in the list
	 *            or not.
	 */
	void remove(IOperation operation);

	/**
	 * Returns all operations, selected or not.
	 */
	List<IOperation> getOperationList();

	/**
	 * Returns only the operations whose isSelected is true.
	 */
	List<IOperation> getSelectedOperationList();

}
