/*
 * Removes queued sets of nodes from a project's web.xml in one edit of its DOM model. Callers
 * queue descriptions with addNodes before execute; each description names an element, a child
 * element and that child's value. Execute passes the descriptions in queue order to
 * WebXmlUtils.removeNodes and then saves once. With nothing queued, execute returns OK without
 * touching the file or the monitor. Once the model is obtained, it is marked changed and released
 * on every path, and a CoreException is returned as its status rather than thrown.
 */
package oracle.eclipse.tools.common.operations;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.wtp.webxml.WebXmlUtils;
import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;

public class RemoveNodeOperation extends AbstractBasicOperation
{
    /**
     * Immutable triple of element name, child element name and child value, which execute hands to
     * WebXmlUtils.removeNodes.
     */
    private static class NodeDescription
    {
        private final String _nodeName;
        private final String _childNodeName;
        private final String _childNodeValue;

        public NodeDescription( final String nodeName,
                                final String childNodeName,
                                final String childNodeValue )
        {
            _nodeName = nodeName;
            _childNodeName = childNodeName;
            _childNodeValue = childNodeValue;
        }

        public String getNodeName()
        {
            return _nodeName;
        }

        public String getChildNodeName()
        {
            return _childNodeName;
        }

        public String getChildNodeValue()
        {
            return _childNodeValue;
        }
    }

    public RemoveNodeOperation( final IProject project )
    {
        super( Strings.operationLabel );
        _project = project;
    }

    /**
     * Queues the removal of the web.xml nodes with the given name whose
     * child node matches the given name and value.
     */
    public void addNodes( final String nodeName,
                          final String childNodeName,
                          final String childNodeValue )
    {
        // The list is created on the first call, so it stays null until then, and execute treats
        // null as nothing to do.
        if( nodeDescriptionList == null )
        {
            nodeDescriptionList = new ArrayList< NodeDescription >();
        }

        nodeDescriptionList.add( new NodeDescription( nodeName, childNodeName, childNodeValue ));
    }

    public IStatus execute( final IProgressMonitor monitor,
                            final IAdaptable info ) throws ExecutionException
    {
        if( nodeDescriptionList == null )
        {
            return Status.OK_STATUS;
        }

        // Ten units are begun and all of them are reported together after the save, so progress
        // jumps straight from zero to done.
        ProgressMonitorUtil.beginTask( monitor, 10 );
        IDOMModel model = null;

        try
        {
            // If loading throws, model stays null, so the finally block skips changedModel and
            // releaseFromEdit.
            model = WebXmlUtils.getWebXmlModelForEdit( _project );
            // Paired with changedModel after the save (or the failure), so the edits are bracketed
            // as one change to the model.
            model.aboutToChangeModel();

            for( final NodeDescription desc : nodeDescriptionList )
            {
                WebXmlUtils.removeNodes(
                        model,
                        desc.getNodeName(),
                        desc.getChildNodeName(),
                        desc.getChildNodeValue()
                        );
            }

            WebXmlUtils.saveWebXmlModel( model );
            ProgressMonitorUtil.worked( monitor, 10 );
        }
        catch( final CoreException e )
        {
            // A CoreException from loading, editing or saving returns its ERROR status.
            return e.getStatus();
        }
        finally
        {
            // The change bracket is closed and the model released from edit on every path.
            if( model != null )
            {
                model.changedModel();
                model.releaseFromEdit();
            }

            ProgressMonitorUtil.done( monitor );
        }

        return Status.OK_STATUS;
    }

    private IProject _project;
    /**
     * Null until the first addNodes call; entries are kept after execute, so running it again
     * repeats the same removals.
     */
    private List< NodeDescription > nodeDescriptionList = null;

    private static final class Strings extends NLS
    {
        public static String operationLabel;

        static
        {
            initializeMessages( RemoveNodeOperation.class.getName(), Strings.class );
        }
    }
}
