package df.sageutils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a widget below a root by a path of widget names, one "/" segment a level. "!/" inside a
 * segment stands for "/". A segment "Untitled" also matches an empty name, "text*" a name that
 * starts with "text" and "*" any name. When several children match, each is tried in turn.
 */
public class TreeSearch
{
    private Object root;

    public TreeSearch(Object root)
    {
        this.root = root;
    }

    public Object getWidget(String path) throws InvocationTargetException
    {
        return find(root, splitPath(path), 0);
    }

    private static List<String> splitPath(String path)
    {
        List<String> segments = new ArrayList<String>();
        int start = 0;
        // Runs to path.length() inclusive so the last segment is added without a trailing "/".
        for (int i = 0; i <= path.length(); i++)
        {
            // A "/" right after "!" is escaped and does not split.
            if (i == path.length() || (path.charAt(i) == '/' && (i == 0 || path.charAt(i - 1) != '!')))
            {
                // Skips empty segments, so a leading "/" or "//" adds none: "/Main//Item" gives
                // two segments.
                if (i > start)
                    segments.add(path.substring(start, i).replace(Import.ESCAPED_DELIMITER, "/"));
                start = i + 1;
            }
        }
        return segments;
    }

    /**
     * Depth first: the first child whose whole subtree matches the rest of the path wins. A
     * matching child that leads nowhere gives null, and the next child is tried.
     */
    private static Object find(Object parent, List<String> segments, int level) throws InvocationTargetException
    {
        if (level == segments.size())
            return parent;
        for (Object child : Import.getChildren(parent))
        {
            if (matches(segments.get(level), Import.getWidgetName(child)))
            {
                Object widget = find(child, segments, level + 1);
                if (widget != null)
                    return widget;
            }
        }
        return null;
    }

    private static boolean matches(String segment, String name)
    {
        // Otherwise "Untitled" falls through to plain equality, so it also matches a widget
        // actually named "Untitled".
        if (segment.equals("Untitled") && name.length() == 0)
            return true;
        // A lone "*" leaves an empty prefix, which every name starts with.
        if (segment.endsWith("*"))
            return name.startsWith(segment.substring(0, segment.length() - 1));
        return segment.equals(name);
    }
}
