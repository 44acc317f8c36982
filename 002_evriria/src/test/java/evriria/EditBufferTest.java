/*
 * Checks EditBuffer, a text with a cursor seen through a window of fixed width. While the cursor
 * is inside the text an "_" takes its slot in the window; at the end of the text no marker shows.
 */
package evriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EditBufferTest
{
    @Test
    void typingScrollsTheWindowToTheEnd()
    {
        EditBuffer edit = new EditBuffer("", 3);
        // The last call passes an empty string, which adds nothing, so the text is abcd and the
        // width-3 window shows its last three characters.
        for (String c : new String[]{"a", "b", "c", "d", ""})
            edit.addChar(c);
        assertEquals("bcd", edit.getVisibleString());
        assertEquals("abcd", edit.getString());
        assertEquals("xy", edit.setBuffer("xy"));
    }

    @Test
    void cursorMovesEditInsideTheText()
    {
        EditBuffer edit = new EditBuffer("abcdefgh", 5);
        assertEquals("defgh", edit.getVisibleString());
        // One step left from the end shows the marker in the window's last slot.
        assertEquals("defg_", edit.cursorLeft());
        assertTrue(edit.cursorVisible());
        edit.cursorLeft();
        edit.cursorLeft();
        edit.cursorLeft();
        // reaching the left edge of the window scrolls it back by up to five characters
        assertEquals("abc_d", edit.cursorLeft());
        // Typing inserts at the cursor, and the backspace "\b" given to removeChar deletes the
        // character just typed.
        assertEquals("abcX_", edit.addChar("X"));
        assertEquals("abcXdefgh", edit.getString());
        assertEquals("abc_d", edit.removeChar("\b"));
        assertEquals("abcdefgh", edit.getString());
    }

    @Test
    void homeAndEndMoveTheCursorToEitherSide()
    {
        EditBuffer edit = new EditBuffer("abcdefgh", 5);
        // Home puts the marker first, and a backspace there removes nothing.
        assertEquals("_abcd", edit.home());
        assertEquals("_abcd", edit.removeChar("\b"));
        assertEquals("a_bcd", edit.cursorRight());
        assertEquals("defgh", edit.end());
        assertFalse(edit.cursorVisible());
        edit.home();
        // a new text puts the cursor at its end, with no marker
        assertEquals("tea", edit.setBuffer("tea"));
        assertFalse(edit.cursorVisible());
        assertEquals("tea", edit.getString());

        EditBuffer small = new EditBuffer("ab", 5);
        small.home();
        small.cursorRight();
        // In a text shorter than the window, moving right past the last character reaches the end,
        // and the marker goes away.
        assertEquals("ab", small.cursorRight());
        assertFalse(small.cursorVisible());
        assertEquals("ab", small.getString());
    }
}
