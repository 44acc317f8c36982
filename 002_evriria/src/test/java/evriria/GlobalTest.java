/*
 * Exercises Global's helpers with the Host test setup: settings are set and read with Host.set and
 * Host.get, files are created under Host.DIR, media files and albums are SageTV.Item objects, and
 * ExtenderCommandServer prints the extender commands it receives. The tests cover version
 * reporting, powering off extenders, path filters, encoder numbers, property files, copying menu
 * settings, moving media files, playlist bookmarks and file name escaping.
 */
package evriria;

import static evriria.Host.DIR;
import static evriria.Host.get;
import static evriria.Host.mediaFile;
import static evriria.Host.set;
import static evriria.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Authenticator;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import sage.ExtenderCommandServer;
import sage.SageTV;
import sage.SageTV.Item;

class GlobalTest
{
    /** Runs the code against the ExtenderCommand stand-in and gives what was printed. */
    private static String withServer(Runnable code) throws Exception
    {
        // The server is stopped and System.out restored in finally, so a failing run leaves
        // neither the server running nor the console redirected.
        HttpServer server = ExtenderCommandServer.start();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            code.run();
        }
        finally
        {
            System.setOut(out);
            server.stop(0);
        }
        return buffer.toString();
    }

    @Test
    void mainPrintsTheVersionsAndPowersOffTheExtender() throws Exception
    {
        String printed = withServer(() -> Global.main(new String[0]));
        String spec = System.getProperty("java.specification.version");
        // A spec version such as 1.8 becomes 8 and newer ones such as 17 stay as they are,
        // matching the single major number that main prints.
        String major = spec.startsWith("1.") ? spec.substring(2) : spec;
        assertTrue(printed.contains("java version = " + major + "\n"), printed);
        assertTrue(printed.contains("jar version  = 6.3.8"), printed);
        // main ends by sending exit with an empty context.
        assertTrue(printed.contains("ExtenderCommand: user=user context= command=exit"), printed);
    }

    @Test
    void javaVersionReadsTheOldNumbering()
    {
        String version = System.getProperty("java.version");
        // Under the old numbering 1.8.0_292 yields major 8; the real property is put back
        // afterwards because other code reads it.
        System.setProperty("java.version", "1.8.0_292");
        try
        {
            assertEquals(8, Global.getJavaVersion());
        }
        finally
        {
            System.setProperty("java.version", version);
        }
    }

    @Test
    void powerOffExtenderSendsTheContextWithCredentials() throws Exception
    {
        String printed = withServer(() -> Global.powerOffExtender("kitchen"));
        assertTrue(printed.contains("ExtenderCommand: user=user context=kitchen command=exit"), printed);

        // the credentials are settings, and only the web server gets them
        set("evriria/webserver_user", "admin");
        withServer(() -> Global.powerOffExtender("hall"));
        set("evriria/webserver_user", null);
        // The Authenticator installed by the call stays in place: it gives user admin for host
        // server on port 8080 and null for host elsewhere.
        assertEquals("admin", Authenticator.requestPasswordAuthentication("server", null, 8080, "http", "", "basic").getUserName());
        assertNull(Authenticator.requestPasswordAuthentication("elsewhere", null, 8080, "http", "", "basic"));
    }

    @Test
    void filterByPathIncludesOrExcludesByDirectoryPrefix() throws Exception
    {
        File tv = new File(DIR, "filter/tv");
        Item news = mediaFile(new File(tv, "news.mpg"));
        Item film = mediaFile(new File(DIR, "filter/movies/film.mpg"));
        Vector<Object> files = new Vector<Object>(Arrays.asList(news, film));
        List<String> filters = Arrays.asList(tv.getPath());

        // Include mode keeps files whose path starts with a filter directory and exclude mode
        // keeps the others; arrays and Vectors are both accepted, and an empty filter list
        // excludes nothing.
        assertEquals(Arrays.asList(news), Global.filterMediaFilesByPath(files, filters, false));
        assertEquals(Arrays.asList(film), Global.filterMediaFilesByPath(files.toArray(), filters, true));
        assertEquals(2, Global.filterMediaFilesByPath(files, Collections.<String>emptyList(), true).size());

        Item tvAlbum = new Item().set("GetAlbumTracks", new Object[]{news});
        Item emptyAlbum = new Item().set("GetAlbumTracks", new Object[0]);
        // An album is judged by its tracks: tvAlbum's only track lies under tv, and the album with
        // no tracks is not kept.
        assertEquals(Arrays.asList(tvAlbum), Global.filterAlbumsByPath(new Object[]{tvAlbum, emptyAlbum}, filters, false));
    }

    @Test
    void starRatingIsTheMiscBeforeTheFirstComma() throws Exception
    {
        // The rating is GetShowMisc up to the first comma, or the whole text when there is no
        // comma.
        assertEquals("***", Global.getStarRating(new Item().set("GetShowMisc", "***, Drama")));
        assertEquals("**", Global.getStarRating(new Item().set("GetShowMisc", "**")));
    }

    @Test
    void encodersAreNumberedFromOne() throws Exception
    {
        SageTV.HOST.set("GetActiveCaptureDevices", new String[]{"Tuner", "Card #1", "Card #2"});
        // The number is the device's index plus one: the encoding names Card #2, the third device,
        // so 3, and Tuner, the first, gives 1.
        assertEquals(3, Global.getMediaFileEncoder(new Item().set("GetMediaFileEncoding", "Card #2 MPEG-2")));
        assertEquals(1, Global.getMediaFileEncoder(new Item().set("GetMediaFileEncoding", "Tuner MPEG-2")));
        // a device without "#" does not claim an encoding that names a numbered device
        assertEquals(-1, Global.getMediaFileEncoder(new Item().set("GetMediaFileEncoding", "Tuner #5")));

        Item airing = new Item();
        SageTV.HOST.set("GetScheduledRecordingsForDevice Card #1", new Object[]{new Item(), airing});
        // The scheduled encoder is the device whose recording list holds the airing: Card #1 is
        // second, so 2, and an airing in no list gives -1.
        assertEquals(2, Global.getScheduledEncoder(airing));
        assertEquals(-1, Global.getScheduledEncoder(new Item()));
    }

    @Test
    void propertyFilesAreWrittenAndReadWithDefaults() throws Exception
    {
        String file = new File(DIR, "global.properties").getPath();
        Properties props = new Properties();
        props.setProperty("size", "large");
        // The file gets props plus a comment line; loading with defaults fills in keys the file
        // lacks, and a missing file loads as null.
        Global.writePropertyFile(file, props, "comment");
        Properties defaults = new Properties();
        defaults.setProperty("color", "blue");

        assertEquals("large", Global.getPropertyFileValue(file, "size"));
        assertEquals("blue", Global.loadPropertyFile(file, defaults).getProperty("color"));
        assertNull(Global.loadPropertyFile(new File(DIR, "missing.properties").getPath()));
    }

    @Test
    void currentPropertyFileFollowsTheSettingsAndTheHost() throws Exception
    {
        String dir = DIR.getPath() + File.separator;
        try
        {
            // Sage.properties is used by default, SageClient.properties when the client setting is
            // TRUE or the host is a client, clients/local.properties for a remote UI that is not a
            // client, and evriria/property_file_location as given once it is set.
            assertEquals(dir + "Sage.properties", Global.getCurrentPropertyFile());
            set("client", "TRUE");
            assertEquals(dir + "SageClient.properties", Global.getCurrentPropertyFile());
            set("client", null);
            SageTV.HOST.set("IsRemoteUI", true);
            assertEquals(dir + "clients" + File.separator + "local.properties", Global.getCurrentPropertyFile());
            SageTV.HOST.set("IsClient", true);
            assertEquals(dir + "SageClient.properties", Global.getCurrentPropertyFile());
            set("evriria/property_file_location", "/custom.properties");
            assertEquals("/custom.properties", Global.getCurrentPropertyFile());
        }
        finally
        {
            set("evriria/property_file_location", null);
            // Both host flags are reset in finally, so later tests start with both false.
            SageTV.HOST.set("IsClient", false).set("IsRemoteUI", false);
        }
    }

    @Test
    void menuPropertiesAreSavedLoadedAndCloned() throws Exception
    {
        set("evriria/MainMenu/TV/visible", "true");
        set("evriria/DynamicSubMenu/TV/order", "2");
        set("evriria/other", "x");
        String file = new File(DIR, "menu.properties").getPath();
        // Only keys under evriria/MainMenu and evriria/DynamicSubMenu are saved, and evriria/other
        // is left out.
        Global.saveMainMenuProperties(file);
        Properties saved = Global.loadPropertyFile(file);
        assertEquals("true", saved.getProperty("evriria/MainMenu/TV/visible"));
        assertEquals("2", saved.getProperty("evriria/DynamicSubMenu/TV/order"));
        assertNull(saved.getProperty("evriria/other"));

        saved.setProperty("evriria/MainMenu/TV/visible", "false");
        saved.setProperty("evriria/DynamicSubMenu/TV/order", "5");
        Global.writePropertyFile(file, saved);
        // With a prefix list only matching keys are applied, so MainMenu visible becomes false
        // while DynamicSubMenu order stays 2; the call without a list applies every key and gives
        // 5.
        Global.loadAndSetProperties(Arrays.asList("evriria/MainMenu"), file);
        assertEquals("false", get("evriria/MainMenu/TV/visible"));
        assertEquals("2", get("evriria/DynamicSubMenu/TV/order"));
        Global.loadAndSetProperties(file);
        assertEquals("5", get("evriria/DynamicSubMenu/TV/order"));

        // Cloning copies one menu's settings onto the other: MainMenu's visible=false to
        // DynamicSubMenu, then DynamicSubMenu's order=5 to MainMenu, and cloneProperties does the
        // same for any two prefixes.
        Global.cloneMainMenuProperties();
        assertEquals("false", get("evriria/DynamicSubMenu/TV/visible"));
        Global.cloneDynamicSubMenuProperties();
        assertEquals("5", get("evriria/MainMenu/TV/order"));
        Global.cloneProperties("evriria/MainMenu/", "evriria/Backup/");
        assertEquals("false", get("evriria/Backup/TV/visible"));
    }

    @Test
    void movedMediaFileIsAnEqualCopy() throws Exception
    {
        File source = new File(DIR, "move/source");
        // The media file has two segment files, and only the first is given a set modification
        // time.
        Item mediaFile = mediaFile(new File(source, "show-0.mpg"), new File(source, "show-1.mpg"));
        new File(source, "show-0.mpg").setLastModified(1000000000000L);
        File dest = new File(DIR, "move/dest");
        dest.mkdirs();

        // Each copy lands in dest with the same bytes and the same modification time as its
        // source.
        File[] copies = Global.moveMediaFile(mediaFile, dest.getPath());
        assertEquals(2, copies.length);
        for (File copy : copies)
        {
            File original = new File(source, copy.getName());
            assertEquals(dest, copy.getParentFile());
            assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath())));
            assertEquals(original.lastModified(), copy.lastModified());
        }
        // Both rewrites of the second copy make the comparison with the original fail.
        assertTrue(Global.compareMediaFileCopy(mediaFile, copies));

        write(copies[1], "data of show-1.mpX");
        assertFalse(Global.compareMediaFileCopy(mediaFile, copies));
        write(copies[1], "other");
        assertFalse(Global.compareMediaFileCopy(mediaFile, copies));
        // Moving to a directory that does not exist gives null.
        assertNull(Global.moveMediaFile(mediaFile, new File(DIR, "move/missing").getPath()));
    }

    @Test
    void bookmarksAreKeptPerPlaylist() throws Exception
    {
        Item playlist = new Item().set("GetName", "Party");
        // The host reports playlist Party at index 4 and media time 61000.
        SageTV.HOST.set("GetCurrentPlaylist", playlist).set("GetCurrentPlaylistIndex", 4).set("GetMediaTime", 61000L);
        Global.createBookmark();
        // The stored index is the playlist index plus one, so 4 gives 5, and the time is kept as
        // reported.
        assertEquals(5, Global.getBookmarkIndex(playlist));
        assertEquals(61000L, Global.getBookmarkTime(playlist));

        // resetBookmark stores index 1 in evriria/bookmark_index/Party; clearBookmark removes the
        // setting, after which the index reads as 1 and the time as 0.
        Global.resetBookmark(playlist);
        assertEquals(1, Global.getBookmarkIndex(playlist));
        assertEquals("1", get("evriria/bookmark_index/Party"));
        Global.createBookmark();
        Global.clearBookmark(playlist);
        assertNull(get("evriria/bookmark_index/Party"));
        assertEquals(1, Global.getBookmarkIndex(playlist));
        assertEquals(0L, Global.getBookmarkTime(playlist));

        set("evriria/bookmark_index/Party", "not a number");
        // Text that is not a number also reads as index 1.
        assertEquals(1, Global.getBookmarkIndex(playlist));
    }

    @Test
    void escapeFilenameReplacesForbiddenCharacters()
    {
        // Each of \ / : * ? " < > | becomes a space.
        assertEquals("a b c d e f g h i j", Global.escapeFilename("a\\b/c:d*e?f\"g<h>i|j"));
    }
}
