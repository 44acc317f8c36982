/*
 * Looks up album art through the SageApi "GetAlbumArt" call, keeping results in a static LRU cache
 * keyed by the album object when the property "evriria/albumart_cache_enabled" is true. getImage
 * runs initialize on its first use. initialize reads that flag, builds a new cache of the
 * configured size and can preload art for up to that many albums. enableCache stores the flag and,
 * when enabling, re-initializes. Only non-null images are cached.
 */
package evriria;

import df.sageutils.SageApi;

import java.lang.reflect.InvocationTargetException;

public class AlbumArtCache
{
	static final int DEFAULT_CACHE_SIZE = 1000;
	private static final String CACHE_SIZE_PROPERTY = "evriria/albumart_cache_size";
	/**
	 * Set only at the end of initialize, and never cleared, so the enabled property is read once
	 * unless enableCache or initialize is called again.
	 */
	private static boolean initialized = false;
	/**
	 * Overwritten by initialize from the property, whose default is false, so the cache is off
	 * unless the property turns it on.
	 */
	private static boolean useCache = true;

	static LRUCache<Object, Object> cache;

	/**
	 * Retrieves the album art for an album, using the cache when it is enabled.
	 * 
	 * @param album Object representing an album.
	 *
	 * @return An Object representing the album art, or null if none is available
	 *
	 * @throws InvocationTargetException
	 */	
	public static Object getImage(Object album) throws InvocationTargetException
	{
		Object image;
		if (!initialized)
		{
			AlbumArtCache.initialize();
		}
		if (!useCache)
		{
			df.sageutils.Util.debugLog("cache disabled, getting album art from core ...");
			image = SageApi.api("GetAlbumArt", new Object[] {album});
		}
		else
		{
			image = cache.get(album);
			// A miss and an album without art both give null, so albums with no art go back to the
			// core on every call.
			if (image == null)
			{
				df.sageutils.Util.debugLog("image not in cache, getting album art from core ...");
				image = SageApi.api("GetAlbumArt", new Object[] {album});
				if (image != null)
				{
					cache.put(album, image);
				}
			}
			else
			{
				df.sageutils.Util.debugLog("returning album art from cache ...");
			}
		}

		return image;
	}

	public static void enableCache(boolean enabled) throws InvocationTargetException
	{
		useCache = enabled;
		df.sageutils.Util.setBoolProperty("evriria/albumart_cache_enabled", enabled);
		if (enabled)
		{
			// initialize replaces the cache with a new one, so entries cached before are dropped.
			// Disabling leaves the old cache in place but unused.
			initialize();
		}
	}

	public static void initialize() throws InvocationTargetException
	{
		useCache = df.sageutils.Util.getBoolProperty("evriria/albumart_cache_enabled", false);

		if (useCache)
		{
			df.sageutils.Util.debugLog("initializing album art cache ...");

			int cacheSize = df.sageutils.Util.getIntProperty(CACHE_SIZE_PROPERTY, new Integer(DEFAULT_CACHE_SIZE));
			df.sageutils.Util.debugLog("cache size = " + cacheSize);
			// A fresh cache is built on every initialize with cacheSize as its capacity, e.g. 1000
			// when the property is unset.
			cache = new LRUCache<Object, Object>(cacheSize);
			
			boolean loadCacheAtStartup = df.sageutils.Util.getBoolProperty("evriria/load_albumart_cache_at_startup", false);

			if (loadCacheAtStartup)
			{
				Object[] albums = (Object[])SageApi.api("GetAlbums");
				int count = 0;
				for (Object album : albums)
				{
					String albumName = SageApi.stringApi("GetAlbumName", new Object[] {album});
					df.sageutils.Util.debugLog("loading album art for " + albumName + " into cache");

					Object img = SageApi.api("GetAlbumArt", new Object[] {album});

					if (img != null)
					{
						cache.put(album, img);
					}
					// The loop stops after cacheSize albums. Albums without art are counted too.
					if (++count >= cacheSize)
					{
						break;
					}
				}
				// count includes albums that had no art, so it can exceed the number of entries
				// actually put.
				df.sageutils.Util.debugLog("Total number of album art loaded into cache: " + count);
			}
			else
			{
				df.sageutils.Util.debugLog("loading of cache at startup disabled");
			}
		}
		else
		{
			df.sageutils.Util.debugLog("album art cache disabled");
		}
		initialized = true;
	}
}
