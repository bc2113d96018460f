/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls.
 */
package org.eclipse.jst.common.internal.modulecore.util;

/** A jar manifest. */
public interface ArchiveManifest
{
    /** The Class-Path entries, split at white space; empty when there is none. */
    String[] getClassPathTokenized();
}
