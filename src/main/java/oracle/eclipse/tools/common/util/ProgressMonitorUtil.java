/*
 * Null-tolerant wrappers around IProgressMonitor that forward each call only when the monitor is
 * non-null, so callers can pass null to mean no progress reporting. submon keeps that convention
 * through nested work by returning null for a null parent.
 */
package oracle.eclipse.tools.common.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ProgressMonitorUtil
{
    private ProgressMonitorUtil() {}
    
    public static void beginTask( final IProgressMonitor monitor,
                                  final String name,
                                  final int totalWork )
    {
        if( monitor != null )
        {
            monitor.beginTask( name, totalWork );
        }
    }

    public static void beginTask( final IProgressMonitor monitor,
                                  final int totalWork )
    {
        // Passes an empty task name so callers with nothing to label still start the task.
        beginTask( monitor, "", totalWork );
    }
    
    public static void worked( final IProgressMonitor monitor,
                               final int work )
    {
        if( monitor != null )
        {
            monitor.worked( work );
        }
    }
    
    public static void done( final IProgressMonitor monitor )
    {
        if( monitor != null )
        {
            monitor.done();
        }
    }
    
    public static IProgressMonitor submon( final IProgressMonitor parent,
                                           final int ticks ) 
    {
        // The child monitor maps its own work onto the given ticks of the parent's total.
        return parent == null ? 
                    null :
                    new SubProgressMonitor( parent, ticks );
    }
    
    public static void checkIfCanceled( final IProgressMonitor monitor )
        throws InterruptedException
    {
        // A null monitor never throws, so work without a monitor cannot be cancelled this way.
        if( monitor != null && monitor.isCanceled() )
        {
            throw new InterruptedException();
        }
    }

    public static void setCanceled( final IProgressMonitor monitor,
                                    final boolean cancel )
    {
        if( monitor != null )
        {
            monitor.setCanceled( cancel );
        }
    }
}
