/*
 * Stand-in for WTP module core (org.eclipse.wst.common.componentcore): the nature
 * org.eclipse.wst.common.modulecore.ModuleCoreNature that marks a module project.
 */
package org.eclipse.wst.common.componentcore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class ModuleCoreNature implements IProjectNature
{
    private IProject project;

    public void configure()
    {
    }

    public void deconfigure()
    {
    }

    public IProject getProject()
    {
        return this.project;
    }

    public void setProject( final IProject project )
    {
        this.project = project;
    }
}
