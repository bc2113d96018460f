package oracle.eclipse.tools.common.util;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Utilities for performing synchronization tasks with various Eclipse
 * interfaces.
 */
public final class EclipseThreadingUtil
{
    /**
     * Resource changes are awaited first, then jobs. Each wait runs on its own, so a resource
     * change that arrives during the job wait is not awaited again.
     */
    private EclipseThreadingUtil() {}
    
    /**
     * Waits for all background resource and job activity to cease.
     * 
     * @param timeout
     *            + the maximum amount of time that can pass without resource
     *            activity
     */
    public static void waitForActivityToCease( final int timeout )
    {
        waitForResourceChangesToCease( timeout );
        waitForJobsActivityToCease();
    }

    /**
     * Waits for all background resource change activity to cease.
     * 
     * @param timeout
     *            + the maximum amount of time that can pass without resource
     *            activity
     */
    public static final void waitForResourceChangesToCease( 
                                final int timeout )
    {
        if( timeout < 0 )
        {
            throw new IllegalArgumentException();
        }
        
        // The counter holds the quiet seconds still needed, and every POST_CHANGE event resets it
        // to timeout. With timeout 3, the method returns after three one-second sleeps in a row
        // with no event. With 0 it returns at once.
        final MutableReference<Integer> counter = new MutableReference<Integer>();
        counter.set( timeout );
        final IResourceChangeListener listener = 
            new IResourceChangeListener()
            {
                public void resourceChanged
                    ( final IResourceChangeEvent event )
                {
                    // This uses the same lock as the polling loop, so a reset cannot be lost
                    // between the read and the decrement.
                    synchronized( counter )
                    {
                        counter.set( timeout );
                    }
                }
            };

        IWorkspace ws = ResourcesPlugin.getWorkspace();
        ws.addResourceChangeListener
            ( listener, IResourceChangeEvent.POST_CHANGE );

        try
        {
            while( true )
            {
                synchronized( counter )
                {
                    if ( counter.get() == 0 )
                        break;
                }

                // An interrupted sleep skips the decrement, so it does not shorten the quiet
                // period.
                try
                {
                    Thread.sleep( 1000 );
                    synchronized( counter )
                    {
                        counter.set( counter.get() - 1 );
                    }
                }
                catch( final InterruptedException e )
                {
                    // Ignore
                }
            }
        }
        finally
        {
            // The listener is removed even when the wait exits by an exception. The workspace is
            // fetched again and checked for null first.
            ws = ResourcesPlugin.getWorkspace();
            if( ws != null )
                ws.removeResourceChangeListener( listener );
        }
    }

    /**
     * Waits for all background job activity to cease.
     */
    public static final void waitForJobsActivityToCease()
    {
        // This polls once per second and has no upper bound on the wait.
        while( !Job.getJobManager().isIdle() )
        {            

            try
            {
                Thread.sleep( 1000 );
            }
            catch( final InterruptedException e )
            {
                // Ignore
            }
        }
    }
}
