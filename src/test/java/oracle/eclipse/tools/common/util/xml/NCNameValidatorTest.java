/*
 * Checks isValidNCName on one name that uses each allowed kind of character, and on names that
 * fail by their first character, a colon, a space or being empty.
 */
package oracle.eclipse.tools.common.util.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** XML names without a colon. */
@RunWith(PlatformTestRunner.class)
public class NCNameValidatorTest
{
    @Test
    public void startAndFollowingCharactersFollowTheNCNameRules()
    {
        // A non-ASCII letter is accepted as a following character.
        assertTrue(NCNameValidator.isValidNCName("_a-b.c1\u00e9"));
        assertFalse(NCNameValidator.isValidNCName("1abc"));
        assertFalse(NCNameValidator.isValidNCName("-abc"));
        assertFalse(NCNameValidator.isValidNCName("a:b"));
        assertFalse(NCNameValidator.isValidNCName("a b"));
        assertFalse(NCNameValidator.isValidNCName(""));
    }
}
