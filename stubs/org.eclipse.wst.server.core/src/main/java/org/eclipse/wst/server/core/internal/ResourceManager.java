/*
 * Stand-in for the WTP server framework (bundle org.eclipse.wst.server.core), which no registry
 * serves: only the members the plug-in calls.
 */
package org.eclipse.wst.server.core.internal;

/**
 * The server framework's resource manager: writes to the server metadata are made while holding
 * its instance's lock.
 */
public final class ResourceManager
{
    private static final ResourceManager INSTANCE = new ResourceManager();

    private ResourceManager()
    {
    }

    public static ResourceManager getInstance()
    {
        return INSTANCE;
    }
}
