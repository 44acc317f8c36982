/*
 * Small working replacement for the RSS news plug-in's entry class: it hands out the feeds that
 * it was made with.
 */
package net.sf.sageplugins.rssnewsfeed;

import java.util.Arrays;
import java.util.Vector;

public class GetRssNews
{
    private final Vector<NewsFeed> sites;

    public GetRssNews(NewsFeed... sites)
    {
        this.sites = new Vector<NewsFeed>(Arrays.asList(sites));
    }

    @SuppressWarnings("rawtypes")
    public Vector GetSites()
    {
        return sites;
    }
}
