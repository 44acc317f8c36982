/*
 * Checks picture browsing on a small tree of files written under the working folder. Pictures.init
 * takes the media items, a list of paths and a flag; getInfoForPath then returns the entries of
 * one folder level, sorted by Name or Date, and the entry methods are reached by name through
 * Host.call. Each test that calls init ends with release, while the thumbnail test needs only an
 * item's segment file.
 */
package evriria;

import static evriria.Host.DIR;
import static evriria.Host.call;
import static evriria.Host.mediaFile;
import static evriria.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import sage.SageTV.Item;

class PicturesTest
{
    private static final File PICTURES = new File(DIR, "pictures");
    private static final File PRIVATE = new File(DIR, "private");

    private static Item picture(File dir, String title, long time) throws Exception
    {
        // The title is also the path below dir, so Trips/Beach/a.jpg lands in
        // pictures/Trips/Beach; time is the start time that the Date orders below follow.
        return mediaFile(new File(dir, title)).set("GetShowTitle", title).set("GetFileStartTime", time);
    }

    private static List<Object> labels(String path, String sortBy, String orderBy) throws Exception
    {
        List<Object> labels = new ArrayList<Object>();
        for (Object info : Pictures.getInfoForPath(path, sortBy, orderBy))
            labels.add(call(Pictures.class, "getLabel", info));
        return labels;
    }

    @Test
    void filtersDropExcludedFilesEverywhere() throws Exception
    {
        Item beach = picture(PICTURES, "Trips/Beach/a.jpg", 1);
        Item secret = picture(PRIVATE, "Trips/Beach/s.jpg", 2);
        Object[] files = {beach, secret};

        // With the flag true the listed path is excluded: s.jpg disappears, and Trips stays
        // because a.jpg still fills it.
        Pictures.init(files, Arrays.asList(PRIVATE.getPath()), Boolean.TRUE);
        assertEquals(Arrays.asList("Trips"), labels("", "Name", "Ascending"));
        assertEquals(Arrays.asList("a.jpg"), labels("Trips/Beach", "Name", "Ascending"));

        // With the flag false only the listed paths are kept; the upper-cased path still matches,
        // so Beach shows s.jpg alone.
        Pictures.init(files, Arrays.asList(PRIVATE.getPath().toUpperCase()), Boolean.FALSE);
        assertEquals(Arrays.asList("Trips"), labels("", "Name", "Ascending"));
        assertEquals(Arrays.asList("s.jpg"), labels("Trips/Beach", "Name", "Ascending"));

        Pictures.init(files, new ArrayList<String>(), Boolean.FALSE);
        // An empty include list keeps nothing, not even a folder.
        assertEquals(Arrays.asList(), labels("", "Name", "Ascending"));
        Pictures.release();
    }

    @Test
    void foldersCountSortAndPickThumbnails() throws Exception
    {
        Item a = picture(PICTURES, "Trips/Beach/a.jpg", 2);
        Item b = picture(PICTURES, "Trips/Beach/b.jpg", 1);
        Item c = picture(PICTURES, "Trips/City/c.jpg", 3);
        Item cityThumb = picture(PICTURES, "Trips/City/folder", 4);
        Item root = picture(PICTURES, "root.jpg", 5);
        Item zoo = picture(PICTURES, "Zoo/z.jpg", 0);
        Pictures.init(new Object[]{a, b, c, cityThumb, root, zoo}, null, Boolean.FALSE);

        // Folders come before files in every order here, so root.jpg stays last.
        assertEquals(Arrays.asList("Trips", "Zoo", "root.jpg"), labels("", "Name", "Ascending"));
        assertEquals(Arrays.asList("Trips", "Zoo", "root.jpg"), labels("", "Date", "Descending"));
        // Zoo's only picture has time 0, older than everything under Trips, so Ascending puts Zoo
        // first and Descending puts Trips first.
        assertEquals(Arrays.asList("Zoo", "Trips", "root.jpg"), labels("", "Date", "Ascending"));
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), labels("Trips/Beach", "Name", "Descending"));
        // b.jpg has time 1 and a.jpg time 2, so Date Ascending gives the same order as Name
        // Descending.
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), labels("Trips/Beach", "Date", "Ascending"));
        assertEquals(Arrays.asList(), labels("Trips/Nowhere", "Name", "Ascending"));

        List<?> rootInfos = Pictures.getInfoForPath("", "Name", "Ascending");
        Object trips = rootInfos.get(0);
        assertTrue((Boolean)call(Pictures.class, "isFolder", trips));
        assertFalse((Boolean)call(Pictures.class, "isFolder", rootInfos.get(2)));
        assertEquals(root, call(Pictures.class, "getMediafile", rootInfos.get(2)));
        // The two folder entries are dropped, which leaves only root.
        assertEquals(Arrays.asList(root), call(Pictures.class, "getPictureMediafiles", rootInfos));
        // Trips holds four items, but the one named folder is not counted, giving 3.
        assertEquals(3, call(Pictures.class, "getPictureCount", trips));

        List<?> tripsInfos = Pictures.getInfoForPath("Trips", "Name", "Ascending");
        // Trips is expected to show b from Beach and c from City, not City's folder item; inside
        // City that item is the only thumbnail, and Beach gives b before a.
        assertEquals(Arrays.asList(b, c), call(Pictures.class, "getFolderThumbnails", trips));
        assertEquals(Arrays.asList(cityThumb), call(Pictures.class, "getFolderThumbnails", tripsInfos.get(1)));
        assertEquals(Arrays.asList(b, a), call(Pictures.class, "getFolderThumbnails", tripsInfos.get(0)));
        Pictures.release();
    }

    @Test
    void thumbnailPathIsKeptOnceTheThumbnailExists() throws Exception
    {
        // From the segment path shots/day_1 (a).jpg the test expects the name shotsday1ajpg, with
        // the separator, underscore, spaces, brackets and dot dropped and .jpg added.
        Item shot = new Item().set("GetSegmentFiles", new File[]{new File("shots", "day_1 (a).jpg")});
        String expected = new File(DIR, "GeneratedThumbnails/shotsday1ajpg.jpg").getPath();
        // While no thumbnail file exists there is no path and nothing to delete.
        assertNull(Pictures.getThumbnailPath(shot));
        assertFalse(Pictures.thumbnailExists(shot));
        assertFalse(Pictures.deleteThumbnail(shot));

        write(new File(expected), "thumbnail");
        assertEquals(expected, Pictures.getThumbnailPath(shot));
        assertTrue(Pictures.thumbnailExists(shot));
        assertTrue(Pictures.deleteThumbnail(shot));
        assertFalse(Pictures.thumbnailExists(shot));
        // Once found, the path is still returned after the file is deleted.
        assertEquals(expected, Pictures.getThumbnailPath(shot));
    }
}
