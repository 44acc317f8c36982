package evriria;

import df.sageutils.SageApi;
import df.sageutils.Util;

import java.lang.reflect.InvocationTargetException;

/**
 * Utility methods to help in managing recordings.
 * 
 *
 */
public class Recordings {
	
	/**
	 * For each airing of the favorite that already has a media file, calls Record on it; airings
	 * without a media file are skipped.
	 */
	public static void convertFavRecordingsToManual(Object fav) throws InvocationTargetException{
		Object[] airings = (Object[])SageApi.api("GetFavoriteAirings", fav);
		for(Object airing : airings){
			// we need to find out if this airing has corresponding recording data
			boolean isRecording = (SageApi.api("GetMediaFileForAiring", airing) != null);
			if(isRecording){
				SageApi.api("Record", airing);
				Object show = SageApi.api("GetShow", airing);
				String title = SageApi.stringApi("GetShowTitle", show);
				String episode = SageApi.stringApi("GetShowEpisode", show);
				Util.debugLog("converted " + title + "(" + episode + ") to manual recording");
			}
		}
	}
}
