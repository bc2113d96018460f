/*
 * Tests timers from TimerFactory and the Accumulator statistics fed from them. The first test
 * walks each timer through the one order of calls allowed: start, stop (repeatable), reset, then
 * start again. The second checks counts, weighted averages, extremes and the formatted text of the
 * full and basic accumulators.
 */
package oracle.eclipse.tools.common.util.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.NumberFormat;
import java.util.Locale;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Timers on both clocks and the statistics kept from them. */
@RunWith(PlatformTestRunner.class)
public class TimerFactoryTest
{
    @Test
    public void timersOfBothClocksFollowStartStopReset() throws Exception
    {
        // The default instance is the nano-time timer, and the int overload with 7 gives the
        // system-clock timer.
        Timer[] timers = { TimerFactory.getInstance(), TimerFactory.getSystemTimerInstance(), TimerFactory.getInstance(7) };
        assertTrue(timers[0] instanceof JavaNanoTimer);
        assertTrue(timers[2] instanceof JavaSystemTimer);
        for (Timer timer : timers)
        {
            // Stopping a timer that never started throws.
            assertThrows(IllegalStateException.class, timer::stop);
            timer.start();
            // Duration is only available once the timer has stopped.
            assertThrows(IllegalStateException.class, timer::getDuration);
            Thread.sleep(2);
            double first = timer.stop();
            assertTrue(first >= 0);
            // getDuration returns exactly the value the stop call returned.
            assertEquals(first, timer.getDuration(), 0);
            // Stop may be called again while stopped, and its value does not shrink.
            assertTrue(timer.stop() >= first);
            // A stopped timer cannot start again until it is reset.
            assertThrows(IllegalStateException.class, timer::start);
            timer.reset();
            // Reset clears the duration, so asking for it throws until another run.
            assertThrows(IllegalStateException.class, timer::getDuration);
            timer.start();
            assertTrue(timer.stop() >= 0);
        }
    }

    @Test
    public void accumulatorsKeepCountsAveragesAndExtremes()
    {
        Accumulator acc = new Accumulator("op");
        // With no operations the average is 0 rather than a division by zero.
        assertEquals(0, acc.avg(), 0);
        Timer timer = TimerFactory.getNanoTimerInstance();
        timer.start();
        acc.addOp(timer.stop());
        acc.addOp(3);
        acc.addOp(1);
        // Adds a weighted average of 2.5 over 4 operations: count becomes 1 + 1 + 1 + 4 = 7 and
        // the last value is 2.5.
        acc.addWeightedAvg(2.5, 4);
        assertEquals(7, acc.getOpCount());
        assertTrue(acc.getMin() <= acc.avg() && acc.avg() <= acc.getMax());
        // 3 stays the maximum of the values added, and the last value is the weighted average, not
        // a single operation.
        assertEquals(3, acc.getMax(), 0);
        assertEquals(2.5, acc.getLast(), 0);

        Accumulator exact = new Accumulator("exact", "three ops");
        exact.addOp(3);
        exact.addOp(1);
        exact.addOp(2);
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMinimumFractionDigits(1);
        // With 3, 1 and 2: total 6.0, avg 6 / 3 = 2.0, min 1.0, max 3.0, first 3.0, last 2.0, each
        // printed with one fraction digit through the given format.
        assertEquals("[ name( exact ), opCount( 3 ), total( 6.0 ), avg( 2.0 ), min( 1.0 ), max( 3.0 ), first( 3.0 ),"
            + " last( 2.0 ), description( three ops ) ]", exact.toString(format));

        BasicAccumulator basic = new BasicAccumulator();
        basic.setTotal(12);
        basic.setOpCount(4);
        basic.setUnits("ms");
        // The basic accumulator derives avg as 12 / 4 = 3.0, appends the units to total and avg,
        // and prints empty name and description.
        assertEquals("[ name(  ), opCount( 4 ), total( 12.0 ms ), avg( 3.0 ms ), description(  ) ]", basic.toString());
    }
}
