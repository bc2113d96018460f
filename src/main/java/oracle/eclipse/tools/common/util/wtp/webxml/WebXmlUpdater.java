package oracle.eclipse.tools.common.util.wtp.webxml;

import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds and removes declarations in a web project's web.xml. Each call takes the web.xml model for
 * edit through {@link WebXmlUtils}, changes it, saves it and releases it.
 */
public class WebXmlUpdater
{
    /**
     * Order of the top-level elements this class writes, as web.xml fixes it. A new element goes
     * after the last element of its own or an earlier kind.
     */
    private static final List<String> ORDER = Arrays.asList( "context-param", "filter", "filter-mapping", "listener", "servlet", "servlet-mapping" );

    /** Elements that open a web.xml, before any of ORDER. */
    private static final List<String> HEAD = Arrays.asList( "icon", "display-name", "description", "distributable" );

    private final IProject project;
    private final IProgressMonitor monitor;

    public WebXmlUpdater( final IProject project, final IProgressMonitor monitor )
    {
        this.project = project;
        this.monitor = monitor;
    }

    /**
     * Declares a filter, unless a filter of that name is declared already.
     */
    public void addFilter( final String name, final String className ) throws ExecutionException
    {
        edit( new Edit()
        {
            public void apply( final IDOMModel model )
            {
                addFilter( model, name, className );
            }
        } );
    }

    /**
     * Maps the filter to a servlet name with the given dispatchers, declaring the filter first
     * when it is not declared yet. A mapping of that filter to that servlet already there is left
     * as it is.
     */
    public void addFilterMapping( final String name, final String className, final String servletName,
                                  final List<String> dispatchers ) throws ExecutionException
    {
        edit( new Edit()
        {
            public void apply( final IDOMModel model )
            {
                addFilter( model, name, className );

                final List<Node> mappings = WebXmlUtils.getNodes( model, "filter-mapping", "filter-name", name );
                mappings.retainAll( WebXmlUtils.getNodes( model, "filter-mapping", "servlet-name", servletName ) );

                if( ! mappings.isEmpty() )
                {
                    return;
                }

                final String[] children = new String[ 4 + 2 * ( dispatchers == null ? 0 : dispatchers.size() ) ];
                children[ 0 ] = "filter-name";
                children[ 1 ] = name;
                children[ 2 ] = "servlet-name";
                children[ 3 ] = servletName;
                for( int i = 0; dispatchers != null && i < dispatchers.size(); i++ )
                {
                    children[ 4 + 2 * i ] = "dispatcher";
                    children[ 5 + 2 * i ] = dispatchers.get( i );
                }
                insert( model, "filter-mapping", children );
            }
        } );
    }

    /**
     * Declares a listener class, unless it is declared already.
     */
    public void addListener( final String className ) throws ExecutionException
    {
        edit( new Edit()
        {
            public void apply( final IDOMModel model )
            {
                if( WebXmlUtils.getNodes( model, "listener", "listener-class", className ).isEmpty() )
                {
                    insert( model, "listener", "listener-class", className );
                }
            }
        } );
    }

    /**
     * Removes the filter of that name and its mappings.
     */
    public void removeFilter( final String name ) throws ExecutionException
    {
        edit( new Edit()
        {
            public void apply( final IDOMModel model )
            {
                WebXmlUtils.removeNodes( model, "filter-mapping", "filter-name", name );
                WebXmlUtils.removeNodes( model, "filter", "filter-name", name );
            }
        } );
    }

    /**
     * Removes the servlet of that name and its mappings.
     */
    public void removeServlet( final String name ) throws ExecutionException
    {
        edit( new Edit()
        {
            public void apply( final IDOMModel model )
            {
                WebXmlUtils.removeNodes( model, "servlet-mapping", "servlet-name", name );
                WebXmlUtils.removeNodes( model, "servlet", "servlet-name", name );
            }
        } );
    }

    /**
     * Removes the context parameters of that name; with a value given, only those holding that
     * value.
     */
    public void removeContextParam( final String name, final String value ) throws ExecutionException
    {
        edit( new Edit()
        {
            public void apply( final IDOMModel model )
            {
                final List<Node> params = WebXmlUtils.getNodes( model, "context-param", "param-name", name );

                if( value != null )
                {
                    params.retainAll( WebXmlUtils.getNodes( model, "context-param", "param-value", value ) );
                }

                WebXmlUtils.removeNodes( params );
            }
        } );
    }

    private interface Edit
    {
        void apply( IDOMModel model );
    }

    private void edit( final Edit edit ) throws ExecutionException
    {
        ProgressMonitorUtil.beginTask( this.monitor, 1 );
        IDOMModel model = null;

        try
        {
            model = WebXmlUtils.getWebXmlModelForEdit( this.project );
            model.aboutToChangeModel();

            try
            {
                edit.apply( model );
            }
            finally
            {
                model.changedModel();
            }

            WebXmlUtils.saveWebXmlModel( model );
            ProgressMonitorUtil.worked( this.monitor, 1 );
        }
        catch( final CoreException e )
        {
            throw new ExecutionException( e.getMessage(), e );
        }
        finally
        {
            if( model != null )
            {
                model.releaseFromEdit();
            }

            ProgressMonitorUtil.done( this.monitor );
        }
    }

    private static void addFilter( final IDOMModel model, final String name, final String className )
    {
        if( WebXmlUtils.getNodes( model, "filter", "filter-name", name ).isEmpty() )
        {
            insert( model, "filter", "filter-name", name, "filter-class", className );
        }
    }

    /**
     * Inserts a top-level element with the given children (name, text, name, text...), indented
     * like the elements around it.
     */
    private static void insert( final IDOMModel model, final String name, final String... children )
    {
        final Document doc = model.getDocument();
        final Element root = doc.getDocumentElement();
        final int rank = ORDER.indexOf( name );

        // The indentation of the root's children, and one step of it.
        String indent = "\n  ";
        Node after = null;
        Node before = null;

        for( Node n = root.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0 && n.getNextSibling() != null
                && n.getNextSibling().getNodeType() == Node.ELEMENT_NODE && after == null && before == null )
            {
                final String ws = n.getNodeValue();
                indent = ws.substring( ws.lastIndexOf( '\n' ) < 0 ? 0 : ws.lastIndexOf( '\n' ) );
            }

            if( n.getNodeType() == Node.ELEMENT_NODE )
            {
                final int r = ORDER.indexOf( n.getNodeName() );

                if( ( r >= 0 && r <= rank ) || HEAD.contains( n.getNodeName() ) )
                {
                    after = n;
                }
                else if( before == null && r > rank )
                {
                    before = n;
                }
            }
        }

        final String step = indent.startsWith( "\n" ) ? indent.substring( 1 ) : indent;
        final Element element = doc.createElement( name );

        for( int i = 0; i + 1 < children.length; i += 2 )
        {
            element.appendChild( doc.createTextNode( indent + step ) );
            final Element child = doc.createElement( children[ i ] );
            child.appendChild( doc.createTextNode( children[ i + 1 ] ) );
            element.appendChild( child );
        }

        element.appendChild( doc.createTextNode( indent ) );

        if( after != null )
        {
            final Node ref = after.getNextSibling();
            root.insertBefore( element, ref );
            root.insertBefore( doc.createTextNode( indent ), element );
        }
        else if( before != null )
        {
            root.insertBefore( element, before );
            root.insertBefore( doc.createTextNode( indent ), before );
        }
        else
        {
            final Node last = root.getLastChild();
            final Node ref = last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().trim().length() == 0 ? last : null;
            root.insertBefore( doc.createTextNode( indent ), ref );
            root.insertBefore( element, ref );
        }
    }
}
