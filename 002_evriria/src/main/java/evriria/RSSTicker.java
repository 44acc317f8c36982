package evriria;

import df.sageutils.SageApi;
import df.sageutils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.sageplugins.rssnewsfeed.GetRssNews;
import net.sf.sageplugins.rssnewsfeed.NewsFeed;
import net.sf.sageplugins.rssnewsfeed.NewsItem;

/**
 * Utility class to update and return items from a list of 
 * RSS feeds.
 *  
 */

public class RSSTicker {
    /** max wait for an RSS update to complete, 250 ms = 1 count */
    private static final int MAX_UPDATE_WAITS = 120;

    /**
     * Written by writeCache. The STVs/SageTV3/SageMCE directories must already exist, or the write
     * fails and is only printed.
     */
    private static final String CACHE_FILE = System.getProperty("user.dir") 
            + File.separator + "STVs" + File.separator + "SageTV3" + File.separator + "SageMCE" +
            File.separator + "rss_ticker_cache.dat";
    
    /**
     * headlines, headlineFeeds and headlineItems are parallel: index i in each describes the same
     * item. currentHeadline is the index of the next headline to return, not the one on screen.
     */
    List<NewsFeed> tickerSites;
    List<String> headlines;
    List<NewsFeed> headlineFeeds;
    List<NewsItem> headlineItems;
    int currentHeadline;
    int newRepeat;

    // LRU cache
    private static class LRUCache extends LinkedHashMap<String, Integer>{
        /**
         * The cache is saved with Java serialization, and this fixed id lets a file from an
         * earlier run load as long as the fields stay compatible.
         */
        private static final long serialVersionUID = 6020376435818490795L;
        int MAX_ENTRIES = 200;

        // access order, so the headlines shown least recently are dropped first
        LRUCache(){
            super(16, 0.75f, true);
        }
        
        protected boolean removeEldestEntry(  
                Map.Entry<String, Integer> eldest){  
            if(size() > MAX_ENTRIES){  
                return true;  
            }  
            return false;
        }

        void printContent(){
            Util.debugLog("RSS cache:");
            for(Iterator<Map.Entry<String, Integer>> iter = entrySet().iterator(); iter.hasNext();){
                Map.Entry<String, Integer> entry = iter.next();
                Util.debugLog(entry.getKey() + " : " + entry.getValue());
            }
        }
    }

    // finite cache will implement LRU
    long lastUpdateTime = 0;
    LRUCache cache = new LRUCache();
        /**
     * true if an update is in progress - if a display
     * request is received during an update then the
     * existing headlines are displayed
     */
    boolean updating = false;

    // used for synchronizing cache-stuff
    Object syncObj = new Object();

    /**
     * Returns a reference to an RSS ticker object
     * that the caller can use to update and display
     * RSS headlines.
     * 
     * @throws InvocationTargetException
     */
    public static RSSTicker newInstance(Object newsAccess) throws InvocationTargetException{
        return new RSSTicker(newsAccess);
    }

    /**
     * loadCache runs first so that a saved cache replaces the empty field value; if loading fails,
     * the empty cache stays. newsAccess must be a GetRssNews.
     */
    public RSSTicker(Object newsAccess) throws InvocationTargetException{
        // read in the last cache from disc
        loadCache();
        
        tickerSites = new ArrayList<NewsFeed>();
        String context = SageApi.stringApi("GetUIContextName");
        SageApi.setUIContext(context);
        Util.debugLog("Setting UI context to " + context);
        // match configured RSS with the RSS readers found by Sage
        String siteList = Util.getStringProperty("evriria/info_ticker_rss_feeds", "");
        newRepeat = Util.getIntProperty("evriria/info_ticker_newrepeat", 3);
        Util.debugLog("RSS sitelist = " + siteList);
        
        GetRssNews newsFeed = (GetRssNews)newsAccess;
        @SuppressWarnings("unchecked")
        Vector<NewsFeed> sites = (Vector<NewsFeed>)newsFeed.GetSites();
        
        if( siteList.length() > 0 ) {
        	// Names are matched exactly, with no trimming, so "A, B" does not match a site named
        	// "B". Sites are added in the order GetSites returns them, not the configured order.
        	String[] confSites = siteList.split(",");
        	
        	// first create a set of the configured site names
        	Set<String> siteSet = new HashSet<String>();
        	for(String site : confSites) {
        		siteSet.add(site);
        	}
        	
        	for(NewsFeed site : sites){
        		String siteName = site.GetSourceName();
        		if(siteSet.contains(siteName)){
        			tickerSites.add(site);
        			Util.debugLog("Added configured RSS site " + siteName);
        		}
        	}
        }
        else {
        	// setup ticker with first RSS site
        	tickerSites.add(sites.get(0));
        	// An empty site Vector makes get(0) above throw.
        	Util.debugLog("Added first available RSS ticker");
        }
        
        // Uses the items the feeds already hold; nothing is refreshed until updateFeeds runs.
        readFeeds();
    }
    
    public void clearCache(){
        synchronized(syncObj){
            cache.clear();
        }
    }
    
    
    /**
     * Called when a Previous command has been requested.
     */
    public void skipToPrevious(){
    	// currentHeadline already points past the shown headline, so stepping back two gives the
    	// one before it. Example with 5 headlines: after showing index 2 it is 3 and becomes 1;
    	// after showing index 0 it is 1 and wraps to 4.
    	synchronized(syncObj){
    		if(headlines.size() > 0){
    			if(currentHeadline == 1){
    				currentHeadline = headlines.size() - 1;
    			}
    			else if(currentHeadline == 0){
    				currentHeadline = Math.max(headlines.size() - 2, 0);
    			}
    			else
    				currentHeadline -= 2;
    		}
    	}
    }

    /**
     * Returns the text of the next headline.
     * Also returns the source NewsFeed that 
     * it came from, and the NewsItem.
     * 
     * @return the updated headline item, or an array holding an empty
     * headline if none is available
     */
    public Object[] getNextHeadline(boolean newStoriesOnly){
        // the checks and the reads see the same lists, as updateFeeds swaps them
        // under this lock; updateFeeds holds it only for the swap, so the caller is not blocked for long
        synchronized(syncObj){
        // Wraps to the start once the whole list has been shown.
        if(cycleEnd()) currentHeadline = 0;
        String headline = "";
        NewsFeed feed = null;
        NewsItem item = null;
        
        // The empty case returns a String array; either way callers see "" as the headline.
        if( headlines.size() == 0 ) {
        	// no headlines available
        	Util.debugLog("No headlines available");
        	return new String[]{ "", null, null };
        }
        
	        if(updating){
	            Util.debugLog("Update in progress, displaying existing headlines ...");
	        }
	
	        Util.debugLog("Current headline = " + currentHeadline + ", size = " + headlines.size());
	        headline = headlines.get(currentHeadline);	        
	        feed = headlineFeeds.get(currentHeadline);
	        item = headlineItems.get(currentHeadline);
	        ++currentHeadline;
	        
	        boolean newStory = false;

	        int displayCount = 0;
	        // A headline never returned before is always marked new. With newStoriesOnly, a known
	        // headline is new while its count is below newRepeat; with newRepeat 3 it shows at
	        // counts none, 1 and 2 and is skipped after that. Without newStoriesOnly a known
	        // headline is never marked new.
	        if(cache.get(headline) != null){
	        	displayCount = cache.get(headline).intValue();
		        if(newStoriesOnly){
		        	if(displayCount < newRepeat){
		        		newStory = true;
		        	}
		        	else{
		        		// loop until the next new story is found
		        		while(currentHeadline < headlines.size()){
		        			headline = headlines.get(currentHeadline);
		        	        feed = headlineFeeds.get(currentHeadline);
		        	        item = headlineItems.get(currentHeadline);
		        	        ++currentHeadline;
		        	        Integer i = cache.get(headline);
		        	        if(i == null){
		        	        	displayCount = 0;
		        	        	newStory = true;
		        	        	break;
		        	        }
		        	        displayCount = i.intValue();
		        	        if(displayCount < newRepeat){
		        	        	newStory = true;
		        	        	break;
		        	        }
		        		}
		        	}
		        	if(!newStory) return new String[]{ "", null, null };
		        }
	        }
	        else{
	        	newStory = true;
	        }
	        // Every returned headline is counted, in either mode.
	        cache.put(headline, new Integer(++displayCount));
	        
	        // Read on every call, so a settings change shows on the next headline.
	        boolean feedTitle = Util.getBoolProperty("evriria/info_ticker_feed_title", true);
	        if(feedTitle) headline = feed.GetSourceName() + ": " + headline;
	        
	        if(newStory) headline = "+++ " + headline + " +++";
        return new Object[]{headline, feed, item};
        }
    }

    public boolean cycleEnd(){
    	if(currentHeadline == headlines.size()) return true;
    	return false;
    }
    
    /**
     * Updates the cached news from the list of RSS readers 
     * that we are interested in
     */
    @SuppressWarnings("unchecked")
    public void updateFeeds(){
        Util.debugLog("RSS update started");

        // Only the flag, the cache reads and the final swap are locked, so getNextHeadline keeps
        // serving the old lists during the slow wait on each feed.
        synchronized(syncObj){
            updating = true;
        }
        
        List<String> newHeadlines = new ArrayList<String>();
        List<NewsFeed> newFeeds = new ArrayList<NewsFeed>();
        List<NewsItem> newItems = new ArrayList<NewsItem>();
        boolean newInfoAvailable = false;
        
        for(NewsFeed feed : tickerSites){
        	String feedName = feed.GetSourceName();
            // first trigger Sage to update the RSS in the background ...
            Util.debugLog("Updating site " + feedName + " in background...");
            feed.BgUpdateFeed();

            // wait for update to complete
            int count = 0;
            // 120 waits of 250 ms give each feed at most 30 seconds. An interrupted sleep does not
            // raise count, so interruptions do not shorten the wait.
            while(feed.isUpdateInProgress() && count < MAX_UPDATE_WAITS){
                try{
                    Thread.sleep(250);
                    ++count;
                }
                catch(InterruptedException e){
                }
            }
            // count reaching MAX_UPDATE_WAITS means the wait timed out; the feed's items are read
            // anyway.
            if(count < MAX_UPDATE_WAITS){
            	String msg = "Site " + feedName + " updated";
            	if(count > 1) msg += " after " + count + " attempts";
            	Util.debugLog(msg);
            }
            else
            	Util.debugLog("Site " + feedName + " update failed");
            Vector<NewsItem> items = feed.GetSortedItems(1);

            // rebuild the headline list from the updated feed
            for(NewsItem item : items){
            	String headline = item.GetHeadline();
            	newHeadlines.add(headline);
            	newFeeds.add(feed);
            	newItems.add(item);
            	
            	// if ticker management is not enabled, check for new info - this allows
            	// us to notify user of updates, etc even when ticker display is turned off
            	if(Util.getBoolProperty("evriria/info_ticker_enabled", false) == false){
            		synchronized(syncObj){
	            	Integer i = cache.get(headline);
	            	if(i == null) newInfoAvailable = true;
            		}
            	}
            }
        }

        // This method only ever sets the flag to true, never back to false.
        if(Util.getBoolProperty("evriria/info_ticker_new_info_available", false) == false &&
           newInfoAvailable){
        	Util.setBoolProperty("evriria/info_ticker_new_info_available", true);
        	Util.debugLog("New info available");
        }

        // grab the synchObject again and update the actual headlines
        synchronized(syncObj){
	        headlines = newHeadlines;
	        headlineFeeds = newFeeds;
	        headlineItems = newItems;
	        Util.debugLog("Number of headlines after update = " + headlines.size());
	        
        	// An index that is kept now points into the new lists and may name a different
        	// headline.
        	if(currentHeadline >= headlines.size()){
        		// headlines have shrunk beyond the current cycle - reset the
        		// cycle to the beginning
        		currentHeadline = 0;
        		Util.debugLog("current headline reset to 0");
        	}
	        updating = false;
        }
        Util.debugLog("RSS update finished");
    }

    /**
     * Display counts persist only if this runs; otherwise the next start loads the previous file.
     */
    public void shutdown(){
        // update stored data for next startup
        writeCache();
    }
    
    private void readFeeds(){
        Util.debugLog("Reading existing feed data...");
        this.headlines = new ArrayList<String>();
        this.headlineFeeds = new ArrayList<NewsFeed>();
        this.headlineItems = new ArrayList<NewsItem>();
        this.currentHeadline = 0;

        for(NewsFeed feed : tickerSites){
        	Vector<NewsItem> items = feed.GetSortedItems(1);
        	for(NewsItem item : items){
        		String headline = item.GetHeadline();
        		headlines.add(headline);
        		headlineFeeds.add(feed);
        		headlineItems.add(item);
                Util.debugLog("Added headline " + headline);
        	}
        }
        Util.debugLog("Number of headlines = " + headlines.size());
    }
    
    @SuppressWarnings("unchecked")
    private void loadCache(){
    	Util.debugLog("Loading RSS cache:");
        try{
            if(new File(CACHE_FILE).exists()){
                try(FileInputStream fin = new FileInputStream(CACHE_FILE);
                        ObjectInputStream ois = new ObjectInputStream(fin)){
                    // Any read or cast failure is printed and leaves the current cache in place.
                    // The entries go into the new cache, which keeps access order.
                    this.cache.putAll((LRUCache)ois.readObject());
                }
                cache.printContent();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void writeCache(){
    	Util.debugLog("Writing RSS cache:");
    	cache.printContent();
        try{
            try(FileOutputStream fout = new FileOutputStream(CACHE_FILE);
                    ObjectOutputStream oos = new ObjectOutputStream(fout)){
                oos.writeObject(cache);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
