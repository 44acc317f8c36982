package df.sageutils;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls into the host's API by method name. Callers pass null for no arguments. Once a UI context
 * is set, every call runs in that context.
 */
public class SageApi
{
    /**
     * Null until setUIContext is called; while null, calls go to the host with no UI context. It
     * is static, so one context applies to every caller.
     */
    private static String uiContext = null;

    public static void setUIContext(String context)
    {
        uiContext = context;
    }

    public static Object api(String name, Object... args) throws InvocationTargetException
    {
        if (uiContext == null)
            return sage.SageTV.api(name, args);
        return sage.SageTV.apiUI(uiContext, name, args);
    }

    public static String stringApi(String name, Object... args) throws InvocationTargetException
    {
        return (String)api(name, args);
    }

    public static int intApi(String name, Object... args) throws InvocationTargetException
    {
        // Cast to Number rather than Integer, so any numeric result converts; a null result throws
        // NullPointerException.
        return ((Number)api(name, args)).intValue();
    }

    public static long longApi(String name, Object... args) throws InvocationTargetException
    {
        return ((Number)api(name, args)).longValue();
    }

    public static boolean boolApi(String name, Object... args) throws InvocationTargetException
    {
        return ((Boolean)api(name, args)).booleanValue();
    }
}
