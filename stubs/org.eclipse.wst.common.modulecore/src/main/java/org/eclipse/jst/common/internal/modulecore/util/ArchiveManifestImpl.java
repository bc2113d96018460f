/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.common.internal.modulecore.util;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ArchiveManifestImpl implements ArchiveManifest
{
    private final Manifest manifest;

    public ArchiveManifestImpl( final Manifest manifest )
    {
        this.manifest = manifest;
    }

    public String[] getClassPathTokenized()
    {
        final String cp = this.manifest.getMainAttributes().getValue( Attributes.Name.CLASS_PATH );
        return cp == null || cp.trim().length() == 0 ? new String[ 0 ] : cp.trim().split( "\\s+" );
    }
}
