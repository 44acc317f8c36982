/*
 * Models a single-line text field shown through a window of width characters. When the cursor is
 * not at the end, a '_' marker is inserted into the buffer at cursorPos and cursorShown is true.
 * At the end there is no marker, and cursorPos equals the buffer length. firstCharPos is the left
 * edge of the window. Each editing method updates the buffer, cursor and window, then returns
 * getVisibleString.
 */
package evriria;

public class EditBuffer
{
	private int width;
	private int cursorPos;
	private int firstCharPos;
	private boolean cursorShown;
	private StringBuffer buffer;
	private final char CURSOR = '_'; 
	
	/**
	 * The cursor starts at the end with no marker, and the window shows the tail. For example,
	 * "abcdefgh" with width 5 gives firstCharPos 3 and shows "defgh".
	 */
	public EditBuffer(String value, int width)
	{
		this.width = width;
		buffer = new StringBuffer(value);
		cursorPos = value.length();

		if (value.length() > width)
		{
			firstCharPos = value.length() - width;
		}
		else
		{
			firstCharPos = 0;
		}
	}

	public String setBuffer(String value)
	{
		df.sageutils.Util.debugLog("setBuffer");
		buffer = new StringBuffer(value);
		cursorPos = value.length();
		cursorShown = false;
		if (value.length() > width)
		{
			firstCharPos = value.length() - width;
		}
		else
		{
			firstCharPos = 0;
		}

		log("setBuffer exit");
		return getVisibleString();
	}
	
	/**
	 * Strips the marker by position, giving the real text without the '_'.
	 */
	public String getString()
	{
		if (cursorShown)
		{
			StringBuffer buf2 = new StringBuffer(buffer.toString());
			buf2.deleteCharAt(cursorPos);
			return buf2.toString();
		}
		else
		{
			return buffer.toString();
		}
	}
	
	public boolean cursorVisible()
	{
		return cursorShown;
	}
	
	/**
	 * Takes up to width characters from firstCharPos, clipped at the buffer end. The marker counts
	 * as one character.
	 */
	public String getVisibleString()
	{
		if (buffer.length() > width)
		{
			if (firstCharPos + width > buffer.length())
				return buffer.toString().substring(firstCharPos);
			else
				return buffer.toString().substring(firstCharPos, firstCharPos + width);
		}
		else
		{
			return buffer.toString();
		}
	}
	
	public String home()
	{
		log("home");
		if (buffer.length() > 0)
		{
			if (! cursorShown)
			{
				buffer.insert(0, CURSOR);
				cursorShown = true;
			}
			else
			{
				// The marker is moved, not duplicated, so the buffer length stays the same.
				buffer.deleteCharAt(cursorPos);
				buffer.insert(0, CURSOR);
			}

			cursorPos = 0;
			firstCharPos = 0;
		}
		log("home exit");
		return getVisibleString();
	}

	public String end()
	{
		log("end");
		// Without a marker the cursor is already at the end, so nothing changes.
		if ((buffer.length() > 0) && (cursorShown))
		{
			buffer.deleteCharAt(cursorPos);
			cursorPos = buffer.length();
			if (buffer.length() > width)
			{
				firstCharPos = buffer.length() - width;
			}
			else
			{
				firstCharPos = 0;
			}

			cursorShown = false;
		}
		log("end exit");
		return getVisibleString();
	}

	public String cursorLeft()
	{
		log("cursorLeft");
		if (cursorPos > 0)
		{
			cursorPos--;
			
			// When the cursor reaches the left edge, the window jumps back 5 characters (clamped
			// at 0) instead of 1.
			if (cursorPos == firstCharPos)
			{
				firstCharPos -= 5;
				if (firstCharPos < 0)
				{
					firstCharPos = 0;
				}
			}

			if (! cursorShown)
			{
				// Inserting the marker at the new position puts it before the last character:
				// "abc" (pos 3) becomes "ab_c" (pos 2).
				buffer.insert(cursorPos, CURSOR);
				cursorShown = true;
			}
			else
			{
				// Swaps the marker with the character on its left: "ab_c" (pos 2) becomes "a_bc"
				// (pos 1).
				char c = buffer.charAt(cursorPos);
				buffer.setCharAt(cursorPos, CURSOR);
				buffer.setCharAt(cursorPos + 1, c);
			}
		}
		log("cursorLeft exit");
		return getVisibleString();
	}

	public String cursorRight()
	{
		log("cursorRight");
		// With no marker, cursorPos equals the length, so this is false and the call does nothing.
		if (cursorPos < buffer.length() - 1)
		{
			cursorPos++;
			char c = buffer.charAt(cursorPos);
			buffer.setCharAt(cursorPos - 1, c);
			if (cursorPos < buffer.length() - 1)
			{
				buffer.setCharAt(cursorPos, CURSOR);
			}
			else
			{
				// Stepping past the last character drops the marker: "ab_c" (pos 2) becomes "abc"
				// (pos 3).
				cursorShown = false;
				buffer.deleteCharAt(buffer.length() - 1);
			}

			if (cursorShown)
			{
				// The window scrolls right one character when the cursor reaches its right edge.
				if (cursorPos == firstCharPos + width)
				{
					firstCharPos++;
				}
			}
		}
		log("cursorRight exit");
		return getVisibleString();
	}
	
	public String addChar(String character)
	{
		df.sageutils.Util.debugLog("character='" + character + "'");
		if (character.length() == 0)
			return getVisibleString();

		log("addChar");
		char c = character.charAt(0);
		df.sageutils.Util.debugLog("char=" + (int)c, 1);
		// Only the first character of the argument is inserted. A marker at cursorPos shifts right
		// with it.
		buffer.insert(cursorPos++, c);

		if (cursorPos > firstCharPos + width)
		{
			firstCharPos++;
		}
		log("addChar exit");
		return getVisibleString();
	}
	
	/**
	 * Works as backspace: it deletes the character before the cursor. The argument is checked only
	 * for being non-empty.
	 */
	public String removeChar(String character)
	{
		df.sageutils.Util.debugLog("character='" + character + "'");
		if (character.length() == 0)
			return getVisibleString();
		
		if (cursorPos == 0)
			return getVisibleString();

		log("removeChar");
		char c = character.charAt(0);
		df.sageutils.Util.debugLog("char=" + (int)c, 1);
		if (buffer.length() > 0)
		{
			buffer.deleteCharAt(--cursorPos);

			if (firstCharPos > 0)
			{
				firstCharPos --;
			}

			if (cursorPos == firstCharPos)
			{
				firstCharPos -= 5;
				if (firstCharPos < 0)
				{
					firstCharPos = 0;
				}
			}
		}
		log("removeChar exit");
		return getVisibleString();
	}
	
	private void log(String message)
	{
		df.sageutils.Util.debugLog(message + ": buffer=" + buffer.toString() + " cursorPos=" + cursorPos + " firstCharPos=" + firstCharPos + " cursorShown=" + cursorShown + " bufferlength=" + buffer.length(), 1);
	}
}
