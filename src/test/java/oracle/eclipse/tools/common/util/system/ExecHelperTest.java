/*
 * Tests ExecHelper, RuntimeResponse and the services behind them by running short shell programs:
 * captured output with stderr split or merged, exit values, joining with a timeout, terminating a
 * running program, and launch failures. The last test drives StreamCaptureService directly on an
 * in-memory stream to show how a listener failure is recorded while reading continues. The
 * programs used (sh, sleep, true) must exist on the path.
 */
package oracle.eclipse.tools.common.util.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import oracle.eclipse.tools.common.test.PlatformTestRunner;
import oracle.eclipse.tools.common.util.stream.StreamCaptureService;
import oracle.eclipse.tools.common.util.stream.StreamListener;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An external program run with its output captured. */
@RunWith(PlatformTestRunner.class)
public class ExecHelperTest
{
    /**
     * Writes one line to each stream and exits with 3, so separated output and a nonzero exit can
     * both be checked.
     */
    private static final String[] OUT_ERR_EXIT3 = { "sh", "-c", "echo out; echo err >&2; exit 3" };

    @Test
    public void runsAProgramAndCapturesItsOutput() throws Exception
    {
        // The false argument keeps stderr apart from stdout, as the assertions below show.
        RuntimeResponse response = ExecHelper.async(OUT_ERR_EXIT3, null, "split", false);
        response.join(20000);
        assertTrue(response.isDone());
        // A nonzero exit value is not a failure: isFailed is false and no exceptions are recorded.
        assertEquals(3, response.getExitVal());
        assertEquals("out\n", response.getStdout());
        assertEquals("err\n", response.getStderr());
        assertFalse(response.isFailed());
        assertNull(response.getExceptions());

        // The three-argument form merges stderr into stdout.
        RuntimeResponse merged = ExecHelper.async(OUT_ERR_EXIT3, null, "merged");
        merged.join();
        assertTrue(merged.isRedirectErrorStream());
        // The order of the two lines in the merged stream is not fixed, so only their presence is
        // checked.
        assertTrue(merged.getStdout(), merged.getStdout().contains("out\n") && merged.getStdout().contains("err\n"));
        // With the streams merged, stderr is captured as an empty string.
        assertEquals("", merged.getStderr());
    }

    @Test
    public void terminateStopsTheProgramAndErrorsAreReported() throws Exception
    {
        RuntimeResponse response = ExecHelper.async(new String[] { "sleep", "60" }, null, "sleeper");
        // join with a timeout returns while the program is still sleeping.
        response.join(200);
        assertFalse(response.isDone());
        // After terminate the response is terminated, done, and has a nonzero exit value.
        response.terminate();
        response.join(20000);
        assertTrue(response.isTerminated());
        assertTrue(response.isDone());
        assertTrue(response.getExitVal() != 0);
        try
        {
            // A negative timeout is rejected with IllegalArgumentException.
            response.join(-1);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // A program that cannot be started makes async itself throw IOException rather than
            // return a failed response.
            ExecHelper.async(new String[] { "/no/such/program" }, null, "missing");
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void theProcessServiceSetsItsOutcome() throws Exception
    {
        // The service wraps an already started process that exits with 0.
        WaitForProcessService service = new WaitForProcessService(new ProcessBuilder("true").start());
        Thread thread = new Thread(service);
        thread.start();
        // Waits for the service thread to start before joining it.
        service.waitTillStarted(10);
        service.join(20000);
        assertTrue(service.isDone());
        assertEquals(0, service.getExitVal());
        assertTrue(service.getOutcome());
    }

    @Test
    public void aFailingListenerIsReportedOnceAndTheStreamStillDrains() throws Exception
    {
        final StringBuilder seen = new StringBuilder();
        StreamListener failing = new StreamListener()
        {
            public void write(char[] ch, int offset, int length) throws IOException
            {
                seen.append(ch, offset, length);
                throw new IOException("listener broke");
            }

            public void write(String data)
            {
            }

            public void cleanup()
            {
            }
        };
        // Three buffers' worth of data, so the stream is read in several chunks.
        byte[] data = new byte[3 * StreamCaptureService.DEFAULT_BUFFER_SIZE];
        java.util.Arrays.fill(data, (byte) 'x');
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        StreamCaptureService capture = new StreamCaptureService("s", in, failing);
        capture.run();
        // The listener gets only the first chunk; after it throws it is not called again.
        assertEquals(StreamCaptureService.DEFAULT_BUFFER_SIZE, seen.length());
        // The stream is still read to the end although no listener takes the data.
        assertEquals(0, in.available());
        // The listener's exception is recorded once, marks the service failed and makes its
        // outcome false.
        assertEquals(1, capture.getExceptionCount());
        assertTrue(capture.getException(0).getMessage().contains("listener broke"));
        assertTrue(capture.isFailed());
        assertFalse(capture.getOutcome());
        try
        {
            // The service runs only once; a second run throws IllegalStateException.
            capture.run();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
