/*
 * Checks that a resource lookup searches the starting class and then its superclasses, and
 * substitutes the given argument into the found value. Sub and Bare add no code of their own, so
 * they exercise the walk up the hierarchy.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Resource lookups that walk up the class hierarchy. */
@RunWith(PlatformTestRunner.class)
public class ResourceLoaderTest
{
    public static class Base extends AbstractResourceConsumer
    {
        String text(String key, Object arg)
        {
            return resource(key, arg);
        }
    }

    public static class Sub extends Base
    {
    }

    public static class Bare extends Sub
    {
    }

    @Test
    public void keysAreFoundInTheClassOrItsSuperclasses()
    {
        Bare bare = new Bare();
        // The value for shared is found below Base in the hierarchy, ahead of Base's own value.
        // baseOnly falls through to Base and gets 7 substituted.
        assertEquals("sub wins", bare.text("shared", null));
        assertEquals("base has 7 of them", bare.text("baseOnly", 7));
        assertEquals("base value", new Base().text("shared", null));
        // The static form takes the class to start from, which gives the same lookup without an
        // instance.
        assertEquals("base has x of them", ResourceLoader.Static.resource(Sub.class, "baseOnly", "x"));
        try
        {
            bare.text("missing", null);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // A key that no class in the hierarchy provides throws IllegalArgumentException naming
            // the key.
            assertEquals("Resource not found: missing", e.getMessage());
        }
    }
}
