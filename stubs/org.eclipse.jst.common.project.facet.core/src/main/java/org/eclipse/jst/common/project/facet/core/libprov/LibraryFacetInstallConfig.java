/*
 * Stand-in for org.eclipse.jst.common.project.facet.core (no registry serves it): only what the
 * plug-in's code calls. The library delegates change the project's own Java classpath.
 */
package org.eclipse.jst.common.project.facet.core.libprov;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectWorkingCopy;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * The libraries to install with a facet into the project of a faceted project working copy.
 */
public class LibraryFacetInstallConfig
{
    private final IFacetedProjectWorkingCopy workingCopy;

    private final IProjectFacetVersion facetVersion;

    private final LibraryInstallDelegate delegate;

    /**
     * @param libraries the library jars that the install puts on the project's classpath
     */
    public LibraryFacetInstallConfig(final IFacetedProjectWorkingCopy workingCopy,
            final IProjectFacetVersion facetVersion, final IPath... libraries)
    {
        this.workingCopy = workingCopy;
        this.facetVersion = facetVersion;
        this.delegate = new LibraryInstallDelegate(workingCopy, libraries);
    }

    public IFacetedProjectWorkingCopy getFacetedProjectWorkingCopy()
    {
        return workingCopy;
    }

    public IProjectFacetVersion getProjectFacetVersion()
    {
        return facetVersion;
    }

    public LibraryInstallDelegate getLibraryInstallDelegate()
    {
        return delegate;
    }
}
