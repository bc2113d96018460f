/*
 * Stand-in for org.eclipse.jst.common.project.facet.core (no registry serves it): only what the
 * plug-in's code calls. The library delegates change the project's own Java classpath.
 */
package org.eclipse.jst.common.project.facet.core.libprov;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectWorkingCopy;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * The libraries to take off the project's classpath with a facet.
 */
public class LibraryFacetUninstallConfig
{
    private final IProjectFacetVersion facetVersion;

    private final LibraryUninstallDelegate delegate;

    /**
     * @param libraries the library jars that the uninstall takes off the project's classpath
     */
    public LibraryFacetUninstallConfig(final IFacetedProjectWorkingCopy workingCopy,
            final IProjectFacetVersion facetVersion, final IPath... libraries)
    {
        this.facetVersion = facetVersion;
        this.delegate = new LibraryUninstallDelegate(workingCopy, libraries);
    }

    public IProjectFacetVersion getProjectFacetVersion()
    {
        return facetVersion;
    }

    public LibraryUninstallDelegate getLibraryUninstallDelegate()
    {
        return delegate;
    }
}
