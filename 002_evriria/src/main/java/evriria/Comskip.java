/*
 * Decides whether commercials in a recording are skipped automatically, using per-title and
 * per-favorite overrides stored in comskip.def under user.dir/STVs/SageTV3/SageMCE. Two static
 * sets hold the override keys, which are either airing titles or favorite IDs as decimal strings,
 * in one shared namespace. Each synchronized accessor loads the file lazily through
 * readDefinitions. Each setter changes the sets and rewrites the whole file. autoSkip checks the
 * title first, then the favorite, then falls back to the global property.
 */
package evriria;

import df.sageutils.SageApi;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Comskip
{
	/**
	 * Tri-state setting codes shared by the getters and setters. USE_GLOBAL means the key is in
	 * neither set.
	 */
	public static final int DISABLED = -1;
	public static final int USE_GLOBAL = 0;
	public static final int ENABLED = 1;
	
	private static final String DEF_FILE_NAME = "comskip.def";
	/**
	 * The setters and readDefinitions keep a key in at most one of these two sets.
	 */
	private static Set<String> enabled = null;
	private static Set<String> disabled = null;
	private static volatile boolean initialized = false;
	
	
	/**
	 * Precedence: title override, then favorite override, then the global
	 * "evriria/commercial_auto_skip" property (default false). For example, if the title is
	 * disabled, the result is false even when its favorite is enabled.
	 */
	public static synchronized boolean autoSkip(Object mediaFile) throws InvocationTargetException
	{
		if (!initialized)
		{
			readDefinitions();
		}

		String title = SageApi.stringApi("GetAiringTitle", mediaFile);

		boolean isDisabled = disabled.contains(title);

		if (isDisabled)
		{
			return false;
		}
		
		boolean isEnabled = enabled.contains(title);

		if (isEnabled)
		{
			return true;
		}
		
		// Airings that do not come from a favorite give null here and fall through to the global
		// setting.
		Object fav =  SageApi.api("GetFavoriteForAiring", mediaFile);
		df.sageutils.Util.debugLog("fav=" + fav);
		if (fav != null)
		{
			int id = SageApi.intApi("GetFavoriteID", fav);
			// Because IDs share the sets with titles, key "42" applies both to favorite 42 and to
			// a title spelled "42".
			String favId = Integer.toString(id);
			df.sageutils.Util.debugLog("favId=" + favId);

			isDisabled = disabled.contains(favId);

			if (isDisabled)
			{
				df.sageutils.Util.debugLog("isDisabled");
				return false;
			}
			
			isEnabled = enabled.contains(favId);

			if (isEnabled)
			{
				df.sageutils.Util.debugLog("isEnabled");
				return true;
			}
		}
		
		return df.sageutils.Util.getBoolProperty("evriria/commercial_auto_skip", false);
	}
	
	
	public static synchronized int getTitleSetting(String title) throws InvocationTargetException
	{
		if (!initialized)
		{
			readDefinitions();
		}

		boolean isDisabled = disabled.contains(title);

		if (isDisabled)
		{
			return DISABLED;
		}
		
		boolean isEnabled = enabled.contains(title);

		if (isEnabled)
		{
			return ENABLED;
		}
		
		return USE_GLOBAL;
	}
	
	/**
	 * Checks enabled before disabled, the reverse of getTitleSetting. While the sets stay
	 * disjoint, the order makes no difference.
	 */
	public static synchronized int getFavSetting(Object fav) throws InvocationTargetException
	{
		if (!initialized)
		{
			readDefinitions();
		}

		int id = SageApi.intApi("GetFavoriteID", fav);
		String favId = Integer.toString(id);

		if (enabled.contains(favId))
		{
			return ENABLED;
		}
		
		if (disabled.contains(favId))
		{
			return DISABLED;
		}
		
		return USE_GLOBAL;
	}
	
	public static synchronized void setTitleSetting(String title, int setting) throws InvocationTargetException
	{
		if (!initialized)
		{
			readDefinitions();
		}

		// A setting other than the three constants changes nothing, but the file is still
		// rewritten.
		switch (setting)
		{
			case DISABLED:
				enabled.remove(title);
				disabled.add(title);
				df.sageutils.Util.debugLog("Disable auto-comskip for " + title, 1);
				break;
				
			case USE_GLOBAL:
				disabled.remove(title);
				enabled.remove(title);			
				df.sageutils.Util.debugLog("Use global auto-comskip setting for " + title, 1);
				break;
				
			case ENABLED:
				disabled.remove(title);			
				enabled.add(title);
				df.sageutils.Util.debugLog("Enable auto-comskip for " + title, 1);
				break;
		}
		// Persists immediately, so every change rewrites the whole file from both sets.
		writeDefinitions();
	}
	
	public static synchronized void setFavSetting(Object fav, int setting) throws InvocationTargetException
	{
		if (!initialized)
		{
			readDefinitions();
		}

		int id = SageApi.intApi("GetFavoriteID", fav);
		String favId = String.valueOf(id);
		
		switch (setting)
		{
			case DISABLED:
				enabled.remove(favId);
				disabled.add(favId);
				df.sageutils.Util.debugLog("Disable auto-comskip for favorite " + favId, 1);
				break;
				
			case USE_GLOBAL:
				disabled.remove(favId);
				enabled.remove(favId);			
				df.sageutils.Util.debugLog("Use global auto-comskip setting for favorite " + favId, 1);
				break;
				
			case ENABLED:
				disabled.remove(favId);			
				enabled.add(favId);
				df.sageutils.Util.debugLog("Enable auto-comskip for favorite " + favId, 1);
				break;
		}
		writeDefinitions();
	}
	
	
	
	/**
	 * Discards any in-memory state and reloads from disk, so calling it again drops changes that
	 * were not written.
	 */
	public static void readDefinitions() throws InvocationTargetException
	{
		enabled = new HashSet<String>();
		disabled = new HashSet<String>();
		String dir =  System.getProperty("user.dir") + File.separator + "STVs" + File.separator + "SageTV3" + File.separator + "SageMCE";
		if (dir == null)
			dir = ".";
		df.sageutils.Util.debugLog("Reading comskip settings");
		Properties props = Global.loadPropertyFile(dir + File.separator + DEF_FILE_NAME);
		// With no property file, both sets stay empty and every recording uses the global setting.
		if (props != null)
		{
			Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Object, Object> entry = it.next();
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();

				// Case-insensitive, so "TRUE" enables. Any other value, including an empty one,
				// counts as disabled.
				if (value.equalsIgnoreCase("true"))
				{
					enabled.add(key);
					df.sageutils.Util.debugLog("Auto-comskip for " + key + " enabled");
				}
				else
				{
					disabled.add(key);
					df.sageutils.Util.debugLog("Auto-comskip for " + key + " disabled");
				}
			}
		}
		
		initialized = true;
	}
	
	private static void writeDefinitions()
	{
		String dir =  System.getProperty("user.dir") + File.separator + "STVs" + File.separator + "SageTV3" + File.separator + "SageMCE";
		if (dir == null)
			dir = ".";
		df.sageutils.Util.debugLog("Writing comskip settings");

		Properties props = new Properties();

		// Since the sets are disjoint, each key is written once. The entry order comes from
		// HashSet iteration and is not stable.
		for (String key : enabled)
		{
			props.put(key, "true");
		}

		for (String key : disabled)
		{
			props.put(key, "false");
		}

		Global.writePropertyFile(dir + File.separator + DEF_FILE_NAME, props);
	}
}
