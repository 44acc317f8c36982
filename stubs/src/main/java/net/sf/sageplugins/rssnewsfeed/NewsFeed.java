/*
 * Small working replacement for the RSS news plug-in's feed class: it fetches and parses an RSS
 * document with the JDK's XML parser, on a background thread.
 */
package net.sf.sageplugins.rssnewsfeed;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsFeed
{
    private final String sourceName;
    private final String url;
    private volatile Vector<NewsItem> items = new Vector<NewsItem>();
    private volatile Thread updater = null;

    public NewsFeed(String sourceName, String url)
    {
        this.sourceName = sourceName;
        this.url = url;
    }

    public String GetSourceName()
    {
        return sourceName;
    }

    public synchronized void BgUpdateFeed()
    {
        if (isUpdateInProgress())
            return;
        updater = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    items = fetch();
                }
                catch (Exception e)
                {
                    System.out.println("RSS feed " + sourceName + " could not be read: " + e);
                }
            }
        }, "RSS " + sourceName);
        updater.start();
    }

    public boolean isUpdateInProgress()
    {
        Thread thread = updater;
        return thread != null && thread.isAlive();
    }

    /** The items of the last fetch, newest first. */
    @SuppressWarnings("rawtypes")
    public Vector GetSortedItems(int sortOrder)
    {
        return new Vector<NewsItem>(items);
    }

    private Vector<NewsItem> fetch() throws Exception
    {
        Vector<NewsItem> fetched = new Vector<NewsItem>();
        InputStream in = new URL(url).openStream();
        try
        {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element item = (Element)nodes.item(i);
                fetched.add(new NewsItem(text(item, "title"), parseDate(text(item, "pubDate"))));
            }
        }
        finally
        {
            in.close();
        }
        Collections.sort(fetched, new Comparator<NewsItem>()
        {
            public int compare(NewsItem o1, NewsItem o2)
            {
                return o2.pubDate.compareTo(o1.pubDate);
            }
        });
        return fetched;
    }

    private static String text(Element item, String tag)
    {
        NodeList nodes = item.getElementsByTagName(tag);
        return (nodes.getLength() == 0) ? "" : nodes.item(0).getTextContent().trim();
    }

    /** RSS dates look like "Sat, 12 Dec 2026 10:00:00 GMT"; a missing or odd one sorts last. */
    private static Date parseDate(String date)
    {
        try
        {
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(date);
        }
        catch (ParseException e)
        {
            return new Date(0);
        }
    }
}
