/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.wst.server.core.internal.ResourceManager;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runtimes and servers where a workspace keeps them: runtimes in the instance preference
 * org.eclipse.wst.server.core, key "runtimes" (&lt;runtimes&gt;&lt;runtime id name runtime-type-id
 * timestamp/&gt;...), servers in servers.xml in the bundle's state location
 * (&lt;workspace&gt;/.metadata/.plugins/org.eclipse.wst.server.core):
 * &lt;servers&gt;&lt;server id name&gt;&lt;module id project&gt; (child modules nested) ...
 * Both are read on each call, so they show what the workspace holds now.
 */
public final class ServerCore
{
    private static final String PLUGIN_ID = "org.eclipse.wst.server.core";

    private ServerCore()
    {
    }

    /**
     * @return the runtime with the given id, or null if none
     */
    public static IRuntime findRuntime( final String id )
    {
        // A null id finds nothing here and gives null, unlike WTP's ServerCore.findRuntime, which
        // throws IllegalArgumentException for a null id.
        final String runtimes = InstanceScope.INSTANCE.getNode( PLUGIN_ID ).get( "runtimes", null );

        if( runtimes != null )
        {
            for( Element e : children( parse( new InputSource( new StringReader( runtimes ) ) ).getDocumentElement(), "runtime" ) )
            {
                if( e.getAttribute( "id" ).equals( id ) )
                {
                    return new Runtime( id, findRuntimeType( e.getAttribute( "runtime-type-id" ) ) );
                }
            }
        }

        return null;
    }

    /**
     * Not called by the plug-in: how a caller (the tests) obtains a server to hand to it.
     *
     * @return the server with the given id, or null if none
     */
    public static IServer findServer( final String id )
    {
        final File file = serversFile();

        if( file.isFile() )
        {
            for( Element e : children( parse( new InputSource( file.toURI().toString() ) ).getDocumentElement(), "server" ) )
            {
                if( e.getAttribute( "id" ).equals( id ) )
                {
                    return new Server( id, modules( e ) );
                }
            }
        }

        return null;
    }

    private static IRuntimeType findRuntimeType( final String id )
    {
        for( IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor( PLUGIN_ID, "runtimeTypes" ) )
        {
            if( id.equals( e.getAttribute( "id" ) ) )
            {
                return new RuntimeType( id, e.getAttribute( "name" ) );
            }
        }

        return null;
    }

    private static File serversFile()
    {
        return Platform.getStateLocation( FrameworkUtil.getBundle( ServerCore.class ) ).append( "servers.xml" ).toFile();
    }

    private static Document parse( final InputSource source )
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( source );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    private static List<Element> children( final Element parent, final String name )
    {
        final List<Element> result = new ArrayList<Element>();

        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if( n instanceof Element && n.getNodeName().equals( name ) )
            {
                result.add( (Element) n );
            }
        }

        return result;
    }

    private static IModule[] modules( final Element parent )
    {
        final List<IModule> result = new ArrayList<IModule>();

        for( Element e : children( parent, "module" ) )
        {
            result.add( new Module( e.getAttribute( "id" ), e.getAttribute( "project" ), modules( e ) ) );
        }

        return result.toArray( new IModule[ result.size() ] );
    }

    private static void write( final Element parent, final IModule[] modules )
    {
        for( IModule m : modules )
        {
            final Module module = (Module) m;
            final Element e = parent.getOwnerDocument().createElement( "module" );

            e.setAttribute( "id", module.id );
            e.setAttribute( "project", module.project );
            write( e, module.children );
            parent.appendChild( e );
        }
    }

    /**
     * Writes the server's top-level modules into servers.xml, holding the resource manager's lock.
     */
    private static void save( final String serverId, final IModule[] modules ) throws CoreException
    {
        synchronized( ResourceManager.getInstance() )
        {
            try
            {
                final File file = serversFile();
                final Document doc = parse( new InputSource( file.toURI().toString() ) );

                for( Element server : children( doc.getDocumentElement(), "server" ) )
                {
                    if( server.getAttribute( "id" ).equals( serverId ) )
                    {
                        for( Element e : children( server, "module" ) )
                        {
                            server.removeChild( e );
                        }

                        write( server, modules );
                    }
                }

                TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( file ) );
            }
            catch( Exception e )
            {
                throw new CoreException( new Status( Status.ERROR, PLUGIN_ID, e.getMessage(), e ) );
            }
        }
    }

    private static final class RuntimeType implements IRuntimeType
    {
        private final String id;
        private final String name;

        RuntimeType( final String id, final String name )
        {
            this.id = id;
            this.name = name;
        }

        public String getId()
        {
            return this.id;
        }

        public String getName()
        {
            return this.name;
        }
    }

    private static final class Runtime implements IRuntime
    {
        private final String id;
        private final IRuntimeType type;

        Runtime( final String id, final IRuntimeType type )
        {
            this.id = id;
            this.type = type;
        }

        public String getId()
        {
            return this.id;
        }

        public IRuntimeType getRuntimeType()
        {
            return this.type;
        }
    }

    private static final class Module implements IModule
    {
        private final String id;
        private final String project;
        private final IModule[] children;

        Module( final String id, final String project, final IModule[] children )
        {
            this.id = id;
            this.project = project;
            this.children = children;
        }

        public IProject getProject()
        {
            return this.project.length() == 0 ? null : ResourcesPlugin.getWorkspace().getRoot().getProject( this.project );
        }

        public boolean equals( final Object o )
        {
            return o instanceof Module && ( (Module) o ).id.equals( this.id );
        }

        public int hashCode()
        {
            return this.id.hashCode();
        }
    }

    private static final class Server implements IServer
    {
        private final String id;
        private IModule[] modules;

        Server( final String id, final IModule[] modules )
        {
            this.id = id;
            this.modules = modules;
        }

        public IModule[] getModules()
        {
            return this.modules.clone();
        }

        public IModule[] getChildModules( final IModule[] module, final IProgressMonitor monitor )
        {
            return ( (Module) module[ module.length - 1 ] ).children.clone();
        }

        public IServerWorkingCopy createWorkingCopy()
        {
            final List<IModule> copy = new ArrayList<IModule>( Arrays.asList( this.modules ) );

            return new IServerWorkingCopy()
            {
                public void modifyModules( final IModule[] add, final IModule[] remove, final IProgressMonitor monitor )
                {
                    if( add != null )
                    {
                        copy.addAll( Arrays.asList( add ) );
                    }

                    if( remove != null )
                    {
                        copy.removeAll( Arrays.asList( remove ) );
                    }
                }

                // The force flag and the monitor are ignored: this stub overwrites whatever
                // servers.xml holds for the server, while WTP's working copy throws a
                // CoreException on save when force is false and the server changed after the copy
                // was made.
                public void save( final boolean force, final IProgressMonitor monitor ) throws CoreException
                {
                    final IModule[] saved = copy.toArray( new IModule[ copy.size() ] );

                    ServerCore.save( Server.this.id, saved );
                    Server.this.modules = saved;
                }
            };
        }
    }
}
