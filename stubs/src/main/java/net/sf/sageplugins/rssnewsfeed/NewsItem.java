/*
 * Small working replacement for the RSS news plug-in's item class: one <item> of a feed.
 */
package net.sf.sageplugins.rssnewsfeed;

import java.util.Date;

public class NewsItem
{
    private final String headline;
    final Date pubDate;

    NewsItem(String headline, Date pubDate)
    {
        this.headline = headline;
        this.pubDate = pubDate;
    }

    public String GetHeadline()
    {
        return headline;
    }
}
