package evriria;

import df.sageutils.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import net.sf.sageplugins.sageimdb.DbObject;

/**
 * Keeps poster images on disk with a bounded in-memory index from escaped title to image path; the
 * least recently used entry is dropped and its file deleted.
 */
public class IMDBCache {

	static final int DEFAULT_CACHE_SIZE = 1000;
	private static final String DEFAULT_CACHE_DIR = System.getProperty("user.dir")
			+ File.separator	+ "STVs" + File.separator + "SageTV3" + File.separator 
			+ "SageMCE" + File.separator + "IMDBCache";
	
	private static final String CACHE_DIR_PROPERTY = "evriria/imdb_cache_dir";
	private static final String CACHE_SIZE_PROPERTY = "evriria/imdb_cache_size";

	private static String cacheDir;
	private static boolean initialized = false;
	
	static LRUCache<String, String> cache;

	/**
	 * Adds image to cache. 
	 * 
	 * @param title
	 * @param dbObject
	 * @return filename of image added to cache
	 * @throws InvocationTargetException
	 */
	public static String storeImage(String title, DbObject dbObject) throws InvocationTargetException {
		if(!initialized) {
			initialize();
		}
		
		try {
			// escape title to get valid file name
			title = Global.escapeFilename(title);
	
			String filename = cacheDir + File.separator + title + ".jpg";
			File file = new File(filename);
			dbObject.writeImageJpg(file);
			// add file to cache
			cache.put(title, filename);
			// Checked right after put so the file evicted by this insert is removed from disk.
			String lastRemovedFile = cache.getLastRemoved();
			if(lastRemovedFile != null) {
				// delete image file of purged item
				file = new File(lastRemovedFile);
				file.delete();
			}
			Util.debugLog("stored image " + title + ".jpg in cache", 1);
			
			return filename;
		} catch(IOException ex) {
			throw new InvocationTargetException(ex);
		}
	}
	
	/**
	 * Returns the cached image file name for the title. If no cached version
	 * is found null will be returned.
	 * 
	 * @param title
	 * @return image file name
	 * @throws InvocationTargetException
	 */
	public static String getImage(String title) throws InvocationTargetException {
		if(!initialized) {
			initialize();
		}
		
		// escape title
		title = Global.escapeFilename(title);
		
		String image = cache.get(title);
		if(image != null) {
			Util.debugLog("found image for title " + title + " in cache", 1);
		} else {
			Util.debugLog("no image for title " + title + " in cache", 1);
		}
		return image;
	}
	
	/**
	 * Reads the cache directory and size from the properties and fills the
	 * cache with the images found in the cache directory.
	 * @throws InvocationTargetException
	 */
	public static void initialize() throws InvocationTargetException {
		
		Util.debugLog("reading IMDB cache ...");
		
		cacheDir = Util.getStringProperty(CACHE_DIR_PROPERTY);
		// A blank setting counts as unset.
		if((cacheDir == null) || (cacheDir.trim().length() == 0)) {
			cacheDir = DEFAULT_CACHE_DIR;
		}
		Util.debugLog("cache directory = " + cacheDir);

		int size = Util.getIntProperty(CACHE_SIZE_PROPERTY, new Integer(
				DEFAULT_CACHE_SIZE));
		Util.debugLog("cache size = " + size);

		cache = new LRUCache<String, String>(size);

		File dir = new File(cacheDir);
		if (!dir.exists()) {
			// mkdir creates only the last directory level. On failure initialized stays false, so
			// the next call tries again.
			if (!dir.mkdir()) {
				Util.debugLog("Could not create IMDB cache directory");
				return;
			}
		}

		String[] images = dir.list();
		Util.debugLog(images.length + " images in cache");
		for (String image : images) {
			// put entry into LRU cache; without .jpg
			cache.put(image.substring(0, image.length()-4), cacheDir + File.separator + image);
			// an image that does not fit into the cache is deleted, as in storeImage
			if(cache.getLastRemoved() != null) {
				new File(cache.getLastRemoved()).delete();
			}
			Util.debugLog("found image " + image + " in cache", 1);
		}
		
		// Set last so that a failure before this point leads to a new attempt on the next call.
		initialized = true;
	}
}
