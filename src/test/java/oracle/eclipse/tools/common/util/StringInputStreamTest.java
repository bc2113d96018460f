/*
 * Checks that StringInputStream yields the string's UTF-8 bytes, including two-, three- and
 * four-byte characters, and that each read returns an unsigned byte value.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A String read as a stream of bytes. */
@RunWith(PlatformTestRunner.class)
public class StringInputStreamTest
{
    @Test
    public void everyReadIsAByteAndTheTextReadsBack() throws Exception
    {
        String text = "a\u00e9\u20ac\ud83d\ude00";
        StringInputStream in = new StringInputStream(text);
        byte[] bytes = in.readAllBytes();
        assertEquals(text, new String(bytes, StandardCharsets.UTF_8));
        assertEquals(-1, in.read());
        in = new StringInputStream("\u20ac");
        for (int b = in.read(); b != -1; b = in.read())
        {
            // Each value lies in 0 to 255, so the euro sign's UTF-8 bytes, which are negative as
            // Java bytes, come back without sign extension.
            assertEquals(b, b & 0xff);
        }
    }
}
