package oracle.eclipse.tools.common.util.wtp.webxml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jst.javaee.core.UrlPatternType;
import org.eclipse.jst.javaee.web.ServletMapping;
import org.eclipse.jst.javaee.web.WebApp;

/**
 * Reads a Java EE (2.5 and later) web.xml model.
 */
public class WebXmlUtilsForJavaEE
{
    /**
     * Returns every url-pattern of the servlet mappings, in document order; a mapping may hold
     * several patterns.
     */
    public static List<String> getServletMappingPatterns( final WebApp webApp )
    {
        final List<String> patterns = new ArrayList<String>();

        for( final ServletMapping mapping : webApp.getServletMappings() )
        {
            for( final UrlPatternType pattern : mapping.getUrlPatterns() )
            {
                patterns.add( pattern.getValue() );
            }
        }

        return patterns;
    }
}
