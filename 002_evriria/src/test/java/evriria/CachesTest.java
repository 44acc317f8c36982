/*
 * Drives AlbumArtCache and IMDBCache through the Host helpers: settings go in with set, albums are
 * SageTV.Item objects that answer named API calls, and posters are small PNG files under Host.DIR.
 * The tests check when a cached answer hides a later change and when an entry and its file are
 * dropped.
 */
package evriria;

import static evriria.Host.DIR;
import static evriria.Host.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import net.sf.sageplugins.sageimdb.DbObject;
import sage.SageTV;
import sage.SageTV.Item;

class CachesTest
{
    @Test
    void albumArtIsCachedWhileTheCacheIsOn() throws Exception
    {
        Item loaded = new Item().set("GetAlbumName", "Loaded").set("GetAlbumArt", "loaded.jpg");
        Item later = new Item().set("GetAlbumName", "Later").set("GetAlbumArt", "later.jpg");
        SageTV.HOST.set("GetAlbums", new Object[]{loaded});
        set("evriria/load_albumart_cache_at_startup", "true");
        AlbumArtCache.enableCache(true);
        loaded.set("GetAlbumArt", "changed.jpg");
        // Loaded was read when the cache was enabled, so its change to changed.jpg stays hidden;
        // Later is read on first use and then kept, as the next two asserts show.
        assertEquals("loaded.jpg", AlbumArtCache.getImage(loaded));
        assertEquals("later.jpg", AlbumArtCache.getImage(later));
        later.set("GetAlbumArt", "changed.jpg");
        assertEquals("later.jpg", AlbumArtCache.getImage(later));

        // With the cache off every call reads the album again, and initialize does not turn it
        // back on, so Later now gives changed.jpg.
        AlbumArtCache.enableCache(false);
        assertEquals("changed.jpg", AlbumArtCache.getImage(loaded));
        AlbumArtCache.initialize();
        assertEquals("changed.jpg", AlbumArtCache.getImage(later));
    }

    @Test
    void imdbCacheDropsTheLeastRecentlyUsedPosterAndItsFile() throws Exception
    {
        File dir = new File(DIR, "imdb");
        set("evriria/imdb_cache_dir", dir.getPath());
        set("evriria/imdb_cache_size", "2");
        File poster = new File(DIR, "poster.png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", poster);
        DbObject movie = new DbObject(poster.toURI().toURL());
        IMDBCache.initialize();

        String alien = IMDBCache.storeImage("Alien: Resurrection", movie);
        String brazil = IMDBCache.storeImage("Brazil", movie);
        // Reading Alien counts as use, so when Casablanca arrives Brazil is the oldest and loses
        // both its entry and its file.
        assertEquals(alien, IMDBCache.getImage("Alien: Resurrection"));
        // The stored copy keeps the source's 3-pixel width.
        assertEquals(3, ImageIO.read(new File(alien)).getWidth());
        String casablanca = IMDBCache.storeImage("Casablanca", movie);
        assertFalse(new File(brazil).exists());
        assertNull(IMDBCache.getImage("Brazil"));
        assertTrue(new File(alien).exists() && new File(casablanca).exists());

        // Initializing again rebuilds the entries from the directory; the colon of the title
        // became a space in the file name, yet the title still finds it.
        IMDBCache.initialize();
        assertEquals(new File(dir, "Alien  Resurrection.jpg").getPath(), IMDBCache.getImage("Alien: Resurrection"));
        assertEquals(casablanca, IMDBCache.getImage("Casablanca"));
        // A poster URL with no file behind it makes storeImage throw InvocationTargetException.
        assertThrows(InvocationTargetException.class,
                () -> IMDBCache.storeImage("Dune", new DbObject(new File(DIR, "none.png").toURI().toURL())));
        set("evriria/imdb_cache_dir", null);
    }
}
