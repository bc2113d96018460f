/*
 * Stand-in for the Java EE model (org.eclipse.jst.javaee.core): only the members the plug-in calls.
 */
package org.eclipse.jst.javaee.core;

/** One url-pattern of a mapping. */
public class UrlPatternType
{
    private final String value;

    public UrlPatternType( final String value )
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }
}
