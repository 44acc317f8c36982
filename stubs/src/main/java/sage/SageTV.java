/*
 * Stand-in for the media-center host (sage.SageTV) that loads the project's jars. It is not the
 * host: it keeps a plain widget tree, a property table and data items that a test or the example
 * fills in, and serves only the API calls that the project's code makes.
 */
package sage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SageTV
{
    /**
     * Host data (an airing, media file, show, favorite, album or playlist): it answers a data call
     * with the value set under that call's name, e.g. set("GetShowTitle", "News").
     */
    public static class Item
    {
        private final Map<String, Object> values = new HashMap<String, Object>();

        public Item set(String name, Object value)
        {
            values.put(name, value);
            return this;
        }

        public Object get(String name)
        {
            return values.get(name);
        }
    }

    private static class Widget
    {
        final String type;
        final String symbol;
        String name = "";
        final Map<String, String> properties = new HashMap<String, String>();
        final List<Widget> children = new ArrayList<Widget>();
        final List<Widget> parents = new ArrayList<Widget>();

        Widget(String type, String symbol)
        {
            this.type = type;
            this.symbol = symbol;
        }

        public String toString()
        {
            return type + " " + symbol + " \"" + name + "\"";
        }
    }

    /** The host's own values: GetAlbums, GetActiveCaptureDevices, IsClient, ... */
    public static final Item HOST = new Item();
    /** What AddGlobalContext has set. */
    public static final Map<String, Object> GLOBAL_CONTEXT = new HashMap<String, Object>();

    private static final String LOCAL_CONTEXT = "local";
    private static final Properties properties = new Properties();
    private static final List<Widget> widgets = new ArrayList<Widget>();
    private static final ThreadLocal<String> uiContext = new ThreadLocal<String>();
    private static int lastSymbol = 0;

    public static Object apiUI(String context, String method, Object[] args) throws InvocationTargetException
    {
        String previous = uiContext.get();
        uiContext.set(context);
        try
        {
            return api(method, args);
        }
        finally
        {
            uiContext.set(previous);
        }
    }

    public static synchronized Object api(String method, Object[] args) throws InvocationTargetException
    {
        Object[] a = (args == null) ? new Object[0] : args;
        switch (method)
        {
            // widgets
            case "AddWidget":
                Widget added = new Widget((String)a[0], "W" + (++lastSymbol));
                widgets.add(added);
                return added;
            case "GetAllWidgets":
                return widgets.toArray();
            case "GetWidgetsByType":
                List<Widget> ofType = new ArrayList<Widget>();
                for (Widget w : widgets)
                    if (w.type.equals(a[0]))
                        ofType.add(w);
                return ofType.toArray();
            case "FilterByMethod":
                List<Object> kept = new ArrayList<Object>();
                for (Object element : (Object[])a[0])
                    if (a[2].equals(api((String)a[1], new Object[]{element})) == ((Boolean)a[3]).booleanValue())
                        kept.add(element);
                return kept.toArray();
            case "GetWidgetType":
                return ((Widget)a[0]).type;
            case "GetWidgetName":
                return ((Widget)a[0]).name;
            case "SetWidgetName":
                ((Widget)a[0]).name = (String)a[1];
                return null;
            case "GetWidgetSymbol":
                return ((Widget)a[0]).symbol;
            case "GetWidgetProperty":
                String property = ((Widget)a[0]).properties.get(a[1]);
                return (property == null) ? "" : property;
            case "SetWidgetProperty":
                ((Widget)a[0]).properties.put((String)a[1], (String)a[2]);
                return null;
            case "GetWidgetChildren":
                return ((Widget)a[0]).children.toArray();
            case "GetWidgetParents":
                return ((Widget)a[0]).parents.toArray();
            case "GetWidgetChild":
                for (Widget child : ((Widget)a[0]).children)
                    if (child.type.equals(a[1]) && child.name.equals(a[2]))
                        return child;
                return null;
            case "AddWidgetChild":
                return insertChild((Widget)a[0], (Widget)a[1], ((Widget)a[0]).children.size());
            case "InsertWidgetChild":
                return insertChild((Widget)a[0], (Widget)a[1], ((Integer)a[2]).intValue());
            case "RemoveWidgetChild":
                ((Widget)a[0]).children.remove(a[1]);
                ((Widget)a[1]).parents.remove(a[0]);
                return null;
            case "RemoveWidget":
                Widget removed = (Widget)a[0];
                for (Widget parent : removed.parents)
                    parent.children.remove(removed);
                for (Widget child : removed.children)
                    child.parents.remove(removed);
                widgets.remove(removed);
                return null;
            case "FindWidgetBySymbol":
                for (Widget w : widgets)
                    if (w.symbol.equals(a[0]))
                        return w;
                return null;
            case "AddGlobalContext":
                GLOBAL_CONTEXT.put((String)a[0], a[1]);
                return null;

            // UI contexts
            case "GetUIContextNames":
                Object names = HOST.get(method);
                return (names == null) ? new String[]{LOCAL_CONTEXT} : names;
            case "GetUIContextName":
                return (uiContext.get() == null) ? LOCAL_CONTEXT : uiContext.get();

            // properties
            case "GetProperty":
                return properties.getProperty((String)a[0], (String)a[1]);
            case "SetProperty":
                if (a[1] == null)
                    properties.remove(a[0]);
                else
                    properties.setProperty((String)a[0], (String)a[1]);
                return null;
            case "SaveProperties":
                File file = new File(System.getProperty("user.dir"), "Sage.properties");
                try (OutputStream out = new FileOutputStream(file))
                {
                    properties.store(out, null);
                }
                catch (IOException e)
                {
                    throw new InvocationTargetException(e);
                }
                return null;
            case "IsClient":
            case "IsRemoteUI":
                return Boolean.valueOf(Boolean.TRUE.equals(HOST.get(method)));

            // host data
            case "GetAlbums":
            case "GetActiveCaptureDevices":
            case "GetCurrentPlaylist":
            case "GetCurrentPlaylistIndex":
            case "GetMediaTime":
                return HOST.get(method);
            case "GetScheduledRecordingsForDevice":
                Object scheduled = HOST.get(method + " " + a[0]);
                return (scheduled == null) ? new Object[0] : scheduled;
            case "GetFavoriteAirings":
            case "GetFavoriteForAiring":
            case "GetFavoriteID":
            case "GetMediaFileForAiring":
            case "GetShow":
            case "GetShowTitle":
            case "GetShowEpisode":
            case "GetShowMisc":
            case "GetAiringTitle":
            case "GetFileStartTime":
            case "GetMediaFileEncoding":
            case "GetSegmentFiles":
            case "GetAlbumName":
            case "GetAlbumArt":
            case "GetAlbumTracks":
            case "GetName":
                return ((Item)a[0]).get(method);
            case "GetFileForSegment":
                return ((File[])((Item)a[0]).get("GetSegmentFiles"))[((Integer)a[1]).intValue()];
            case "GetParentDirectory":
                return ((File[])((Item)a[0]).get("GetSegmentFiles"))[0].getParentFile();
            // Record only marks the item as a manual recording here, whereas the host schedules a
            // recording of that airing.
            case "Record":
                ((Item)a[0]).set("IsManualRecord", Boolean.TRUE);
                return null;
            case "IsManualRecord":
                return Boolean.valueOf(Boolean.TRUE.equals(((Item)a[0]).get(method)));
            default:
                // Any call not listed above throws here, whereas the host answers the whole of its
                // API.
                throw new InvocationTargetException(new UnsupportedOperationException(method));
        }
    }

    private static Object insertChild(Widget parent, Widget child, int index)
    {
        parent.children.add(index, child);
        child.parents.add(parent);
        return null;
    }
}
