/*
 * Calls jobs of Import and of the evriria classes once each against a small world built in the
 * working folder: widgets, host properties, media files with written segments, pictures and an RSS
 * file. main makes the folders first, then runs the widget jobs and the evriria jobs in that
 * order. Host answers are set on SageTV.HOST or reached through SageTV.api, and each job prints
 * one numbered line, so the output reads as jobs 1 to 25.
 */
package example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import df.sageutils.Import;
import evriria.AlbumArtCache;
import evriria.Comskip;
import evriria.CustomInit;
import evriria.EditBuffer;
import evriria.Genres;
import evriria.Global;
import evriria.IMDBCache;
import evriria.Pictures;
import evriria.RSSTicker;
import evriria.Recordings;
import net.sf.sageplugins.rssnewsfeed.GetRssNews;
import net.sf.sageplugins.rssnewsfeed.NewsFeed;
import net.sf.sageplugins.sageimdb.DbObject;
import sage.ExtenderCommandServer;
import sage.SageTV;
import sage.SageTV.Item;

/**
 * Does the host's part: fills the host stand-in with a small world in the working folder, then
 * calls each job once and prints one line a job.
 */
public class Example
{
    private static final File DIR = new File(System.getProperty("user.dir"));
    private static final File MCE = new File(DIR, "STVs/SageTV3/SageMCE");

    public static void main(String[] args) throws Exception
    {
        // The same two folders are made by the tests' Host helper.
        MCE.mkdirs();
        new File(DIR, "GeneratedThumbnails").mkdirs();
        importJobs();
        evririaJobs();
    }

    private static void importJobs() throws Exception
    {
        // The existing tree is Main Menu, Info Panel, Show Details, Details Theme; Imported Menu
        // holds only placeholder, which the link below points at Info Panel.
        Object mainMenu = widget("Menu", "Main Menu");
        Object panel = child(mainMenu, "Panel", "Info Panel");
        Object item = child(panel, "Item", "Show Details");
        Object theme = child(item, "Theme", "Details Theme");
        Object importedMenu = widget("Menu", "Imported Menu");
        Object placeholder = child(importedMenu, "Item", "placeholder");
        Object[] existing = {mainMenu, panel, item, theme};
        Object[] imported = {importedMenu, placeholder};

        // Existing widgets go first and imported ones second; finished ends the session after job
        // 4 and again after job 6.
        Import.init(existing, imported);
        // The target path uses the > passed as the last argument as its separator.
        Import.defineLink("placeholder", "Main Menu>Info Panel", ">");
        job(1, "link: Imported Menu holds " + names(Import.getChildren(importedMenu)));
        // Existing widgets are found by a path beginning /STV/, imported ones by a path beginning
        // at the imported root.
        job(2, "findWidget: " + Import.getWidgetName(Import.findWidget("/STV/Main Menu/Info Panel/Show Details"))
                + ", findImportedWidget: " + Import.getWidgetName(Import.findImportedWidget("Imported Menu/Info Panel"))
                + ", getExistingTheme: " + Import.getWidgetName(Import.getExistingTheme("Details Theme")));
        Object extra = widget("Item", "Extra");
        // extra goes into Info Panel ahead of Show Details, so the printed children and position
        // reflect the insert.
        Import.linkChildBefore("Info Panel", extra, "/STV/Main Menu/Info Panel/Show Details");
        job(3, "linkChildBefore: Info Panel holds " + names(Import.getChildren(panel))
                + ", position of Show Details " + Import.getPositionInParent(panel, item)
                + ", parents of Info Panel " + names(Import.getParents(panel)));
        Import.unlinkChild(panel, extra);
        Import.deleteWidgetTree(importedMenu);
        // Printed after the imported tree is deleted, so the parents show what still holds Info
        // Panel.
        job(4, "deleteWidgetTree: Info Panel still under " + names(Import.getParents(panel)));
        Import.finished();

        // The return of getPath is not used; job 5 reads the theme's name afterwards and looks it
        // up as a /STV/ path.
        Import.getPath("Details Theme");
        String path = Import.getWidgetName(theme);
        job(5, "getPath: " + path + " finds " + Import.getWidgetName(Import.findWidget("/STV/" + path)));
        job(6, "print, printChildren, printParents:");
        // Job 6's line only heads whatever these three calls output.
        Import.print(panel);
        Import.printChildren(panel);
        Import.printParents(panel);
        Import.finished();
    }

    private static void evririaJobs() throws Exception
    {
        // The extender command server runs only while jobs 7 and 8 are called.
        HttpServer server = ExtenderCommandServer.start();
        job(7, "Global.main:");
        Global.main(new String[0]);
        job(8, "powerOffExtender(\"living-room\"):");
        Global.powerOffExtender("living-room");
        server.stop(0);

        File tv = new File(DIR, "media/tv");
        File movies = new File(DIR, "media/movies");
        // Two recordings of one segment each: news in media/tv from encoder #2, film in
        // media/movies from encoder #1.
        Item news = mediaFile(tv, "news", "Hauppauge #2 MPEG-2");
        Item film = mediaFile(movies, "film", "Hauppauge #1 MPEG-2");
        // Only news lies under the included tv folder; the line prints how many of the two items
        // pass.
        job(9, "filterMediaFilesByPath(include " + tv + "): "
                + Global.filterMediaFilesByPath(new Vector<Object>(Arrays.asList(news, film)), Arrays.asList(tv.getPath()), false).size()
                + " of 2");
        // The airing points at film as its recording and is reused by jobs 10, 11, 19 and 25.
        Item airing = new Item().set("GetShowMisc", "***, Drama").set("GetAiringTitle", "The Film")
                .set("GetMediaFileForAiring", film)
                .set("GetShow", new Item().set("GetShowTitle", "The Film").set("GetShowEpisode", "Pilot"));
        job(10, "getStarRating: " + Global.getStarRating(airing));
        // For a call that takes an argument, the HOST key is the call name followed by that
        // argument, so only Hauppauge #1 has the airing scheduled.
        SageTV.HOST.set("GetActiveCaptureDevices", new String[]{"Hauppauge #1", "Hauppauge #2"});
        SageTV.HOST.set("GetScheduledRecordingsForDevice Hauppauge #1", new Object[]{airing});
        job(11, "getMediaFileEncoder: " + Global.getMediaFileEncoder(news) + ", getScheduledEncoder: "
                + Global.getScheduledEncoder(airing));

        Properties defaults = new Properties();
        defaults.setProperty("color", "blue");
        Properties props = new Properties();
        props.setProperty("size", "large");
        String propFile = new File(DIR, "extra.properties").getPath();
        // The written file holds only size; color is only in the defaults passed to
        // loadPropertyFile.
        Global.writePropertyFile(propFile, props);
        job(12, "property files: size=" + Global.getPropertyFileValue(propFile, "size") + ", color="
                + Global.loadPropertyFile(propFile, defaults).getProperty("color") + ", current "
                + Global.getCurrentPropertyFile());

        set("evriria/MainMenu/TV/visible", "true");
        String menuFile = new File(DIR, "menu.properties").getPath();
        // visible is saved as true and then set to false, so the value printed after loading shows
        // whether the saved one came back.
        Global.saveMainMenuProperties(menuFile);
        set("evriria/MainMenu/TV/visible", "false");
        Global.loadAndSetProperties(menuFile);
        Global.cloneMainMenuProperties();
        job(13, "menu settings: saved, loaded back visible=" + get("evriria/MainMenu/TV/visible")
                + ", cloned to DynamicSubMenu " + get("evriria/DynamicSubMenu/TV/visible"));

        File backup = new File(DIR, "backup");
        backup.mkdirs();
        File[] copies = Global.moveMediaFile(news, backup.getPath());
        job(14, "moveMediaFile: " + copies.length + " segment(s) in " + backup.getName()
                + ", compareMediaFileCopy: " + Global.compareMediaFileCopy(news, copies));

        Item playlist = new Item().set("GetName", "Party");
        // Party is playing at index 2 and media time 61000 ms, one minute and one second, when
        // createBookmark runs.
        SageTV.HOST.set("GetCurrentPlaylist", playlist).set("GetCurrentPlaylistIndex", 2).set("GetMediaTime", 61000L);
        Global.createBookmark();
        String bookmark = Global.getBookmarkIndex(playlist) + " at " + Global.getBookmarkTime(playlist) + " ms";
        Global.clearBookmark(playlist);
        // The same getters printed after clearing show what is left for Party.
        job(15, "bookmark: " + bookmark + ", cleared: " + Global.getBookmarkIndex(playlist) + " at "
                + Global.getBookmarkTime(playlist) + " ms");
        // The text has ?, : and /, characters that file systems reject in names.
        job(16, "escapeFilename(\"Who? What: Why/How\"): " + Global.escapeFilename("Who? What: Why/How"));

        Item album = new Item().set("GetAlbumName", "Blue").set("GetAlbumArt", "blue.jpg")
                .set("GetAlbumTracks", new Object[]{film});
        SageTV.HOST.set("GetAlbums", new Object[]{album});
        set("evriria/load_albumart_cache_at_startup", "true");
        AlbumArtCache.enableCache(true);
        // The art changes only after the cache is enabled with loading at start-up on, so the
        // printed value shows whether getImage answers from what was loaded then.
        album.set("GetAlbumArt", "changed.jpg");
        job(17, "AlbumArtCache.getImage (cache on, loaded at start-up): " + AlbumArtCache.getImage(album));

        File poster = new File(DIR, "poster.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", poster);
        // A blank 4 by 4 image gives storeImage a real file URL; the same title with its colon is
        // used to read it back.
        IMDBCache.storeImage("Star: Wars", new DbObject(poster.toURI().toURL()));
        job(18, "IMDBCache.getImage: " + IMDBCache.getImage("Star: Wars"));

        Item fav = new Item().set("GetFavoriteID", 7).set("GetFavoriteAirings", new Object[]{airing});
        // The favorite lists the airing, and the airing points back at the favorite.
        airing.set("GetFavoriteForAiring", fav);
        Comskip.setFavSetting(fav, Comskip.ENABLED);
        Comskip.setTitleSetting("The Film", Comskip.DISABLED);
        job(19, "Comskip.autoSkip: " + Comskip.autoSkip(airing) + " (title disabled over favorite enabled)");

        Object home = widget("Menu", "Home Menu");
        child(home, "Listener", "OldLeft");
        // OldLeft is an existing listener under Home Menu whose name is passed in; job 20 prints
        // the listeners afterwards.
        CustomInit.initialize("Home Menu", "background.png", "OldLeft", null, null);
        job(20, "CustomInit: Home Menu listeners " + names(Import.getChildren(home)));

        EditBuffer edit = new EditBuffer("helo", 10);
        // If the cursor starts after helo, one step left puts it before o, l makes hello, and end
        // then ! gives hello!.
        edit.cursorLeft();
        edit.addChar("l");
        edit.end();
        edit.addChar("!");
        job(21, "EditBuffer: " + edit.getString());

        Genres.getGenres();
        // Western is added after the list has been read once.
        Genres.addGenre("Western");
        job(22, "Genres: " + Genres.getGenres());

        Item beach = picture(new File(DIR, "pictures"), "Trips/Beach/a.jpg", 2);
        Item city = picture(new File(DIR, "pictures"), "Trips/City/b.jpg", 1);
        Item hidden = picture(new File(DIR, "private"), "Secret/c.jpg", 3);
        // With the flag true the private path is left out, so hidden is not among the pictures.
        Pictures.init(new Object[]{beach, city, hidden}, Arrays.asList(new File(DIR, "private").getPath()), true);
        Object trips = Pictures.getInfoForPath("", "Name", "Ascending").get(0);
        job(23, "Pictures: root holds " + call("getLabel", trips) + " with " + call("getPictureCount", trips)
                + " pictures, first of Trips/Beach " + call("getLabel", Pictures.getInfoForPath("Trips/Beach", "Date", "Descending").get(0)));
        Pictures.release();

        File rss = new File(DIR, "news.xml");
        // The new story is dated a day after the old one, so it is the newer of the two.
        write(rss, "<rss><channel>"
                + "<item><title>Old story</title><pubDate>Fri, 11 Dec 2026 10:00:00 GMT</pubDate></item>"
                + "<item><title>New story</title><pubDate>Sat, 12 Dec 2026 10:00:00 GMT</pubDate></item>"
                + "</channel></rss>");
        RSSTicker ticker = RSSTicker.newInstance(new GetRssNews(new NewsFeed("Local", rss.toURI().toString())));
        ticker.updateFeeds();
        job(24, "RSSTicker: " + ticker.getNextHeadline(true)[0]);
        ticker.shutdown();

        // airing has film as its media file, which is what the conversion needs to make it manual.
        Recordings.convertFavRecordingsToManual(fav);
        job(25, "Recordings: airing is a manual recording: " + SageTV.api("IsManualRecord", new Object[]{airing}));
    }

    private static void job(int number, String result)
    {
        // Prints, for example, job 7: Global.main:.
        System.out.println("job " + number + ": " + result);
    }

    private static Object widget(String type, String name) throws Exception
    {
        Object widget = SageTV.api("AddWidget", new Object[]{type});
        SageTV.api("SetWidgetName", new Object[]{widget, name});
        return widget;
    }

    private static Object child(Object parent, String type, String name) throws Exception
    {
        Object child = widget(type, name);
        SageTV.api("AddWidgetChild", new Object[]{parent, child});
        return child;
    }

    private static String names(Object[] widgets) throws Exception
    {
        StringBuilder names = new StringBuilder();
        for (Object widget : widgets)
            names.append(names.length() == 0 ? "" : ", ").append(Import.getWidgetName(widget));
        // Gives, for example, [Main Menu], or [] for no widgets.
        return "[" + names + "]";
    }

    private static void set(String name, String value) throws Exception
    {
        SageTV.api("SetProperty", new Object[]{name, value});
    }

    private static Object get(String name) throws Exception
    {
        return SageTV.api("GetProperty", new Object[]{name, null});
    }

    private static Item mediaFile(File dir, String name, String encoding) throws IOException
    {
        dir.mkdirs();
        File segment = new File(dir, name + ".mpg");
        write(segment, "video of " + name);
        // Each item has one segment, name.mpg, holding short text, plus the encoding string that
        // the encoder jobs read.
        return new Item().set("GetSegmentFiles", new File[]{segment}).set("GetMediaFileEncoding", encoding);
    }

    private static Item picture(File dir, String title, long time) throws IOException
    {
        // The title is split into folder and name, so Trips/Beach/a.jpg becomes
        // pictures/Trips/Beach/a.jpg while the whole title stays the show title.
        Item picture = mediaFile(new File(dir, new File(title).getParent()), new File(title).getName(), "");
        return picture.set("GetShowTitle", title).set("GetFileStartTime", time);
    }

    private static void write(File file, String text) throws IOException
    {
        // The parent folder must already exist; mediaFile makes it first, and the other files go
        // straight into DIR.
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Calls a Pictures method by name, as the host does: its parameter types are not public. */
    private static Object call(String name, Object arg) throws Exception
    {
        // Matches by name alone and invokes the first such method that getMethods lists, whose
        // order is not set.
        for (Method method : Pictures.class.getMethods())
            if (method.getName().equals(name))
                return method.invoke(null, arg);
        throw new NoSuchMethodException(name);
    }
}
