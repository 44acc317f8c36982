/*
 * Drives RSSTicker with GetRssNews feeds built from small RSS files in the working folder, with
 * its settings passed as host properties under evriria/. Each test makes a ticker with
 * newInstance, loads stories with updateFeeds and reads headlines one at a time, and stories that
 * count as new come back wrapped in +++. The counts of how often a story was shown carry over to a
 * new ticker after shutdown, and clearCache resets them.
 */
package evriria;

import static evriria.Host.DIR;
import static evriria.Host.MCE;
import static evriria.Host.get;
import static evriria.Host.set;
import static evriria.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import net.sf.sageplugins.rssnewsfeed.GetRssNews;
import net.sf.sageplugins.rssnewsfeed.NewsFeed;

class RSSTickerTest
{
    private static NewsFeed feed(String name, String... titles) throws Exception
    {
        // Title i gets a publication day of 1 followed by i, so each later title is newer.
        StringBuilder rss = new StringBuilder("<rss><channel>");
        for (int i = 0; i < titles.length; i++)
            rss.append("<item><title>").append(titles[i]).append("</title><pubDate>Sat, 1").append(i)
                    .append(" Dec 2026 10:00:00 GMT</pubDate></item>");
        File file = write(new File(DIR, name + ".xml"), rss.append("</channel></rss>").toString());
        // The feed reads its file through a file URI.
        return new NewsFeed(name, file.toURI().toString());
    }

    private static String next(RSSTicker ticker, boolean newStoriesOnly)
    {
        // Only the headline text, element 0 of the returned array, is checked.
        return (String)ticker.getNextHeadline(newStoriesOnly)[0];
    }

    @Test
    void newStoriesAreShownUntilTheirCountReachesNewRepeatAcrossRestarts() throws Exception
    {
        // Deleting the cache file and clearing the flag start the test with no shown counts;
        // newrepeat 2 lets a story be shown twice.
        new File(MCE, "rss_ticker_cache.dat").delete();
        set("evriria/info_ticker_rss_feeds", "");
        set("evriria/info_ticker_newrepeat", "2");
        set("evriria/info_ticker_new_info_available", null);
        GetRssNews news = new GetRssNews(feed("News", "old", "new"));
        RSSTicker ticker = RSSTicker.newInstance(news);
        // Before any update there are no stories, so the headline is empty.
        assertEquals("", next(ticker, true));

        ticker.updateFeeds();
        assertEquals("true", get("evriria/info_ticker_new_info_available"));
        // The newest story comes first.
        assertEquals("+++ News: new +++", next(ticker, true));
        assertEquals("+++ News: old +++", next(ticker, true));
        assertTrue(ticker.cycleEnd());
        // With newStoriesOnly false the same story comes without markers.
        assertEquals("News: new", next(ticker, false));
        assertEquals("+++ News: old +++", next(ticker, true));
        // Both stories have now been shown twice, so a new-only request returns empty.
        assertEquals("", next(ticker, true));
        ticker.shutdown();

        RSSTicker restarted = RSSTicker.newInstance(news);
        restarted.updateFeeds();
        // The restarted ticker keeps the counts from before shutdown, so nothing is new until
        // clearCache.
        assertEquals("", next(restarted, true));
        restarted.clearCache();
        assertEquals("+++ News: new +++", next(restarted, true));
    }

    @Test
    void configuredFeedsAreStepped() throws Exception
    {
        set("evriria/info_ticker_rss_feeds", "Sport,Weather");
        set("evriria/info_ticker_feed_title", "false");
        GetRssNews news = new GetRssNews(feed("Other", "x"), feed("Sport", "goal"), feed("Weather", "rain", "sun"));
        RSSTicker ticker = RSSTicker.newInstance(news);
        ticker.updateFeeds();
        // Clearing after the update makes every story count as new again.
        ticker.clearCache();
        assertEquals("+++ goal +++", next(ticker, false));
        assertEquals("+++ sun +++", next(ticker, false));
        // Previous steps back one headline each time; the second step is expected to reach rain,
        // after which cycleEnd reports the end of a cycle until the next Previous.
        ticker.skipToPrevious();
        assertEquals("goal", next(ticker, false));
        ticker.skipToPrevious();
        assertEquals("+++ rain +++", next(ticker, false));
        assertTrue(ticker.cycleEnd());
        ticker.skipToPrevious();
        assertFalse(ticker.cycleEnd());
        assertEquals("sun", next(ticker, false));

        // with one headline, Previous after an update shows that headline again
        set("evriria/info_ticker_rss_feeds", "Sport");
        RSSTicker single = RSSTicker.newInstance(news);
        single.clearCache();
        assertEquals("+++ goal +++", next(single, false));
        single.updateFeeds();
        single.skipToPrevious();
        assertEquals("goal", next(single, false));
        set("evriria/info_ticker_feed_title", null);
        set("evriria/info_ticker_rss_feeds", null);
    }

    @Test
    void aHeadlineIsReadFromTheListsThatAnUpdateSwapsIn() throws Exception
    {
        set("evriria/info_ticker_rss_feeds", "");
        RSSTicker ticker = RSSTicker.newInstance(new GetRssNews(feed("Race", "a", "b", "c")));
        ticker.updateFeeds();
        next(ticker, false);
        next(ticker, false);
        // Rewriting Race.xml with no items makes the next update empty the feed.
        feed("Race");
        String[] shown = new String[1];
        Thread display = new Thread(() -> shown[0] = next(ticker, false));
        // the display asks while an update that empties the feed holds the lock
        synchronized (ticker.syncObj)
        {
            display.start();
            // Waiting for BLOCKED makes sure the display thread is stuck on syncObj before the
            // update runs.
            while (display.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
            ticker.updateFeeds();
        }
        display.join();
        // An empty result shows the read used the lists the update swapped in, not those loaded
        // before.
        assertEquals("", shown[0]);
    }
}
