/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.project.facet;

import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class EARFacetUtils
{
    /** The facet jst.ear, declared in this bundle's plugin.xml. */
    public static final IProjectFacet EAR_FACET = ProjectFacetsManager.getProjectFacet( "jst.ear" );

    private EARFacetUtils()
    {
    }
}
