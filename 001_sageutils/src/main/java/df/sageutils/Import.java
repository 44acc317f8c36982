/*
 * Locates, links and removes widgets in two widget trees, the existing one and an imported one,
 * through the Sage API. init builds one shared instance whose maps index every Menu, Theme and
 * Hook by name, plus all imported widgets by name; the static methods delegate to that instance,
 * and many of them first turn a path string into a widget through resolveObject. A path names a
 * root menu, hook or theme followed by child names separated by '/', with "!/" standing for a
 * literal slash; findWidget caches results per path and hands the rest of the path to TreeSearch.
 * link replaces imported placeholder widgets with an existing widget, and getPath writes a
 * computed path into a widget's name. finished drops the instance, so a later lookup rebuilds it
 * from all widgets.
 */
package df.sageutils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

public class Import
{

    /**
     * Reported in the debug log by init.
     */
    public static final String version = "2.0";

    /**
     * Entry of the search stack in getPath: a widget and, once chosen, the shortened name that
     * stands for it in the built path; a null pathName means the full widget name is used.
     */
    private static class StackWidget
    {
        Object widget;
        String pathName;

        StackWidget(Object aWidget)
        {
            widget = aWidget;
            pathName = null;
        }
    }

    // constants for path handling
    static String ESCAPED_DELIMITER = "!/";
    static String ESCAPED_DELIMITER_REPLACEMENT = "#!#";

    // maps for string => widget mappings
    private Map<String, Object> existingMenus = new HashMap<String, Object>();
    private Map<String, Object> existingThemes = new HashMap<String, Object>();
    private Map<String, Object> existingHooks = new HashMap<String, Object>();
    /**
     * The imported maps are filled only when init receives an imported array, so they stay empty
     * in debug mode.
     */
    private Map<String, Object> importedMenus = new HashMap<String, Object>();
    private Map<String, Object> importedThemes = new HashMap<String, Object>();
    private Map<String, Object> importedHooks = new HashMap<String, Object>();

    /**
     * Every imported widget, of any type, grouped by widget name; _link swaps out each widget in
     * the set for a given name.
     */
    private Map<String, Set<Object>> importedWidgets = new HashMap<String, Set<Object>>();
    /**
     * Cache of paths to found widgets, keyed by the tree ("/STV/" or "/Import/") and the stripped
     * path. It is only refilled when a lookup returns null.
     */
    private Map<String, Object> pathMap = new HashMap<String, Object>();
    /**
     * Existing widgets that _link has put in place of placeholders; _deleteWidgetTree only unlinks
     * these instead of deleting them, so deleting an imported tree leaves the existing widget in
     * place.
     */
    private Set<Object> linkedWidgets = new HashSet<Object>();

    /**
     * Set by init and cleared by finished. findWidget and link create it on demand in debug mode;
     * the other wrappers use it as it is.
     */
    private static Import theInstance = null;

    /**
     * Only init creates instances.
     */
    private Import()
    {
    }

    /***************************************************************************
     * init
     * initialize the import
     * @param existingWidgets - the existing widget tree (STV)
     * @param importedWidgets - the imported widget tree
     * @return  always true
     */
    public static boolean init(Object[] existingWidgets, Object[] importedWidgets) throws InvocationTargetException
    {
        // Each call replaces the previous instance, so all maps, the path cache and the
        // linked-widget set start empty again.
        theInstance = new Import();
        theInstance.initializeWidgets(existingWidgets, importedWidgets);

        // The debug level comes from the plugin property and defaults to 0 when the property is
        // not set.
        Integer level = Util.getIntProperty("plugins/df/debug_level", new Integer(0));
        Util.setDebugLevel(level);

        String[] contexts = (String[])SageApi.api("GetUIContextNames");
        // The import works in one UI context: with several contexts the first name returned is
        // used and the others are only logged, and with none the context is left unchanged.
        if (contexts.length > 0)
        {
            if (contexts.length > 1)
            {
                Util.debugLog("Multiple UI contexts present, import might no work correctly");
                Util.debugLog("Please disconnect all but one MVP/Placeshifter clients");
                for (String context : contexts)
                    Util.debugLog("Existing UI context: " + context);
            }
            SageApi.setUIContext(contexts[0]);
            Util.debugLog("Setting UI context for import to " + contexts[0]);
        }


        Util.debugLog("Using import library version " + version);

        return true;
    }

    /**
     * Releases the shared instance; a later findWidget or link rebuilds it from all widgets in
     * debug mode, while getExistingMenu and the other map getters need init to have run again.
     */
    public static void finished()
    {
        theInstance = null;
        Util.debugLog("import objects released",1);
    }

    /**
     * Replaces the imported placeholder widgets of the given name with the widget at the given
     * path and reports whether that worked.
     */
    public static boolean link(String placeHolderWidgetName, String pathOfWidgetToLink) throws InvocationTargetException
    {
        // A path without a tree prefix is taken as an existing-tree path, so "Main Menu/Ok"
        // becomes "/STV/Main Menu/Ok".
        if (!(pathOfWidgetToLink.startsWith("/STV/") || pathOfWidgetToLink.startsWith("/Import/")))
            pathOfWidgetToLink = "/STV/" + pathOfWidgetToLink;

        // Without an instance, init runs in debug mode with no imported widgets, so nothing can be
        // replaced; the call only reports whether the target path resolves.
        if (theInstance == null)
        {
            init();
            if (findWidget(pathOfWidgetToLink) != null)
                return true;
            else
                return false;
        }
        else
            return theInstance._link(placeHolderWidgetName, pathOfWidgetToLink);
    }

    /**
     * Accepts a widget or a path string; a path that does not resolve passes null on to the Sage
     * API.
     */
    public static Object[] getChildren(Object parent) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        return (Object[])SageApi.api("GetWidgetChildren", parent);
    }

    /**
     * Returns null when the parent has no children array or the index is at or past its end.
     */
    public static Object getChild(Object parent, int index) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        Object[] children = getChildren(parent);
        if (children != null && index < children.length)
            return children[index];
        return null;
    }

    /**
     * The first parent reported by GetWidgetParents, or null when there are none.
     */
    public static Object getParent(Object child) throws InvocationTargetException
    {
        child = resolveObject(child);
        Object[] parents = getParents(child);
        if(parents != null && parents.length > 0)
            return parents[0];
        return null;
    }

    public static Object[] getParents(Object child) throws InvocationTargetException
    {
        child = resolveObject(child);
        return (Object[])SageApi.api("GetWidgetParents", child);
    }

    /**
     * Returns null when the index is at or past the number of parents.
     */
    public static Object getParent(Object child, int index) throws InvocationTargetException
    {
        child = resolveObject(child);
        Object[] parents = getParents(child);
        if (index < parents.length)
            return parents[index];
        return null;
    }

    /**
     * Collects the other children of every parent, compared by identity; a sibling that shares two
     * parents with the widget is listed once for each of them.
     */
    public static Object[] getSiblings(Object widget) throws InvocationTargetException
    {
        widget = resolveObject(widget);
        List<Object> widgets = new ArrayList<Object>();
        Object[] parents = getParents(widget);
        for (Object parent : parents)
        {
            Object[] children = getChildren(parent);
            for (Object child : children)
                if (child != widget)
                    widgets.add(child);
        }
        Object[] siblings = new Object[widgets.size()];
        widgets.toArray(siblings);
        return siblings;
    }

    /***************************************************************************
     * findWidget searches the widget tree for a widget that matches the supplied path.
     *
     *
     * @param path  -   The path to the widget, for example: "/STV/Geowidgets/+15"
     * Note: path always starts with "/STV/", "/Import/" or "/STVi/".
     *
     * @return      -   the widget object specified by the path. null if widget not found.
     */
    public static Object findWidget(String path) throws InvocationTargetException
    {
        // The instance is created lazily in debug mode, so a lookup works without an explicit
        // init.
        if (theInstance == null)
            init();
        return theInstance._findWidget(path);
    }

    /**
     * Searches below an explicit root with TreeSearch, bypassing the root-name lookup and the path
     * cache; here the path carries no tree prefix.
     */
    public static Object findWidget(Object root, String path) throws InvocationTargetException
    {
        if (theInstance == null)
            init();
        root = resolveObject(root);
        return theInstance._findWidget(root, path);
    }

    /**
     * Requires an instance from init, because the traversal consults the linked widgets that
     * instance recorded.
     */
    public static void deleteWidgetTree(Object root) throws InvocationTargetException
    {
        root = resolveObject(root);
        theInstance._deleteWidgetTree(root);
    }

    /**
     * The position is found by identity among the parent's children; the result is -1 when the
     * child is absent or the parent has no children array.
     */
    public static int getPositionInParent(Object parent, Object child) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        child  = resolveObject(child);
        Object[] children = getChildren(parent);
        if (children != null)
        {
            for (int i=0; i < children.length; i++)
                if (child == children[i])
                    return i;
        }
        else
            return -1;
        return -1;
    }

    // convenience methods for building widget tree

    public static boolean linkChild(Object parent, Object child) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        child = resolveObject(child);
        // Both ends must resolve; otherwise nothing is changed and false is returned.
        if (parent != null && child != null)
        {
            SageApi.api("AddWidgetChild", new Object[]{parent, child});
            return true;
        }
        return false;
    }

    public static boolean linkChildAtPosition(Object parent, Object child, int pos) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        child = resolveObject(child);
        if (parent != null && child != null)
        {
            // pos is the index the child takes among the parent's children, as _linkChildRelative
            // relies on when it passes j or j + 1.
            SageApi.api("InsertWidgetChild", new Object[]{parent, child, new Integer(pos)});
            return true;
        }
        return false;
    }

    /**
     * Inserts newChild just before existingChild under the parent of existingChild that is named
     * parentName; the helper's boolean result is dropped, so a failure shows only in the log.
     */
    public static void linkChildBefore(String parentName, Object newChild, Object existingChild) throws InvocationTargetException
    {
        theInstance._linkChildRelative(parentName, newChild, existingChild, true);
    }

    /**
     * Same as linkChildBefore, but newChild goes just after existingChild, at its index plus one.
     */
    public static void linkChildAfter(String parentName, Object newChild, Object existingChild) throws InvocationTargetException
    {
        theInstance._linkChildRelative(parentName, newChild, existingChild, false);
    }


    public static boolean unlinkChild(Object parent, Object child) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        child = resolveObject(child);
        if (parent != null && child != null)
        {
            SageApi.api("RemoveWidgetChild", new Object[]{parent, child});
            return true;
        }
        return false;
    }

    /**
     * Removes only the first child of the parent; returns false when the parent does not resolve
     * or has no children.
     */
    public static boolean unlinkChild(Object parent) throws InvocationTargetException
    {
        Object child = null;
        parent = resolveObject(parent);
        if(parent != null && getChildren(parent).length != 0)
            child = getChild(parent, 0);
        if(parent != null && child != null)
        {
            SageApi.api("RemoveWidgetChild", new Object[]{parent, child});
            return true;
        }
        return false;

    }


    /**
     * A widget with an empty name falls back to its ListenerEvent property value, and the map keys
     * and path lookups in this class use that value for such widgets.
     */
    public static String getWidgetName(Object widget) throws InvocationTargetException
    {
        widget = resolveObject(widget);
        String name = (String)SageApi.api("GetWidgetName", widget);
        if (name.length() == 0)
            name = (String)SageApi.api("GetWidgetProperty", new Object[]{widget, "ListenerEvent"});

        return name;
    }

    // methods to fetch different widget types

    public static Object getExistingMenu(String menuName)
    {
        // The map getters need an instance from init; they look up by exact widget name.
        return theInstance._getExistingMenu(menuName);
    }

    public static Object getExistingTheme(String themeName)
    {
        return theInstance._getExistingTheme(themeName);
    }

    public static Object getExistingHook(String hookName)
    {
        return theInstance._getExistingHook(hookName);
    }

    public static Object getImportedMenu(String menuName)
    {
        return theInstance._getImportedMenu(menuName);
    }

    public static Object getImportedTheme(String themeName)
    {
        return theInstance._getImportedTheme(themeName);
    }

    public static Object getImportedHook(String hookName)
    {
        return theInstance._getImportedHook(hookName);
    }

    // searches upwards from the named widget to the nearest menu and stores the found path as the widget's name
    public static boolean getPath(String pathWidget) throws InvocationTargetException
    {
        // Rebuilds the instance in debug mode from all widgets, so the lookups below search the
        // whole existing tree and any earlier import state is discarded.
        init();
        Util.debugLog("getPath: " + pathWidget);

        // check if widget exists in menu, theme or hook map
        Object widget = getExistingMenu(pathWidget);
        if (widget == null)
            widget = getExistingTheme(pathWidget);
        if(widget == null)
            widget = getExistingHook(pathWidget);

        if (widget != null)
        {
            // Depth-first search upwards through parents. The stack holds StackWidget entries for
            // the current chain and, below an entry that had several unvisited parents, the List
            // of those parents, whose element 0 is the branch being explored.
            Stack<Object> stack = new Stack<Object>();
            Set<Object> visited = new HashSet<Object>();
            // The search starts at the widget's first parent, so the widget itself is not part of
            // the path it receives.
            Object parent = getParent(widget);
            stack.push(new StackWidget(parent));
            while (!stack.isEmpty())
            {
                StackWidget sw = (StackWidget)stack.peek();
                Object obj = sw.widget;
                visited.add(obj);

                Util.debugLog("Current object: " + getWidgetName(obj), 1);
                // check if top widget of stack is a menu
                String type = SageApi.stringApi("GetWidgetType", obj);
                // Reaching a Menu ends the search with the menu left on top; its pathName stays
                // null, so its full name starts the path.
                if (type.equals("Menu"))
                {
                    break;
                }

                // A widget with siblings gets the shortest prefix ending before a space that no
                // sibling name starts with, plus '*'. For "Show Details Menu" with a sibling "Show
                // Info", "Show" is rejected and "Show Details*" is kept if no sibling starts with
                // it. With no such prefix, or no space in the name, pathName stays null. A widget
                // without siblings becomes just "*".
                Object[] siblings = getSiblings(obj);
                if (siblings.length != 0)
                {
                    String name = getWidgetName(sw.widget);
                    if (name.length() == 0)
                    {
                        name = "Untitled";
                    }
                    int index = name.indexOf(" ");
                    while (index != -1)
                    {
                        boolean unique = true;
                        for (int i = 0; i < siblings.length; ++i)
                        {
                            String siblingName = getWidgetName(siblings[i]);
                            if (name.length() == 0)
                            {
                                name = "Untitled";
                            }
                            if (siblingName.startsWith(name.substring(0, index)))
                            {
                                unique = false;
                                break;
                            }
                        }
                        if (unique)
                        {
                            sw.pathName = name.substring(0, index) + "*";
                            break;
                        }
                        index = name.indexOf(" ", index + 1);
                    }
                }
                else
                    sw.pathName = "*";

                // Parents already visited are skipped, so loops in the widget graph are not
                // followed twice.
                Object[] parents = getParents(obj);
                List<Object> list = new ArrayList<Object>();
		for (Object candidateParent : parents)
                {
                    // check if parents are already visited
                    if (!visited.contains(candidateParent))
                    {
                        list.add(candidateParent);
                        Util.debugLog("Added parent to list: " + getWidgetName(candidateParent), 1);
                    }
                    else
                        Util.debugLog("Parent already visited: " + getWidgetName(candidateParent), 1);
                }
                // Dead end: entries are popped until a List with another untried parent turns up;
                // its first element is dropped and the next parent is pushed. Lists down to one
                // entry are exhausted and popped too. If the stack empties, no menu is reachable.
                if (list.isEmpty())
                {
                    Util.debugLog("List empty", 1);
                    while (!stack.isEmpty())
                    {
                        stack.pop();
                        if (stack.isEmpty())
                            break;
                        if (stack.peek() instanceof List)
                        {
                            Util.debugLog("Current stack top is list", 1);
                            list = (List)stack.peek();
                            if (list.size() == 1)
                            {
                                stack.pop();
                                Util.debugLog("List size is 1, pop list", 1);
                                continue;
                            }
                            list.remove(0);
                            stack.push(new StackWidget(list.get(0)));
                            Util.debugLog("List size is : " + list.size() + " push element 0: " + list.get(0), 1);
                            break;
                        }
                        else
                            Util.debugLog("Current stack top is widget", 1);
                    }

                }
                else
                {
                    // With several unvisited parents, the whole list is pushed beneath the first
                    // one so the others can be tried on backtracking.
                    if (list.size() > 1)
                    {
                        stack.push(list);
                        Util.debugLog("Pushing list", 1);
                    }
                    stack.push(new StackWidget(list.get(0)));
                    Util.debugLog("Pushing parent: " + getWidgetName(list.get(0)), 1);
                }
            }
            // Popping from the top gives the menu first and the starting parent last; for example,
            // an entry "Options*" below "Main Menu" yields "Main Menu/Options*". Lists in between
            // are skipped.
            if (!stack.isEmpty())
            {
                Util.debugLog("Stack not empty, path found !", 1);
                StringBuffer buf = new StringBuffer();
                boolean first = true;
                while (!stack.isEmpty())
                {
                    Object obj = stack.pop();
                    if (obj instanceof List)
                        continue;
                    StackWidget sw = (StackWidget)obj;
                    String name;
                    if (sw.pathName == null)
                        name = getWidgetName(sw.widget);
                    else
                        name = sw.pathName;
                    if (name.length() == 0)
                        name = "Untitled";
                    // escape double quote
                    name = name.replaceAll("\"", "\\\\\"");
                    // A '/' inside a name becomes "!/" so that _findWidget does not split on it;
                    // "A/B" is written as "A!/B".
                    name = name.replaceAll("/", ESCAPED_DELIMITER);
                    // skip leading delimiter
                    if (!first)
                        buf.append("/");
                    else
                        first = false;
                    buf.append(name);
                }
                // The computed path is stored as the widget's own name and replaces its previous
                // name.
                SageApi.api("SetWidgetName", new Object[]{widget, buf.toString()});
                Util.debugLog("Path " + buf.toString() + " found");
                return true;

            }
            else
            {
                Util.debugLog("Stack empty, path not found");
                return false;
            }
        }
        else
            Util.debugLog("Widget " + pathWidget + " not found");
        return false;
    }

    // Debug related methods

    public static void print(Object widget) throws InvocationTargetException
    {
        widget = resolveObject(widget);
        if (widget == null)
            return;
        // print and the two methods below log each widget's name and type at the default debug
        // level; an unresolved path logs nothing.
        StringBuffer buf = new StringBuffer();
        buf.append("name=" + getWidgetName(widget));
        buf.append(" type=" + SageApi.stringApi("GetWidgetType", widget));
        Util.debugLog(buf.toString());
    }

    public static void printChildren(Object parent) throws InvocationTargetException
    {
        parent = resolveObject(parent);
        if (parent == null)
            return;
        Object[] children = getChildren(parent);
        for (int i = 0; i < children.length; i++)
        print(children[i]);
    }

    public static void printParents(Object child) throws InvocationTargetException
    {
        child = resolveObject(child);
        if (child == null)
            return;
        Object[] parents = getParents(child);
        for (int i = 0; i < parents.length; i++)
            print(parents[i]);
    }

    // initialization and "library" helper methods

    private static boolean init() throws InvocationTargetException
    {
        // Debug mode: init(null, null) builds the maps from every widget through GetAllWidgets and
        // treats the imported tree as empty.
        Util.debugLog("Using import library debug mode");
        return init(null,null);
    }

    /**
     * Among the parents of existingChild, finds the one whose name equals parentName, finds the
     * index of existingChild in it by identity, and inserts newChild there (before) or one later
     * (after). For existingChild at index 3, before inserts at 3 and after at 4. Only the first
     * matching parent that holds the child is changed.
     */
    private boolean _linkChildRelative(String parentName, Object newChild, Object existingChild, boolean before) throws InvocationTargetException
    {
        newChild = resolveObject(newChild);
        existingChild = resolveObject(existingChild);
        if (newChild == null || existingChild == null)
            return false;
        Object[] parents = getParents(existingChild);
        // When getParents reports null, nothing is inserted and the parent is logged as not found.
        if (parents != null)
        {
		for (Object parent : parents)
            {
                Util.debugLog("parent: " + getWidgetName(parent), 1);
                if (getWidgetName(parent).equals(parentName))
                {
                    Object[] children = getChildren(parent);
                    printChildren(parent);
                    for (int j = 0; j < children.length; j++)
                    {
                        Util.debugLog("child" + j + ": " + getWidgetName(children[j]), 1);
                        if (children[j] == existingChild)
                        {
                            linkChildAtPosition(parent, newChild, before ? j : j + 1);
                            return true;
                        }
                    }
                }
            }
        }
        else
            Util.debugLog("parent " + parentName + " not found");
        return false;
    }

    private Object _getExistingMenu(String menuName)
    {
        return existingMenus.get(menuName);
    }

    private Object _getExistingTheme(String themeName)
    {
        return existingThemes.get(themeName);
    }

    private Object _getExistingHook(String hookName)
    {
        return existingHooks.get(hookName);
    }

    private Object _getImportedMenu(String menuName)
    {
        return importedMenus.get(menuName);
    }

    private Object _getImportedTheme(String themeName)
    {
        return importedThemes.get(themeName);
    }

    private Object _getImportedHook(String hookName)
    {
        return importedHooks.get(hookName);
    }


    /**
     * Reads through theInstance rather than this; the two are the same object while init's
     * instance is current.
     */
    private Set<Object> getImportedWidgets(String widgetName)
    {
        return theInstance.importedWidgets.get(widgetName);
    }


    /**
     * Resolves a prefixed path: the prefix selects the existing tree ("/STV/") or the imported one
     * ("/Import/" or "/STVi/"), the first segment names a root menu, hook or theme, and TreeSearch
     * searches the rest below that root.
     */
    private Object _findWidget(String path) throws InvocationTargetException
    {
        boolean imported = false;
        if (path.startsWith("/STV/"))
        {
            path = path.substring(5);
            imported = false;
        }
        else if (path.startsWith("/Import/"))
        {
            path = path.substring(8);
            imported = true;
        }
        else if (path.startsWith("/STVi/"))
        {
            path = path.substring(6);
            imported = true;
        }
        else
        {
            Util.debugLog("invalid path " + path);
            return null;
        }

        // "/STVi/" and "/Import/" paths share one cache key; both "/STVi/Main/Ok" and
        // "/Import/Main/Ok" use "/Import/Main/Ok".
        String key = (imported ? "/Import/" : "/STV/") + path;
        Object widget = pathMap.get(key);
        if (widget == null)
        {
            // get first path entry
            int pos = -1;
            // The root ends at the first '/' not preceded by '!'; the loop starts at 1, so a
            // leading '/' never splits. In "Info!/Help/OK" the split is at index 10, the root is
            // "Info!/Help" (unescaped to "Info/Help") and the subpath is "OK".
            for (int i = 1; i < path.length(); i++)
                if (path.charAt(i) == '/' && path.charAt(i - 1) != '!')
                {
                    pos = i;
                    break;
                }

            String rootName = null;

            if (pos == -1)
                rootName = path;
            else
                rootName = path.substring(0, pos);

            // unescape the root
            if(rootName.indexOf(ESCAPED_DELIMITER) != -1)
                rootName = rootName.replaceAll(ESCAPED_DELIMITER, "/");


            // Menus are tried before hooks and hooks before themes, so a menu shadows a hook or
            // theme of the same name.
            Object root = (imported) ? getImportedMenu(rootName) : getExistingMenu(rootName);
            if (root == null)
            {
                root = (imported) ? getImportedHook(rootName) : getExistingHook(rootName);
                if (root == null)
                {
                    root = (imported) ? getImportedTheme(rootName) : getExistingTheme(rootName);
                }
            }

            if (root == null)
            {
                Util.debugLog("root " + rootName + " in path " + path + " not found");
                return null;
            }

            // A path that names only a root returns the root without touching the cache.
            if (pos == -1)
                return root;

            String subPath = path.substring(pos + 1);

            TreeSearch s = new TreeSearch(root);
            widget = s.getWidget(subPath);
            // The result is cached under the tree and the stripped path, even when it is null.
            pathMap.put(key, widget);

        }
        if (widget == null)
            Util.debugLog("widget " + path + " not found");
        return widget;
    }

    /**
     * Unlike the prefixed lookup, this needs no instance state beyond the given root and caches
     * nothing.
     */
    private Object _findWidget(Object root, String path) throws InvocationTargetException
    {
        if (root == null)
        {
            Util.debugLog("ERROR: findWidget(" + path + "): root is null");
            return null;
        }
        TreeSearch s = new TreeSearch(root);
        return s.getWidget(path);
    }


    /**
     * Depth-first deletion with nodes used as a stack whose last element is processed. A node with
     * children pushes them, and a node left without children is detached and removed. Popping it
     * makes the node below it current again, and that node re-reads its now shorter child list, so
     * leaves go first.
     */
    private void _deleteWidgetTree(Object root) throws InvocationTargetException
    {
        if (root == null)
        {
            Util.debugLog("ERROR: deleteWidgetTree(): root is null");
            return;
        }
        List<Object> nodes = new ArrayList<Object>();
        nodes.add(root);
        while (nodes.size() > 0)
        {
            Object curNode = nodes.get(nodes.size() - 1);
            Util.debugLog("current node = " + curNode, 1);
            Object[] children = getChildren(curNode);
            Util.debugLog("children length = " + children.length, 1);
            if (children.length > 0)
            {
                for (int i = 0; i < children.length; i++)
                {
                    Object curChild = children[i];
                    // Linked widgets belong to the existing tree, so they are detached here but
                    // left in place.
                    if (linkedWidgets.contains(curChild))
                    {
                        SageApi.api("RemoveWidgetChild", new Object[]{curNode, curChild});
                        Util.debugLog("child widget " + getWidgetName(curChild) +
                                   " not deleted, unlinked from current node " + getWidgetName(curNode), 1);
                    }
                    else if (nodes.contains(curChild))
                    {
                        // The child is already on the stack, as in a cycle back to an ancestor:
                        // the edge is cut and the current node is deleted at once.
                        SageApi.api("RemoveWidgetChild", new Object[]{curNode, curChild});
                        Util.debugLog("removed loop from widget " + getWidgetName(curChild) + " to widget " + getWidgetName(curNode), 1);
                        nodes.remove(curNode);
                        SageApi.api("RemoveWidget", curNode);
                        Util.debugLog("widget " + getWidgetName(curNode) + " deleted", 1);
                    }
                    else
                    {
                        nodes.add(curChild);
                        Util.debugLog("child widget " + getWidgetName(curChild) + " added to nodes", 1);
                    }
                }
            }
            else
            {
                // Leaf: it is detached from every parent first and only then removed.
                Object[] parents = getParents(curNode);
                for (int i = 0; i < parents.length; i++)
                {
                    Object curParent = parents[i];
                    SageApi.api("RemoveWidgetChild", new Object[]{curParent, curNode});
                    Util.debugLog("child widget " + getWidgetName(curNode) + " unlinked from parent widget " + getWidgetName(curParent), 1);
                }
                nodes.remove(curNode);
                SageApi.api("RemoveWidget", curNode);
                Util.debugLog("widget" + getWidgetName(curNode) + " deleted", 1);
            }
        }
        Util.debugLog("tree deleted", 1);
    }

    // links the imported widget (identified by it's widget name) into the widget tree

    private boolean _link(String importedWidgetName, String pathOfExistingWidget) throws InvocationTargetException
    {
        Util.debugLog("linking " + importedWidgetName + " to " + pathOfExistingWidget, 1);
        // All imported widgets with this name are replaced, not just one.
        Set<Object> placeholderWidgets = getImportedWidgets(importedWidgetName);
        if (placeholderWidgets == null)
        {
            Util.debugLog("ERROR: link source (" + importedWidgetName + ") not found in imported widgets");
            return false;
        }
        // The target goes through the cached findWidget, so it must carry a tree prefix, which
        // link adds.
        Object existingWidget = findWidget(pathOfExistingWidget);
        if (existingWidget == null)
        {
            Util.debugLog("ERROR: link target (" + pathOfExistingWidget + ") not found in existing widgets");
            return false;
        }
        String existingWidgetName = getWidgetName(existingWidget);
        for (Object importedWidget : placeholderWidgets)
        {
            Object[] parents = getParents(importedWidget);
		for (Object curParent : parents)
            {
                // The position is read before removal so the existing widget takes the
                // placeholder's slot; a placeholder at index 2 of a parent is replaced at index 2,
                // and sibling order is kept.
                int pos = getPositionInParent(curParent, importedWidget);
                SageApi.api("RemoveWidgetChild", new Object[]{curParent, importedWidget});
                SageApi.api("InsertWidgetChild", new Object[]{curParent, existingWidget, new Integer(pos)});
            }

            // Recorded so that _deleteWidgetTree unlinks this widget rather than deleting it.
            linkedWidgets.add(existingWidget);
            // The placeholder is removed after it has been detached from every parent.
            SageApi.api("RemoveWidget", importedWidget);

            Util.debugLog("replaced imported widget " + importedWidgetName + " with existing widget " + existingWidgetName, 1);
        }
        return true;

    }


    /**
     * Turns a path string into a widget and passes any other value, including null, through
     * unchanged. A prefixed path that fails is logged and gives null; an unprefixed one such as
     * "Main Menu/Ok" falls back to compatibilityResolveObject.
     */
    private static Object resolveObject(Object object) throws InvocationTargetException
    {
        Object resolvedObject = null;
        if (object instanceof String)
        {
            String path = (String)object;
            // findWidget logs an unprefixed path as invalid before the fallback retries it with
            // each prefix.
            resolvedObject = findWidget(path);
            if(resolvedObject == null)
            {
                if (path.startsWith("/STV/")
                || path.startsWith("/Import/") )
                {
                    Util.debugLog("widget path " + path + " not found");
                    return null;
                }
                else
                {
                    return compatibilityResolveObject(path);
                }
            }
        }
        else
        {
            resolvedObject = object;
        }
        return resolvedObject;
    }

    /**
     * Tries the path under the existing tree first and then under the imported one, so a path
     * present in both resolves to the existing widget.
     */
    private static Object compatibilityResolveObject(String path) throws InvocationTargetException
    {
        Object resolvedObject = null;
        String newPath = "/STV/" + path;
        resolvedObject = findWidget(newPath);
        if (resolvedObject == null)
        {
            newPath = "/Import/" + path;
            resolvedObject = findWidget(newPath);
        }
        if(resolvedObject == null)
        {
            Util.debugLog("widget path " + path + " not found");
            return null;
        }
        Util.debugLog("found widget path " + path + " in compatibility mode");
        return resolvedObject;
    }

    /**
     * Indexes the given widgets: the Menu, Theme and Hook widgets of each tree go into name maps
     * through the Sage FilterByMethod call, and every imported widget goes into importedWidgets.
     */
    private void initializeWidgets(Object[] existing, Object[] imported) throws InvocationTargetException
    {
        // A null existing array selects debug mode, and any imported array passed with it is
        // ignored.
        if (existing == null)
        {
            // debug mode
            existing = (Object[])SageApi.api("GetAllWidgets");
            imported = new Object[0];
        }

        Object[] existingMenuWidgets = (Object[])SageApi.api("FilterByMethod",
                new Object[]
                {existing, "GetWidgetType", "Menu", new Boolean(true)});
        Object[] existingThemeWidgets = (Object[])SageApi.api("FilterByMethod",
                new Object[]
                {existing, "GetWidgetType", "Theme", new Boolean(true)});
        Object[] existingHookWidgets = (Object[])SageApi.api("FilterByMethod",
                new Object[]
                {existing, "GetWidgetType", "Hook", new Boolean(true)});
        Object[] importedMenuWidgets = (Object[])SageApi.api("FilterByMethod",
                new Object[]
                {imported, "GetWidgetType", "Menu", new Boolean(true)});
        Object[] importedThemeWidgets = (Object[])SageApi.api("FilterByMethod",
                new Object[]
                {imported, "GetWidgetType", "Theme", new Boolean(true)});
        Object[] importedHookWidgets = (Object[])SageApi.api("FilterByMethod",
                new Object[]
                {imported, "GetWidgetType", "Hook", new Boolean(true)});

        Util.debugLog("STV contains  " + existing.length + " widgets");
        Util.debugLog("Import contains  " + imported.length + " widgets");

        //Debug output
        Util.debugLog("existingMenus: " + existingMenuWidgets.length, 1);
        Util.debugLog("existingThemes: " + existingThemeWidgets.length, 1);
        Util.debugLog("existingHooks: " + existingHookWidgets.length, 1);

        Util.debugLog("importedMenus: " + importedMenuWidgets.length, 1);
        Util.debugLog("importedThemes: " + importedThemeWidgets.length, 1);
        Util.debugLog("importedHooks: " + importedHookWidgets.length, 1);

        // put all menus, theme, hooks into a map

	for (Object widget : existingMenuWidgets)
        {
            // skip an empty main menu so it is not used as a path root
            if (getWidgetName(widget).equalsIgnoreCase("Main Menu") && getChildren(widget).length == 0)
                Util.debugLog("ignoring empty main menu", 1);
            else
                existingMenus.put(getWidgetName(widget), widget);
        }

	// Names are map keys, so of several widgets with the same name only the last one put is kept,
	// here and in the other type maps.
	for (Object widget : existingThemeWidgets)
            existingThemes.put(getWidgetName(widget), widget);

	for (Object widget : existingHookWidgets)
            existingHooks.put(getWidgetName(widget), widget);

	for (Object widget : importedMenuWidgets)
            importedMenus.put(getWidgetName(widget), widget);

	for (Object widget : importedThemeWidgets)
            importedThemes.put(getWidgetName(widget), widget);

	for (Object widget : importedHookWidgets)
            importedHooks.put(getWidgetName(widget), widget);

	// Unlike the type maps, this groups duplicates: each name maps to the set of all imported
	// widgets carrying it, menus, themes and hooks included.
	for (Object widget : imported)
        {
            String name = getWidgetName(widget);
            Set<Object> widgets = importedWidgets.get(name);
            if (widgets == null)
            {
                widgets = new HashSet<Object>();
                importedWidgets.put(name, widgets);
            }
            widgets.add(widget);
        }
    }

    // no-op, always returns true
    public static boolean linkWidgets()
    {
        return true;
    }

    /**
     * Converts a path written with a caller-chosen delimiter into the '/' form. The delimiter is
     * used as a regular expression, so a character with regex meaning must be given escaped. With
     * ":", the path "Info/Help::OK" becomes "Info/Help:Untitled:OK", then
     * "Info!/Help:Untitled:OK", then "Info!/Help/Untitled/OK".
     */
    public static boolean defineLink(String importedWidget, String pathOfWidgetToLink, String delimiter) throws InvocationTargetException
    {
        // check for empty nodes in path, if any, replace them by "Untitled" nodes
        if (Pattern.compile(delimiter + delimiter).matcher(pathOfWidgetToLink).find())
            pathOfWidgetToLink = pathOfWidgetToLink.replaceAll(delimiter + delimiter, delimiter + "Untitled" + delimiter);

        // escape path (replace "/" in path with special char sequence, replace delimiter sign with "/"
        String newPathStr = pathOfWidgetToLink.replaceAll("/", ESCAPED_DELIMITER);
        // Real slashes are escaped before the delimiters become slashes; in the other order the
        // two could no longer be told apart.
        newPathStr = newPathStr.replaceAll(delimiter, "/");

        // No tree prefix is added here, because link adds "/STV/".
        return defineLink(importedWidget, newPathStr);
    }

    /**
     * Same conversion as defineLink with a delimiter, then a lookup in the existing tree.
     */
    public static Object findExistingWidget(String path,String delimiter) throws InvocationTargetException{
        if (Pattern.compile(delimiter + delimiter).matcher(path).find())
            path = path.replaceAll(delimiter + delimiter, delimiter + "Untitled" + delimiter);

        String newPathStr = path.replaceAll("/", ESCAPED_DELIMITER);
        newPathStr = newPathStr.replaceAll(delimiter, "/");
        return findWidget("/STV/" + newPathStr);
    }

    /**
     * Same conversion as defineLink with a delimiter, then a lookup in the imported tree.
     */
    public static Object findImportedWidget(String path,String delimiter) throws InvocationTargetException {
        if (Pattern.compile(delimiter + delimiter).matcher(path).find())
            path = path.replaceAll(delimiter + delimiter, delimiter + "Untitled" + delimiter);

        String newPathStr = path.replaceAll("/", ESCAPED_DELIMITER);
        newPathStr = newPathStr.replaceAll(delimiter, "/");
        return findWidget("/Import/" + newPathStr);
    }
    /**
     * Same conversion as defineLink with a delimiter, then a search below the given root, with no
     * prefix and no cache.
     */
    public static Object findWidget(Object root, String path, String delimiter) throws InvocationTargetException
    {
        if (Pattern.compile(delimiter + delimiter).matcher(path).find())
            path = path.replaceAll(delimiter + delimiter, delimiter + "Untitled" + delimiter);

        String newPathStr = path.replaceAll("/", ESCAPED_DELIMITER);
        newPathStr = newPathStr.replaceAll(delimiter, "/");
        return findWidget(root, newPathStr);
    }


    // link imported widget and existing widget
    public static boolean defineLink(String placeHolderWidgetName, String pathOfWidgetToLink) throws InvocationTargetException
    {
        // Delegates to link, which adds the "/STV/" prefix when the path has none.
        return link(placeHolderWidgetName, pathOfWidgetToLink);
    }

    /**
     * The path must already use '/' separators and "!/" for literal slashes; only the tree prefix
     * is added.
     */
    public static Object findExistingWidget(String path) throws InvocationTargetException
    {
        return findWidget("/STV/" + path);
    }

    /**
     * Same as findExistingWidget, but resolves the path in the imported tree.
     */
    public static Object findImportedWidget(String path) throws InvocationTargetException
    {
        return findWidget("/Import/" + path);
    }

}
