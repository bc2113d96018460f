/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.componentcore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualComponent;
import org.eclipse.wst.common.componentcore.internal.resources.VirtualReference;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

/**
 * The module of a web, EJB or utility project. Besides the references of its component settings,
 * it references the projects on its Java build path (deployed in /WEB-INF/lib of a web module),
 * unless the option GET_JAVA_REFS is false.
 */
public class J2EEModuleVirtualComponent extends VirtualComponent
{
    public static final String GET_JAVA_REFS = "GET_JAVA_REFS";
    public static final String GET_FUZZY_EAR_REFS = "GET_FUZZY_EAR_REFS";

    private final boolean web;

    public J2EEModuleVirtualComponent( final IProject project, final boolean web )
    {
        super( project );
        this.web = web;
    }

    @Override
    public IVirtualReference[] getReferences( final Map<String, Object> options )
    {
        final List<IVirtualReference> refs = hardReferences();
        if( ! Boolean.FALSE.equals( options.get( GET_JAVA_REFS ) ) && JavaCore.create( getProject() ).exists() )
        {
            try
            {
                for( final IClasspathEntry entry : JavaCore.create( getProject() ).getRawClasspath() )
                {
                    if( entry.getEntryKind() == IClasspathEntry.CPE_PROJECT )
                    {
                        final IProject target = getProject().getWorkspace().getRoot().getProject( entry.getPath().lastSegment() );
                        refs.add( new JavaReference( new VirtualComponent( target ),
                                                     new Path( this.web ? "/WEB-INF/lib" : "../" ) ) );
                    }
                }
            }
            catch( final JavaModelException e )
            {
                throw new IllegalStateException( e );
            }
        }
        return refs.toArray( new IVirtualReference[ refs.size() ] );
    }

    /** Writes the references of the component settings; those of the Java build path stay there. */
    @Override
    public void setReferences( final IVirtualReference[] references )
    {
        final List<IVirtualReference> refs = new ArrayList<IVirtualReference>();
        for( final IVirtualReference ref : references )
        {
            if( ! ( ref instanceof JavaReference ) )
            {
                refs.add( ref );
            }
        }
        super.setReferences( refs.toArray( new IVirtualReference[ refs.size() ] ) );
    }

    /** A reference that the Java build path makes. */
    private static final class JavaReference extends VirtualReference
    {
        JavaReference( final IVirtualComponent referenced, final IPath path )
        {
            super( referenced, path, null );
        }
    }
}
