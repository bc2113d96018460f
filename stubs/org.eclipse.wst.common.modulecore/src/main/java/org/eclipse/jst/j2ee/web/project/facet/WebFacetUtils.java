/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.j2ee.web.project.facet;

import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class WebFacetUtils
{
    /** The facet jst.web, declared in this bundle's plugin.xml. */
    public static final IProjectFacet WEB_FACET = ProjectFacetsManager.getProjectFacet( "jst.web" );

    private WebFacetUtils()
    {
    }
}
