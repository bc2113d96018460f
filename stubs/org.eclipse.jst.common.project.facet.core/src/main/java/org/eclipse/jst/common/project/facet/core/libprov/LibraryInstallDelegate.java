/*
 * Stand-in for org.eclipse.jst.common.project.facet.core (no registry serves it): only what the
 * plug-in's code calls. The library delegates change the project's own Java classpath.
 */
package org.eclipse.jst.common.project.facet.core.libprov;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IFacetedProjectWorkingCopy;

/**
 * Puts the facet's libraries on the Java classpath of the working copy's project.
 */
public class LibraryInstallDelegate
{
    private final IFacetedProjectWorkingCopy workingCopy;

    private final IPath[] libraries;

    LibraryInstallDelegate(final IFacetedProjectWorkingCopy workingCopy, final IPath[] libraries)
    {
        this.workingCopy = workingCopy;
        this.libraries = libraries;
    }

    /** Adds each library not yet on the classpath. */
    public void execute(final IProgressMonitor monitor) throws CoreException
    {
        final IJavaProject project = javaProject(workingCopy);
        final List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList(project.getRawClasspath()));
        for (final IPath library : libraries)
        {
            final IClasspathEntry entry = JavaCore.newLibraryEntry(library, null, null);
            if (!entries.contains(entry))
            {
                entries.add(entry);
            }
        }
        project.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), monitor);
    }

    /** The working copy's project, or the workspace project of the name it was given. */
    static IJavaProject javaProject(final IFacetedProjectWorkingCopy workingCopy)
    {
        final IProject project = workingCopy.getProject() != null ? workingCopy.getProject()
                : ResourcesPlugin.getWorkspace().getRoot().getProject(workingCopy.getProjectName());
        return JavaCore.create(project);
    }
}
