package oracle.eclipse.tools.common.util.wtp.webxml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.WebApp;

/**
 * Reads a J2EE (2.4 and earlier) web.xml model.
 */
public class WebXmlUtilsForJ2EE
{
    /**
     * Returns the url-pattern of each servlet mapping, in document order.
     */
    public static List<String> getServletMappingPatterns( final WebApp webApp )
    {
        final List<String> patterns = new ArrayList<String>();

        for( final ServletMapping mapping : webApp.getServletMappings() )
        {
            patterns.add( mapping.getUrlPattern() );
        }

        return patterns;
    }
}
