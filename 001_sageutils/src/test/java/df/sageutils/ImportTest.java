/*
 * Builds small widget trees with the host's AddWidget, SetWidgetName and AddWidgetChild calls,
 * hands them to Import.init as existing and imported widgets, and checks how Import finds, links,
 * edits, deletes, names and prints them. Paths that start with /STV reach existing widgets, and
 * paths that start with /Import or /STVi reach imported ones. Each test that calls init ends with
 * Import.finished.
 */
package df.sageutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import sage.SageTV;

class ImportTest
{
    /**
     * Makes a root widget with no parent; the type string goes straight to AddWidget.
     */
    private static Object widget(String type, String name) throws Exception
    {
        Object widget = SageTV.api("AddWidget", new Object[]{type});
        SageTV.api("SetWidgetName", new Object[]{widget, name});
        return widget;
    }

    /**
     * Creates the widget and attaches it under the parent; the asserts on child positions rely on
     * children keeping the order of these calls.
     */
    private static Object child(Object parent, String type, String name) throws Exception
    {
        Object child = widget(type, name);
        SageTV.api("AddWidgetChild", new Object[]{parent, child});
        return child;
    }

    /**
     * Snapshot of every widget the host holds, used to check which widgets a link or a delete
     * removed.
     */
    private static List<Object> all() throws Exception
    {
        return Arrays.asList((Object[])SageTV.api("GetAllWidgets", null));
    }

    @Test
    void linkPutsTheExistingWidgetInTheSlotOfEveryPlaceholder() throws Exception
    {
        Object main = widget("Menu", "Main");
        Object target = child(main, "Panel", "Target");
        Object imported = widget("Menu", "Imported");
        Object first = child(imported, "Panel", "First");
        Object second = child(imported, "Panel", "Second");
        Object slotA = child(first, "Item", "slot");
        Object after = child(first, "Item", "after");
        Object slotB = child(second, "Item", "slot");
        // The first array holds the existing widgets and the second the imported ones; both must
        // be registered before link can find the slot names and resolve the /STV path.
        Import.init(new Object[]{main, target}, new Object[]{imported, first, second, slotA, after, slotB});

        // link replaces every imported widget named slot with the existing Target, so First and
        // Second both get Target at child index 0 and both slot widgets disappear from the host.
        assertTrue(Import.link("slot", "/STV/Main/Target"));
        assertSame(target, Import.getChild(first, 0));
        assertSame(target, Import.getChild(second, 0));
        assertFalse(all().contains(slotA) || all().contains(slotB));
        // link returns false when no imported widget has the name, and also when the existing path
        // leads nowhere.
        assertFalse(Import.link("nothing", "/STV/Main/Target"));
        assertFalse(Import.link("after", "/STV/Main/Missing"));
        Import.finished();
    }

    @Test
    void defineLinkWithDelimiterEscapesSlashesAndFillsEmptyNames() throws Exception
    {
        Object main = widget("Menu", "Main");
        Object slashed = child(main, "Panel", "A/B");
        Object untitled = child(slashed, "Panel", "");
        Object target = child(untitled, "Item", "Target");
        Object imported = widget("Menu", "Imported");
        Object slot = child(imported, "Item", "slot");
        Import.init(new Object[]{main}, new Object[]{imported, slot});

        // defineLink takes a path with no root prefix and its own delimiter: "Main>A/B>>Target"
        // splits into Main, A/B, an empty name and Target, so the slash stays inside A/B and the
        // empty part stands for the untitled panel.
        assertTrue(Import.defineLink("slot", "Main>A/B>>Target", ">"));
        assertSame(target, Import.getChild(imported, 0));
        assertSame(target, Import.findExistingWidget("Main>A/B>>Target", ">"));
        // a delimiter that is a regex metacharacter comes escaped, and the empty node still counts
        assertSame(target, Import.findExistingWidget("Main|A/B||Target", "\\|"));
        Import.finished();
    }

    @Test
    void findWidgetByPathPrefixAndRoot() throws Exception
    {
        Object main = widget("Menu", "Main");
        Object itemA = child(main, "Item", "Item A");
        Object itemB = child(main, "Item", "Item B");
        Object leaf = child(itemB, "Text", "Leaf");
        Object hook = widget("Hook", "Hook");
        Object theme = widget("Theme", "Theme");
        Object deli = widget("Menu", "Deli/Bakery");
        Object rye = child(deli, "Item", "Rye Bread");
        Object imported = widget("Menu", "Imported");
        Object importedChild = child(imported, "Item", "Child");
        Object importedMain = widget("Menu", "Main");
        Object importedItemA = child(importedMain, "Item", "Item A");
        Import.init(new Object[]{main, itemA, itemB, leaf, hook, theme, deli, rye},
                new Object[]{imported, importedChild, importedMain, importedItemA});

        // A plain segment must equal the whole widget name.
        assertSame(itemA, Import.findWidget("/STV/Main/Item A"));
        // the first child that matches "Item*" leads nowhere, the second one finds the leaf
        assertSame(leaf, Import.findWidget("/STV/Main/Item*/Leaf"));
        // Each "*" matches any name, so the search tries Item A, finds no child there, then goes
        // through Item B to Leaf.
        assertSame(leaf, Import.findWidget("/STV/Main/*/*"));
        // The imported tree has its own Main menu, and the /Import prefix picks that one instead
        // of the existing Main.
        assertSame(importedItemA, Import.findWidget("/Import/Main/Item A"));
        // "!/" keeps the slash of "Deli/Bakery" inside one segment.
        assertSame(deli, Import.findWidget("/STV/Deli!/Bakery"));
        assertSame(rye, Import.findWidget("/STV/Deli!/Bakery/Rye Bread"));
        assertSame(importedChild, Import.findWidget("/Import/Imported/Child"));
        // /STVi reaches the imported widgets just as /Import does.
        assertSame(importedChild, Import.findWidget("/STVi/Imported/Child"));
        // findImportedWidget and findExistingWidget take a path with no root prefix, and a second
        // argument replaces "/" as the delimiter.
        assertSame(importedChild, Import.findImportedWidget("Imported/Child"));
        assertSame(importedChild, Import.findImportedWidget("Imported|Child", "\\|"));
        assertSame(itemB, Import.findExistingWidget("Main/Item B"));
        // With a widget as first argument, the path is resolved below that widget rather than from
        // a root list.
        assertSame(leaf, Import.findWidget(itemB, "Leaf"));
        assertSame(leaf, Import.findWidget(main, "Item B>Leaf", ">"));
        assertNull(Import.findWidget("/STV/Main/Item C"));
        // An unknown root prefix gives null rather than an exception.
        assertNull(Import.findWidget("/Other/Main"));
        // These lookups search root widgets by type and name; the imported set has no Hook or
        // Theme, so the two imported lookups give null.
        assertSame(main, Import.getExistingMenu("Main"));
        assertSame(hook, Import.getExistingHook("Hook"));
        assertSame(theme, Import.getExistingTheme("Theme"));
        assertSame(imported, Import.getImportedMenu("Imported"));
        assertNull(Import.getImportedHook("Hook"));
        assertNull(Import.getImportedTheme("Theme"));
        Import.finished();
    }

    @Test
    void editTheTreeWithWidgetsOrPaths() throws Exception
    {
        Object main = widget("Menu", "Main");
        Object a = child(main, "Item", "A");
        Object b = widget("Item", "B");
        Object c = widget("Item", "C");
        Object listener = widget("Listener", "");
        // A Listener with an empty name is reported by its ListenerEvent property, which is why
        // getWidgetName(listener) gives "Left" below.
        SageTV.api("SetWidgetProperty", new Object[]{listener, "ListenerEvent", "Left"});
        Import.init(new Object[]{main, a, b, c, listener}, new Object[0]);

        assertTrue(Import.linkChild("/STV/Main", b));
        assertTrue(Import.linkChildAtPosition(main, c, 0));
        // B is appended ([A, B]), C is inserted at index 0 ([C, A, B]), and the listener goes
        // right after A, giving [C, A, listener, B].
        Import.linkChildAfter("Main", listener, "/STV/Main/A");
        assertArrayEquals(new Object[]{c, a, listener, b}, Import.getChildren(main));
        assertEquals("Left", Import.getWidgetName(listener));
        // Positions count from zero, and -1 means b is not a child of a.
        assertEquals(3, Import.getPositionInParent(main, b));
        assertEquals(-1, Import.getPositionInParent(a, b));
        // The siblings are the parent's other children in order, without a itself.
        assertArrayEquals(new Object[]{c, listener, b}, Import.getSiblings(a));
        assertSame(main, Import.getParent("/STV/Main/B"));
        // The second argument picks which parent to return; b has only one, so index 1 gives null,
        // as does child index 4 of a menu with four children.
        assertSame(main, Import.getParent(b, 0));
        assertNull(Import.getParent(b, 1));
        assertNull(Import.getChild(main, 4));

        // The first call removes A; the one-argument call then removes C, the first child, leaving
        // [listener, b].
        assertTrue(Import.unlinkChild(main, "/STV/Main/A"));
        assertTrue(Import.unlinkChild(main));
        assertArrayEquals(new Object[]{listener, b}, Import.getChildren(main));
        assertFalse(Import.linkChild("/STV/Main/Missing", b));
        assertFalse(Import.unlinkChild("/STV/Main/Missing"));
        Import.finished();
    }

    @Test
    void deleteWidgetTreeKeepsLinkedExistingWidgets() throws Exception
    {
        Object main = widget("Menu", "Main");
        Object kept = child(main, "Panel", "Kept");
        Object keptChild = child(kept, "Item", "Kept Child");
        Object imported = widget("Menu", "Imported");
        Object inner = child(imported, "Panel", "Inner");
        Object slot = child(inner, "Item", "slot");
        // Makes Imported a child of its own child Inner, a cycle; the delete below still ends and
        // removes both.
        SageTV.api("AddWidgetChild", new Object[]{inner, imported});
        Import.init(new Object[]{main, kept, keptChild}, new Object[]{imported, inner, slot});
        // After the link, Kept sits inside the imported tree in place of slot.
        Import.link("slot", "/STV/Main/Kept");

        // Deleting the imported tree removes Imported and Inner but keeps the linked Kept and its
        // child, and leaves Main as Kept's only parent.
        Import.deleteWidgetTree("/Import/Imported");
        List<Object> all = all();
        assertFalse(all.contains(imported) || all.contains(inner));
        assertTrue(all.contains(kept) && all.contains(keptChild));
        assertArrayEquals(new Object[]{main}, Import.getParents(kept));
        assertArrayEquals(new Object[]{keptChild}, Import.getChildren(kept));
        Import.finished();
    }

    @Test
    void getPathNamesAWidgetWithThePathThatFindsItsPlace() throws Exception
    {
        Object menu = widget("Menu", "Path Menu");
        Object slashed = child(menu, "Panel", "Left/Right");
        child(menu, "Panel", "Other");
        Object details = child(slashed, "Panel", "Show Details Panel");
        child(slashed, "Panel", "Show List");
        Object single = child(details, "Item", "Only Child");
        Object hook = child(single, "Hook", "Path Hook");

        // getPath finds the hook by name and renames it to a path that findWidget resolves to the
        // hook's parent: Left/Right is escaped as Left!/Right, Show Details Panel becomes the
        // prefix Show Details*, which Show List does not match, and Only Child becomes "*".
        assertTrue(Import.getPath("Path Hook"));
        String path = Import.getWidgetName(hook);
        assertEquals("Path Menu/Left!/Right/Show Details*/*", path);
        assertSame(single, Import.findWidget("/STV/" + path));
        // An unknown hook name gives false and changes nothing.
        assertFalse(Import.getPath("No Such Hook"));
        Import.finished();
    }

    @Test
    void getPathClimbsThroughAParentNotYetVisited() throws Exception
    {
        Object garden = widget("Menu", "Garden Menu");
        Object shed = widget("Panel", "Tool Shed");
        Object back = child(shed, "Panel", "Back Door");
        Object front = child(shed, "Panel", "Front Door");
        SageTV.api("AddWidgetChild", new Object[]{garden, front});
        Object hall = child(back, "Panel", "Hall Way");
        SageTV.api("AddWidgetChild", new Object[]{front, hall});
        Object hook = child(hall, "Hook", "Door Hook");
        // Front Door has two parents, Tool Shed and Garden Menu, listed in the order they were
        // linked.
        assertArrayEquals(new Object[]{shed, garden}, Import.getParents(front));

        // Hall Way also has two parents, Back Door and Front Door, and the path written into the
        // hook must still lead findWidget back to Hall Way.
        assertTrue(Import.getPath("Door Hook"));
        assertSame(hall, Import.findWidget("/STV/" + Import.getWidgetName(hook)));
        Import.finished();
    }

    @Test
    void printShowsNameAndType() throws Exception
    {
        Object main = widget("Menu", "Print Menu");
        Object item = child(main, "Item", "Print Item");
        child(item, "Text", "Print Text");
        // System.out is swapped for a buffer and restored in finally, so a failing print call
        // cannot leave the console redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            Import.print(item);
            Import.printChildren(item);
            Import.printParents(item);
        }
        finally
        {
            System.setOut(out);
        }
        // Each call prints one "name=… type=…" line here: the item, its only child and its only
        // parent; splitting on \R accepts any line ending.
        assertEquals(Arrays.asList("name=Print Item type=Item", "name=Print Text type=Text", "name=Print Menu type=Menu"),
                Arrays.asList(buffer.toString().trim().split("\\R")));
    }
}
