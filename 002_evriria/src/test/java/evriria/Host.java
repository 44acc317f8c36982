package evriria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import sage.SageTV;
import sage.SageTV.Item;

/** Test helpers that do the host's part: its folders, widgets, properties and data. */
class Host
{
    /**
     * Every path in the tests hangs off the working folder, so runs from different folders see
     * different host data.
     */
    static final File DIR = new File(System.getProperty("user.dir"));
    static final File MCE = new File(DIR, "STVs/SageTV3/SageMCE");

    /**
     * Runs once when Host is first used, so these host folders exist before any test writes a
     * file.
     */
    static
    {
        MCE.mkdirs();
        new File(DIR, "GeneratedThumbnails").mkdirs();
    }

    static Object widget(String type, String name) throws Exception
    {
        Object widget = SageTV.api("AddWidget", new Object[]{type});
        SageTV.api("SetWidgetName", new Object[]{widget, name});
        return widget;
    }

    static Object child(Object parent, String type, String name) throws Exception
    {
        Object child = widget(type, name);
        SageTV.api("AddWidgetChild", new Object[]{parent, child});
        return child;
    }

    static void set(String name, String value) throws Exception
    {
        SageTV.api("SetProperty", new Object[]{name, value});
    }

    static String get(String name) throws Exception
    {
        // Passes null as the default value, so an unset property comes back as null.
        return (String)SageTV.api("GetProperty", new Object[]{name, null});
    }

    static File write(File file, String text) throws IOException
    {
        // Makes the folders first, because FileOutputStream does not create missing ones; the file
        // must have a parent folder.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** A media file whose segments are the given files, made with their names as content. */
    static Item mediaFile(File... segments) throws IOException
    {
        for (File segment : segments)
            write(segment, "data of " + segment.getName());
        // Each segment holds different text, so copies of different segments never compare equal.
        return new Item().set("GetSegmentFiles", segments);
    }

    /** Calls a public static method by name, as the host does: some parameter types are private. */
    static Object call(Class<?> type, String name, Object... args) throws Exception
    {
        // The first public method with this name and argument count wins, so two overloads with
        // the same count are ambiguous.
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                return method.invoke(null, args);
        throw new NoSuchMethodException(name);
    }
}
