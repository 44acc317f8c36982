/*
 * Checks that CustomInit.initialize finds a menu by name without regard to case, replaces the
 * listeners it is given with Back and Left listeners that share one Home command, rewires the
 * widget named by a symbol to that command, and stores the background image in the global context.
 */
package evriria;

import static evriria.Host.child;
import static evriria.Host.widget;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import sage.SageTV;

class CustomInitTest
{
    private static Object[] children(Object widget) throws Exception
    {
        return (Object[])SageTV.api("GetWidgetChildren", new Object[]{widget});
    }

    private static String name(Object widget) throws Exception
    {
        return (String)SageTV.api("GetWidgetName", new Object[]{widget});
    }

    @Test
    void leftAndBackOfTheMenuGoHome() throws Exception
    {
        Object menu = widget("Menu", "Custom Menu");
        Object text = child(menu, "Text", "Title");
        child(menu, "Listener", "Old Left");
        child(menu, "Listener", "Old Back");
        Object link = widget("Item", "Back Button");
        child(link, "Menu", "Somewhere");
        child(link, "Action", "Go()");
        Object label = child(link, "Text", "Label");
        String symbol = (String)SageTV.api("GetWidgetSymbol", new Object[]{link});

        // The menu name is given in lower case, yet Custom Menu is found.
        CustomInit.initialize("custom menu", "bg.png", "Old Left", "Old Back", symbol);

        Object[] menuChildren = children(menu);
        // The two named listeners are gone; new Back and Left listeners follow the Title text, and
        // both hold the same SageCommand("Home") child.
        assertEquals(3, menuChildren.length);
        assertSame(text, menuChildren[0]);
        assertEquals("Back", name(menuChildren[1]));
        assertEquals("Left", name(menuChildren[2]));
        Object home = children(menuChildren[1])[0];
        assertEquals("SageCommand(\"Home\")", name(home));
        assertSame(home, children(menuChildren[2])[0]);
        // The Back Button, found by its symbol, loses its Menu and Action children and gets the
        // shared Home command after its Label.
        assertArrayEquals(new Object[]{label, home}, children(link));
        assertEquals("bg.png", SageTV.GLOBAL_CONTEXT.get("gBackgroundImage"));
    }

    @Test
    void anUnknownMenuIsLeftAlone() throws Exception
    {
        Object menu = widget("Menu", "Untouched Menu");
        Object listener = child(menu, "Listener", "Old Left");
        // An unmatched menu name changes nothing, even with null listener and symbol arguments.
        CustomInit.initialize("No Such Menu", "bg.png", "Old Left", null, null);
        assertArrayEquals(new Object[]{listener}, children(menu));
    }
}
