/*
 * Stand-in for org.eclipse.jst.common.project.facet.core (no registry serves it): only what the
 * plug-in's code calls. The library delegates change the project's own Java classpath.
 */
package org.eclipse.jst.common.project.facet.core.libprov;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectWorkingCopy;

/**
 * Takes the facet's libraries off the Java classpath of the working copy's project.
 */
public class LibraryUninstallDelegate
{
    private final IFacetedProjectWorkingCopy workingCopy;

    private final IPath[] libraries;

    LibraryUninstallDelegate(final IFacetedProjectWorkingCopy workingCopy, final IPath[] libraries)
    {
        this.workingCopy = workingCopy;
        this.libraries = libraries;
    }

    /** Removes every library entry of the facet's libraries. */
    public void execute(final IProgressMonitor monitor) throws CoreException
    {
        final IJavaProject project = LibraryInstallDelegate.javaProject(workingCopy);
        final List<IPath> paths = Arrays.asList(libraries);
        final List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
        for (final IClasspathEntry entry : project.getRawClasspath())
        {
            if (entry.getEntryKind() != IClasspathEntry.CPE_LIBRARY || !paths.contains(entry.getPath()))
            {
                entries.add(entry);
            }
        }
        project.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), monitor);
    }
}
