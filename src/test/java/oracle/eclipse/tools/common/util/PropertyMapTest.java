/*
 * Checks that PropertyMap writes keys and values containing spaces, separators, comment marks and
 * line breaks to a file and reads them back unchanged. It also checks that hand-written
 * properties-style files parse, that a line without a separator is rejected, and that a missing
 * file reads as empty.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Property data written to a file and read back, with escaping and comments. */
@RunWith(PlatformTestRunner.class)
public class PropertyMapTest
{
    @Test
    public void entriesRoundTripWhateverTheirCharacters() throws Exception
    {
        File file = File.createTempFile("props", ".properties");
        PropertyMap map = new PropertyMap();
        map.put("plain", "value");
        map.put("a b:c\\d", " x:y");
        map.put("k=v", "1=2");
        map.put("#hash", "#v");
        map.put("line\nbreak\r", "two\nlines");
        map.write(file);

        PropertyMap read = new PropertyMap();
        read.put("kept", "yes");
        // read adds to the entries already present instead of clearing them, so kept survives. map
        // gets kept too, so that the two maps can be compared.
        read.read(file);
        map.put("kept", "yes");
        assertEquals(map, read);

        // The comment and blank lines are skipped, the escaped space and colon are unescaped, and
        // the surrounding spaces and CR are trimmed. Only the first equals sign separates key from
        // value, and a hash inside a key is kept.
        Files.write(file.toPath(), "# comment\n\n a\\ b = x\\:y \r\nc=d=e\nx#y = z".getBytes(StandardCharsets.ISO_8859_1));
        read = new PropertyMap();
        read.read(file);
        assertEquals("{a b=x:y, c=d=e, x#y=z}", read.toString());

        // A line holding a key but no separator makes read throw IOException.
        Files.write(file.toPath(), "name only\n".getBytes(StandardCharsets.ISO_8859_1));
        try
        {
            read.read(file);
            fail();
        }
        catch (IOException expected)
        {
        }
        // A missing file reads as nothing.
        file.delete();
        PropertyMap missing = new PropertyMap();
        missing.read(file);
        assertTrue(missing.isEmpty());
    }
}
