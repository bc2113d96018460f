/*
 * Holds a project's faceted-project metadata in memory: the primary runtime, the secondary
 * runtimes, the fixed facets and the installed facets. load clears all of this state and fills it
 * again from the root elements of the metadata file. save writes the current state as XML text to
 * the same file and creates the settings folder when it is missing. Mutators change private
 * insertion-ordered sets, and the getters return unmodifiable views of those same sets, so the
 * views show later adds and removes. The nested value classes keep default identity equality, so
 * removal and duplicate checks work on instances, not on ids.
 */
package oracle.eclipse.tools.common.util.wtp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.eclipse.tools.common.util.EclipseDomUtil;
import oracle.eclipse.tools.common.util.TreeNode;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * <p>FacetedProjectMetadata is a Java representation of the WST faceted project metadata file
 * (.settings/org.eclipse.wst.common.project.facet.core.xml). The data can be inspected and modified
 * in memory and written back to the file in the Eclipse workspace.</p>
 *
 * <p>The file is written as follows:</p>
 *
 * <pre>
 *  &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 *  &lt;faceted-project&gt;
 *      &lt;runtime name="${runtime-name}"/&gt;
 *      &lt;secondary-runtime name="${runtime-name}"/&gt;
 *      &lt;fixed facet="${facet-id}"/&gt;
 *      &lt;installed facet="${facet-id}" version="${version-string}"/&gt;
 *  &lt;/faceted-project&gt;
 * </pre>
 */

public final class FacetedProjectMetadata
{
    /*
     * Constants
     */

    public static final String METADATA_FILE_PATH = ".settings/org.eclipse.wst.common.project.facet.core.xml";
    public static final String PREFS_FILE_PATH = ".settings/org.eclipse.jst.common.project.facet.core.prefs";

    /**
     * These names are used by load only; save writes literal element and attribute names, so
     * renaming one here also means changing the matching literal in save.
     */
    private static final String EL_FIXED = "fixed";
    private static final String EL_INSTALLED = "installed";
    private static final String EL_RUNTIME = "runtime";
    private static final String EL_SECONDARY_RUNTIME = "secondary-runtime";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_FACET = "facet";
    private static final String ATTR_VERSION = "version";

    /*
     * Nested types
     */

    public static final class Runtime
    {
        /**
         * Null until set; load fills it from the name attribute of a runtime or secondary-runtime
         * element.
         */
        private String name = null;

        public String getName()
        {
            return this.name;
        }

        public void setName( final String name )
        {
            this.name = name;
        }
    }

    public static final class FixedFacet
    {
        /**
         * Holds the facet attribute of a fixed element.
         */
        private String fid = null;

        public String getFacetId()
        {
            return this.fid;
        }

        public void setFacetId( final String fid )
        {
            this.fid = fid;
        }
    }

    /**
     * Pairs a facet id with its version string; save writes both as attributes of one installed
     * element.
     */
    public static final class InstalledFacet
    {
        private String fid = null;
        private String version = null;

        public String getFacetId()
        {
            return this.fid;
        }

        public void setFacetId( final String fid )
        {
            this.fid = fid;
        }

        public String getVersion()
        {
            return this.version;
        }

        public void setVersion( final String version )
        {
            this.version = version;
        }
    }

    /*
     * Instance state
     */

    private final Set< FixedFacet > fixed;
    /**
     * Unmodifiable view over fixed, created once in the constructor and returned by
     * getFixedFacets; it tracks changes to the backing set.
     */
    private final Set< FixedFacet > fixedReadOnly;
    private final Set< InstalledFacet > installed;
    private final Set< InstalledFacet > installedReadOnly;
    /**
     * Null means there is no runtime element, and save then leaves it out.
     */
    private Runtime primaryRuntime;
    private final Set< Runtime > secondaryRuntimes;
    private final Set< Runtime > secondaryRuntimesReadOnly;

    /*
     * Construction and loading routines
     */

    public FacetedProjectMetadata()
    {
        this.fixed = new LinkedHashSet<>();
        this.fixedReadOnly = Collections.unmodifiableSet( this.fixed );
        this.installed = new LinkedHashSet<>();
        this.installedReadOnly = Collections.unmodifiableSet( this.installed );
        this.primaryRuntime = null;
        this.secondaryRuntimes = new LinkedHashSet<>();
        this.secondaryRuntimesReadOnly = Collections.unmodifiableSet( this.secondaryRuntimes );
    }

    /**
     * Equivalent to the no-argument constructor followed by load, so an inaccessible project
     * yields empty metadata instead of an exception.
     */
    public FacetedProjectMetadata( final IProject project ) throws CoreException
    {
        this();
        load( project );
    }

    /*
     * Public API
     */

    public Set< FixedFacet > getFixedFacets()
    {
        return this.fixedReadOnly;
    }

    /**
     * FixedFacet has no equals or hashCode, so two instances with the same id are both kept and
     * both saved.
     */
    public void addFixedFacet( final FixedFacet fixedFacet )
    {
        this.fixed.add( fixedFacet );
    }

    /**
     * Removes only the same instance that was added; a new instance with the same id is not found.
     */
    public void removeFixedFacet( final FixedFacet fixedFacet )
    {
        this.fixed.remove( fixedFacet );
    }

    public Set< InstalledFacet > getInstalledFacets()
    {
        return this.installedReadOnly;
    }

    public void addInstalledFacet( final InstalledFacet installedFacet )
    {
        this.installed.add( installedFacet );
    }

    public void removeInstalledFacet( final InstalledFacet installedFacet )
    {
        this.installed.remove( installedFacet );
    }

    public Runtime getPrimaryRuntime()
    {
        return this.primaryRuntime;
    }

    /**
     * Accepts null to clear the runtime, which makes save skip the runtime element.
     */
    public void setPrimaryRuntime( final Runtime runtime )
    {
        this.primaryRuntime = runtime;
    }

    public Set< Runtime > getSecondaryRuntimes()
    {
        return this.secondaryRuntimesReadOnly;
    }

    public void addSecondaryRuntime( final Runtime runtime )
    {
        this.secondaryRuntimes.add( runtime );
    }

    public void removeSecondaryRuntime( final Runtime runtime )
    {
        this.secondaryRuntimes.remove( runtime );
    }

    public void load( final IProject project ) throws CoreException
    {
        // State is cleared before the accessibility checks, so an early return leaves the object
        // empty rather than holding data from an earlier load.
        this.fixed.clear();
        this.installed.clear();
        this.primaryRuntime = null;
        this.secondaryRuntimes.clear();

        if( ! project.isAccessible() ) return;

        final IFile mdfile = getMetadataFile( project );
        // Refreshing first makes outside changes to the file, including its creation or deletion,
        // visible before the accessibility check.
        mdfile.refreshLocal( IResource.DEPTH_ZERO, null );

        if( ! mdfile.isAccessible() ) return;

        // Children with any other name are ignored. If several runtime elements appear, each one
        // replaces the previous one, so the last one wins.
        for( final Element e : EclipseDomUtil.elements( EclipseDomUtil.root( mdfile ) ) )
        {
            final String name = e.getNodeName();

            if( name.equals( EL_FIXED ) )
            {
                final FixedFacet ffacet = new FixedFacet();
                ffacet.setFacetId( e.getAttribute( ATTR_FACET ) );
                this.fixed.add( ffacet );
            }
            else if( name.equals( EL_INSTALLED ) )
            {
                final InstalledFacet ifacet = new InstalledFacet();
                ifacet.setFacetId( e.getAttribute( ATTR_FACET ) );
                ifacet.setVersion( e.getAttribute( ATTR_VERSION ) );
                this.installed.add( ifacet );
            }
            else if( name.equals( EL_RUNTIME ) )
            {
                this.primaryRuntime = new Runtime();
                this.primaryRuntime.setName( e.getAttribute( ATTR_NAME ) );
            }
            else if( name.equals( EL_SECONDARY_RUNTIME ) )
            {
                final Runtime r = new Runtime();
                r.setName( e.getAttribute( ATTR_NAME ) );
                this.secondaryRuntimes.add( r );
            }
        }
    }

    public void save( final IProject project ) throws CoreException
    {
        // The output is built as a string first so the whole file is written in a single call.
        final IFile mdfile = getMetadataFile( project );
        final StringWriter w = new StringWriter();
        final PrintWriter out = new PrintWriter( w );
        // Lines end with the platform separator, for example CRLF on Windows.
        final String nl = System.getProperty( "line.separator" );

        out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
        out.print( nl );
        out.print( "<faceted-project>" );
        out.print( nl );

        // Elements are written in a fixed order: runtime, secondary runtimes, fixed facets, then
        // installed facets, each set in insertion order; load accepts them in any order.
        if( this.primaryRuntime != null )
        {
            out.print( "  <runtime name=\"" );
            out.print( TreeNode.escape( this.primaryRuntime.getName() ) );
            out.print( "\"/>" );
            out.print( nl );
        }

        for( final Runtime r : this.secondaryRuntimes )
        {
            out.print( "  <secondary-runtime name=\"" );
            out.print( TreeNode.escape( r.getName() ) );
            out.print( "\"/>" );
            out.print( nl );
        }

        for( final FixedFacet ffacet : this.fixed )
        {
            out.print( "  <fixed facet=\"" );
            out.print( TreeNode.escape( ffacet.getFacetId() ) );
            out.print( "\"/>" );
            out.print( nl );
        }

        for( final InstalledFacet ifacet : this.installed )
        {
            out.print( "  <installed facet=\"" );
            out.print( TreeNode.escape( ifacet.getFacetId() ) );
            out.print( "\" version=\"" );
            out.print( TreeNode.escape( ifacet.getVersion() ) );
            out.print( "\"/>" );
            out.print( nl );
        }

        out.print( "</faceted-project>" );
        out.print( nl );

        // Encoding as UTF-8 matches the encoding named in the XML declaration.
        final byte[] bytes = w.getBuffer().toString().getBytes( StandardCharsets.UTF_8 );
        final InputStream in = new ByteArrayInputStream( bytes );

        if( mdfile.exists() )
        {
            // Forces the write even if the workspace is out of sync with the file system, and
            // keeps no local history.
            mdfile.setContents( in, true, false, null );
        }
        else
        {
            // The metadata path has one folder level, so the parent is a folder directly under the
            // project and it is the only folder that may need creating.
            final IFolder parent = (IFolder) mdfile.getParent();

            if( ! parent.exists() )
            {
                // Without this step, creating the file inside a missing .settings folder would
                // fail.
                parent.create( true, true, null );
            }

            mdfile.create( in, true, null );
        }
    }

    /*
     * Static routines
     */

    public static final boolean isFacetedProject( final IProject project )
    {
        // A project counts as faceted only if the metadata file exists in the workspace; unlike
        // load, no refresh is done here.
        return getMetadataFile( project ).exists();
    }

    private static final IFile getMetadataFile( final IProject project )
    {
        // The path is resolved relative to the project root.
        return project.getFile( METADATA_FILE_PATH );
    }
}
