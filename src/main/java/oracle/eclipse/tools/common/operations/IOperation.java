/*
 * An undoable operation with a selected flag, whose setter returns an IOperation.
 */
package oracle.eclipse.tools.common.operations;

import org.eclipse.core.commands.operations.IUndoableOperation;

public interface IOperation extends IUndoableOperation
{
    IOperation setSelected( boolean selected );

    boolean isSelected();
}
