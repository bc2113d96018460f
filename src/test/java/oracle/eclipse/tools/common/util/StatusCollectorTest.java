/*
 * Checks that StatusCollector returns a lone status unchanged, merges in a MultiStatus's children,
 * and wraps several problems in a MultiStatus. That MultiStatus takes the worst severity and
 * either a default or a given message.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Problems collected into one status or a MultiStatus. */
@RunWith(PlatformTestRunner.class)
public class StatusCollectorTest
{
    @Test
    public void oneProblemStaysAsItIsAndSeveralBecomeAMultiStatus()
    {
        StatusCollector collector = new StatusCollector("p");
        collector.add(Status.OK_STATUS);
        // With only OK added, the collector returns that very instance.
        assertSame(Status.OK_STATUS, collector.getStatus());
        IStatus warning = new Status(IStatus.WARNING, "p", "careful");
        collector.add(warning);
        // The OK status no longer counts once a problem is added, so the warning alone is returned
        // as it is.
        assertSame(warning, collector.getStatus());

        MultiStatus nested = new MultiStatus("p", 0, "nested", null);
        nested.add(new Status(IStatus.ERROR, "p", "broken"));
        nested.add(new Status(IStatus.INFO, "p", "note"));
        // merge adds the nested status's children instead of the nested status itself. With the
        // warning, that makes three children: warning, error and info.
        collector.merge(nested);
        assertEquals(IStatus.ERROR, collector.getSeverity());
        IStatus all = collector.getStatus();
        assertTrue(all.isMultiStatus());
        assertEquals("Several problems were found.", all.getMessage());
        assertEquals(3, all.getChildren().length);
        assertEquals(IStatus.ERROR, all.getSeverity());
        StatusCollector given = new StatusCollector("p", "given");
        given.add(new Status(IStatus.ERROR, "p", "a"));
        given.add(new Status(IStatus.WARNING, "p", "b"));
        // A message given to the constructor replaces the default one when several problems are
        // wrapped.
        assertEquals("given", given.getStatus().getMessage());
    }
}
