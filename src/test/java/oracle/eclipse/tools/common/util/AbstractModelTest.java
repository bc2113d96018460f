/*
 * Checks that a model calls global listeners for every property change and per-property listeners
 * only for their own property, and that a read-only property is refused. The Model subclass keeps
 * one value behind every property except "id", which always reads as "fixed". Setting a property
 * passes the old and new value to notifyListeners, so the listeners receive both.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A model's property listeners, global and per property, and a read-only property. */
@RunWith(PlatformTestRunner.class)
public class AbstractModelTest
{
    /**
     * Every property other than "id" shares the single name field, so setting "other" after "name"
     * reports "a" as the old value.
     */
    static final class Model extends AbstractModel
    {
        private Object name;

        public Object getProperty(String property)
        {
            return "id".equals(property) ? "fixed" : name;
        }

        public void setProperty(String property, Object value)
        {
            if ("id".equals(property))
            {
                // The test below expects this message to read Property "id" is read-only.
                throw new IllegalArgumentException(createPropertyIsReadOnlyMessage(property));
            }
            Object old = name;
            name = value;
            notifyListeners(property, old, value);
        }
    }

    @Test
    public void listenersHearTheirPropertiesAndReadOnlyIsRefused()
    {
        final List<String> heard = new ArrayList<>();
        IModel.IListener global = (n, o, v) -> heard.add("global " + n + " " + o + "->" + v);
        IModel.IListener onName = (n, o, v) -> heard.add("name " + n + " " + o + "->" + v);
        Model model = new Model();
        model.addListener(global);
        model.addListener(onName, "name");
        model.setProperty("name", "a");
        model.setProperty("other", "b");
        // The global listener is heard before the per-property one for "name", and only the global
        // listener hears "other".
        assertEquals(List.of("global name null->a", "name name null->a", "global other a->b"), heard);

        heard.clear();
        model.removeListener(onName);
        // The same listener, now registered again for "name", is heard twice for that property.
        // The old value is b because setting "other" changed the shared field.
        model.addListener(global, "name");
        model.setProperty("name", "c");
        assertEquals(List.of("global name b->c", "global name b->c"), heard);

        try
        {
            model.setProperty("id", "x");
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Property \"id\" is read-only.", e.getMessage());
        }
        // The refused set leaves validation reporting OK.
        assertEquals(true, model.validate().isOK());
    }
}
