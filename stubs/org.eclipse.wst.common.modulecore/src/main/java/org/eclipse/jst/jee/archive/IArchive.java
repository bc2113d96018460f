/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.jee.archive;

import org.eclipse.core.runtime.IPath;

/** An opened archive. */
public interface IArchive
{
    boolean containsArchiveResource( IPath path );
}
