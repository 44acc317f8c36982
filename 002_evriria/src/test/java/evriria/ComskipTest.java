/*
 * Checks how Comskip decides whether to skip commercials for an airing and how its per-title and
 * per-favorite settings are stored. A title setting other than USE_GLOBAL wins over the
 * favorite's, a favorite setting wins over the global evriria/commercial_auto_skip property, and
 * the settings are written to comskip.def in the MCE directory.
 */
package evriria;

import static evriria.Host.MCE;
import static evriria.Host.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import sage.SageTV.Item;

class ComskipTest
{
    @Test
    void titleBeatsFavoriteAndTheGlobalSettingComesLast() throws Exception
    {
        Item fav = new Item().set("GetFavoriteID", 42);
        Item airing = new Item().set("GetAiringTitle", "Quiz").set("GetFavoriteForAiring", fav);
        Item single = new Item().set("GetAiringTitle", "Single");

        set("evriria/commercial_auto_skip", "true");
        Comskip.setFavSetting(fav, Comskip.DISABLED);
        Comskip.setTitleSetting("Quiz", Comskip.ENABLED);
        // Title ENABLED beats favorite DISABLED; with the title back at USE_GLOBAL the favorite's
        // DISABLED decides, and title DISABLED beats favorite ENABLED.
        assertTrue(Comskip.autoSkip(airing));
        Comskip.setTitleSetting("Quiz", Comskip.USE_GLOBAL);
        assertFalse(Comskip.autoSkip(airing));
        Comskip.setFavSetting(fav, Comskip.ENABLED);
        Comskip.setTitleSetting("Quiz", Comskip.DISABLED);
        assertFalse(Comskip.autoSkip(airing));

        // Single has no favorite and no title setting, so the global property decides, and once it
        // is cleared the answer is false.
        assertTrue(Comskip.autoSkip(single));
        set("evriria/commercial_auto_skip", null);
        assertFalse(Comskip.autoSkip(single));
    }

    @Test
    void settingsAreKeptInComskipDef() throws Exception
    {
        Item fav = new Item().set("GetFavoriteID", 7);
        Comskip.setTitleSetting("News", Comskip.ENABLED);
        Comskip.setTitleSetting("Ads", Comskip.DISABLED);
        Comskip.setFavSetting(fav, Comskip.ENABLED);
        Comskip.setTitleSetting("Gone", Comskip.ENABLED);
        Comskip.setTitleSetting("Gone", Comskip.USE_GLOBAL);

        // Titles are stored as keys with true or false, favorites under their ID, and USE_GLOBAL
        // removes the key instead of storing a value.
        Properties def = Global.loadPropertyFile(new File(MCE, "comskip.def").getPath());
        assertEquals("true", def.getProperty("News"));
        assertEquals("false", def.getProperty("Ads"));
        assertEquals("true", def.getProperty("7"));
        assertFalse(def.containsKey("Gone"));

        // readDefinitions loads the file back, and a key that is absent, such as Gone or favorite
        // 8, reads as USE_GLOBAL.
        Comskip.readDefinitions();
        assertEquals(Comskip.ENABLED, Comskip.getTitleSetting("News"));
        assertEquals(Comskip.DISABLED, Comskip.getTitleSetting("Ads"));
        assertEquals(Comskip.USE_GLOBAL, Comskip.getTitleSetting("Gone"));
        assertEquals(Comskip.ENABLED, Comskip.getFavSetting(fav));
        assertEquals(Comskip.USE_GLOBAL, Comskip.getFavSetting(new Item().set("GetFavoriteID", 8)));
    }
}
