/*
 * Checks that waitForActivityToCease returns only after a scheduled job that changes the workspace
 * has finished. It also checks that waitForResourceChangesToCease returns quickly for zero and
 * rejects a negative wait. The job sleeps and then creates and opens a project. Its result and the
 * project state are therefore set only if the wait covered the whole job.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Waiting until the workspace and the job manager are quiet. */
@RunWith(PlatformTestRunner.class)
public class EclipseThreadingUtilTest
{
    @Test
    public void returnsOnceResourceChangesAndJobsHaveCeased() throws Exception
    {
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("threading");
        Job job = new Job("busy")
        {
            protected IStatus run(IProgressMonitor monitor)
            {
                try
                {
                    // The delay keeps the job running when the wait starts, so a wait that
                    // returned at once would find no result yet.
                    Thread.sleep(300);
                    if (!project.exists())
                    {
                        project.create(null);
                    }
                    project.open(null);
                }
                catch (Exception e)
                {
                    return Status.error(e.getMessage(), e);
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        // After this call returns, the job has a result, the project is open and the job manager
        // is idle, as the assertions below check.
        EclipseThreadingUtil.waitForActivityToCease(1);
        assertNotNull(job.getResult());
        assertTrue(job.getResult().isOK());
        assertTrue(project.isOpen());
        assertTrue(Job.getJobManager().isIdle());
        // With no quiet time asked for, it returns without sleeping.
        long start = System.nanoTime();
        EclipseThreadingUtil.waitForResourceChangesToCease(0);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        try
        {
            // A negative quiet time is refused with IllegalArgumentException.
            EclipseThreadingUtil.waitForResourceChangesToCease(-1);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        project.delete(true, null);
    }
}
