/*
 * Keeps a global debug threshold for console output and reads and writes the host's properties
 * through SageApi.api with GetProperty and SetProperty. The three typed getters call
 * getStringProperty with a null default, so they can tell an unset property from one set to text.
 * They then parse the text and fall back to their own default on null or unparsable text. The
 * typed setters turn the value into text and pass it to setStringProperty.
 */
package df.sageutils;

import java.lang.reflect.InvocationTargetException;

/**
 * Debug output and the host's properties. A property that is unset or can't be read gives the
 * default; a failing host call is logged, never thrown.
 */
public class Util
{
    /**
     * A message is printed only when its level is at most this value, so at the default 0 only
     * level-0 or lower messages appear.
     */
    public static int debugLevel = 0;

    public static void setDebugLevel(Integer level)
    {
        debugLevel = level.intValue();
    }

    public static void debugLog(String message)
    {
        System.out.println(message);
    }

    public static void debugLog(String message, int level)
    {
        if (debugLevel >= level)
            debugLog(message);
    }

    public static String getStringProperty(String name)
    {
        return getStringProperty(name, null);
    }

    public static String getStringProperty(String name, String defaultValue)
    {
        try
        {
            return (String)SageApi.api("GetProperty", new Object[]{name, defaultValue});
        }
        catch (InvocationTargetException e)
        {
            // Only the cause is logged, since the InvocationTargetException wraps the failure the
            // host call itself raised.
            debugLog("GetProperty " + name + " failed: " + e.getCause());
            return defaultValue;
        }
    }

    public static Integer getIntProperty(String name, Integer defaultValue)
    {
        // Passing null rather than defaultValue lets a missing property skip parsing and return
        // the Integer default unchanged, and that default may itself be null.
        String value = getStringProperty(name, null);
        try
        {
            // Whitespace is trimmed first, so " 42 " gives 42, while "4x" throws
            // NumberFormatException and the default is returned.
            return (value == null) ? defaultValue : Integer.valueOf(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static long getLongProperty(String name, long defaultValue)
    {
        String value = getStringProperty(name, null);
        try
        {
            // Same parsing as the int getter; a value outside the long range also throws
            // NumberFormatException and gives the default.
            return (value == null) ? defaultValue : Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBoolProperty(String name, boolean defaultValue)
    {
        String value = getStringProperty(name, null);
        if (value == null)
            return defaultValue;
        // Case is ignored, so "TRUE" is true, and any other text such as "yes" gives the default.
        if (value.trim().equalsIgnoreCase("true"))
            return true;
        if (value.trim().equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    /** A null value clears the property. */
    public static void setStringProperty(String name, String value)
    {
        try
        {
            SageApi.api("SetProperty", new Object[]{name, value});
        }
        catch (InvocationTargetException e)
        {
            debugLog("SetProperty " + name + " failed: " + e.getCause());
        }
    }

    public static void setIntProperty(String name, int value)
    {
        setStringProperty(name, Integer.toString(value));
    }

    public static void setLongProperty(String name, long value)
    {
        setStringProperty(name, Long.toString(value));
    }

    public static void setBoolProperty(String name, boolean value)
    {
        setStringProperty(name, Boolean.toString(value));
    }
}
