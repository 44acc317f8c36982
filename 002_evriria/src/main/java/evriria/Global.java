package evriria;

import df.sageutils.SageApi;
import df.sageutils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class Global {
	
	public static final String JAR_VERSION = "6.3.8";
	
	private static final String DYNAMIC_SUB_MENU_PROPERTY_PREFIX = "evriria/DynamicSubMenu";
	private static final String MAIN_MENU_PROPERTY_PREFIX = "evriria/MainMenu";
	
	private static final String SAGE_PROPERTIES_FILE = "Sage.properties";
	private static final String SAGE_CLIENT_PROPERTIES_FILE = "SageClient.properties";
	
	private static final String WEB_SERVER_HOST = "server";
	private static final int WEB_SERVER_PORT = 8080;
	
	private static class WebServerAuthenticator extends Authenticator {
		// user and password from the settings, by default those of the web server
		private String user = Util.getStringProperty("evriria/webserver_user", "user");
		private char[] password = Util.getStringProperty("evriria/webserver_password", "passwd").toCharArray();

		protected PasswordAuthentication getPasswordAuthentication() {
			// only the host's web server gets them, no other connection of the JVM
			if(!WEB_SERVER_HOST.equals(getRequestingHost()) || getRequestingPort() != WEB_SERVER_PORT) {
				return null;
			}
			return new PasswordAuthentication(user, password);
		}

	}
	
	public static void main(String[] args) {
		System.out.println("java version = " + getJavaVersion());
		System.out.println("jar version  = " + getJarVersion());
		
		powerOffExtender("");
	}
	
	/**
	 * Gets the jar file version
	 * @return jar version
	 */
	public static String getJarVersion() {
		return JAR_VERSION;
	}

	/**
	 * Gets the java version as int value
	 * @return java version
	 */
	public static int getJavaVersion() {
		// "1.8.0_292" gives 8 from the character at offset 2; from Java 9 on, "17.0.15" gives the
		// number before the first ".".
		String version = System.getProperty("java.version");
		if(version.startsWith("1.")) {
			return Integer.parseInt(version.substring(2, 3));
		}
		return Integer.parseInt(version.split("\\.")[0]);
	}
	
	/**
	 * Filters out media files by check for matching path prefixes.
	 * 
	 * @param mediaFiles
	 * @param pathFilters
	 * @param exclude
	 * @return filtered array of media files
	 */
	public static List<Object> filterMediaFilesByPath(Vector<Object> mediaFiles, List<String> pathFilters, boolean exclude) throws InvocationTargetException {
		return filterMediaFilesByPath(mediaFiles.toArray(), pathFilters, exclude);
	}
	
	/**
	 * Filters out media files by check for matching path prefixes.
	 * 
	 * @param mediaFiles
	 * @param pathFilters
	 * @param exclude
	 * @return filtered array of media files
	 * @throws InvocationTargetException
	 */
	public static List<Object> filterMediaFilesByPath(Object[] mediaFiles, List<String> pathFilters, boolean exclude) throws InvocationTargetException {
		long starttime = System.currentTimeMillis();
		List<Object> filtered = new ArrayList<Object>();
		for(Object mediaFile : mediaFiles) {
			File parentDir = (File) SageApi.api("GetParentDirectory", mediaFile);
			// Stays at exclude when pathFilters is empty: an empty filter list keeps every file
			// when excluding and drops every file when including.
			boolean acceptMediaFile = exclude;
			for(String pathFilter : pathFilters) {
				// Reset on every prefix so that only the last comparison counts: a match breaks
				// out with !exclude, and a prefix that does not match leaves the value at exclude.
				acceptMediaFile = exclude;
				// Plain string prefix test on the absolute path, so a filter "/media/tv" also
				// matches "/media/tv2".
				if(parentDir.getAbsolutePath().startsWith(pathFilter)) {
					acceptMediaFile = !exclude;
					if(Util.debugLevel > 0) Util.debugLog("filter " + pathFilter + (exclude ? " failed": " matched"));
					break;
				}
			}
			// if exclude then filter mediafiles matching given prefixes
			// if include then only add mediafiles matching given prefixes.
			if(acceptMediaFile) {
				filtered.add(mediaFile);
				if(Util.debugLevel > 0) Util.debugLog(parentDir.getAbsolutePath() +" included");
			} else {
				if(Util.debugLevel > 0) Util.debugLog(parentDir.getAbsolutePath() +" excluded");
			}
		}
		long time = System.currentTimeMillis() - starttime;
		Util.debugLog("filter time = " + time + " ms");
		
		return filtered;
	}
	
	/**
	 * Filters out albums by check for matching path prefixes.
	 * 
	 * @param albums
	 * @param pathFilters
	 * @param exclude
	 * @return filtered array of albums
	 * @throws InvocationTargetException
	 */
	public static List<Object> filterAlbumsByPath(Object[] albums, List<String> pathFilters, boolean exclude) throws InvocationTargetException {
		long starttime = System.currentTimeMillis();
		List<Object> filtered = new ArrayList<Object>();
		for(Object album : albums) {
			// Only the first track's parent directory decides for the whole album; tracks stored
			// in other directories are not looked at.
			Object[] mediaFiles = (Object[]) SageApi.api("GetAlbumTracks", album);
			// check if album containes files
			if(mediaFiles.length == 0) {
				continue;
			}
			File parentDir = (File) SageApi.api("GetParentDirectory", mediaFiles[0]);
			// As with media files, an empty pathFilters list leaves this at exclude.
			boolean acceptMediaFile = exclude;
			for(String pathFilter : pathFilters) {
				acceptMediaFile = exclude;
				if(parentDir.getAbsolutePath().startsWith(pathFilter)) {
					acceptMediaFile = !exclude;
					if(Util.debugLevel > 0) Util.debugLog("filter " + pathFilter + (exclude ? " failed": " matched"));
					break;
				}
			}
			// if exclude then filter mediafiles matching given prefixes
			// if include then only add mediafiles matching given prefixes.
			if(acceptMediaFile) {
				filtered.add(album);
				if(Util.debugLevel > 0) Util.debugLog(parentDir.getAbsolutePath() +" included");
			} else {
				if(Util.debugLevel > 0) Util.debugLog(parentDir.getAbsolutePath() +" excluded");
			}
		}
		long time = System.currentTimeMillis() - starttime;
		Util.debugLog("filter time = " + time + " ms");
		
		return filtered;
	}

	/**
	 * Gets number of stars from show misc
	 * @param airing
	 * @return string with # of stars
	 * @throws InvocationTargetException
	 */
	public static String getStarRating(Object airing) throws InvocationTargetException {
		String rating = null;
		String showMisc = SageApi.stringApi("GetShowMisc", airing);
		
		// Everything before the first comma is taken as the rating; with no comma the whole misc
		// string is returned.
		int index = showMisc.indexOf(',');
		if(index != -1) {
			rating = showMisc.substring(0, index);
		} else {
			rating = showMisc;
		}
		return rating;
	}
	
	/**
	 * Gets the index of the encoder which was used to create this mediafile.
	 * Index values start by 1 and corresponds to the index of the array
	 * returned by getActiveCaptureDevices + 1.
	 * 
	 * If encoder cannot be found return -1.
	 * 
	 * @param mediaFile
	 * @return index of the encoding capture device
	 * @throws InvocationTargetException
	 */
	public static int getMediaFileEncoder(Object mediaFile) throws InvocationTargetException {
		int index = -1;
		String[] encoders = (String[]) SageApi.api("GetActiveCaptureDevices");
		String encoding = SageApi.stringApi("GetMediaFileEncoding", mediaFile);
		Util.debugLog("encoding = " + encoding, 1);
		// get index of encoding -> encoder is capture device
		for(int i = 0; i < encoders.length; i++) {
			String encoder = encoders[i];
			// A device name with "#" must appear in the encoding as it is. A name without "#" only
			// counts if the encoding has no "#" at all, so "Tuner" does not claim an encoding
			// naming "Tuner #2".
			if((encoder.indexOf("#") != -1)) {
				if(encoding.indexOf(encoder) != -1) {
					// Result is 1-based: the first device in the array gives 1, and -1 means no
					// device matched.
					index = i + 1;
					break;
				}
			} else {
				if((encoding.indexOf(encoder) != -1) && (encoding.indexOf("#") == -1)) {
					index = i + 1;
					break;
				}
			}
		}
		if(Util.debugLevel > 0) 
			Util.debugLog("Mediafile encoder index = " + index);
		
		return index;
	}
	
	/**
	 * Gets the index of the encoder which is used for scheduling this airing.
	 * Index values start by 1 and corresponds to the index of the array
	 * returned by getActiveCaptureDevices + 1.
	 * 
	 * If encoder cannot be found return -1.
	 * 
	 * @param airing
	 * @return index of scheduling capture device
	 * @throws InvocationTargetException
	 */
	public static int getScheduledEncoder(Object airing) throws InvocationTargetException {
		int index = -1;
		String[] encoders = (String[]) SageApi.api("GetActiveCaptureDevices");
		for(int i = 0; i < encoders.length; i++) {
			String encoder = encoders[i];
			Object[] airings = (Object[]) SageApi.api("GetScheduledRecordingsForDevice", encoder);
			for(int j = 0; j < airings.length; j++) {
				// Compared by reference, so only the very airing object the API returned matches,
				// not an equal copy.
				if(airings[j] == airing) {
					index = i+1;
					// This break only leaves the inner loop, so the outer loop keeps scanning and
					// a later device that also lists the airing overwrites the index.
					break;
				}
			}
		}
		if(Util.debugLevel > 0) 
			Util.debugLog("Scheduled encoder index = " + index);
		return index;
	}
		
	/**
	 * Gets a value from a property file
	 * @param propFileName - property filename
	 * @param key - the key
	 * @return value
	 */
	public static String getPropertyFileValue(String propFileName, String key) {
		Properties props = loadPropertyFile(propFileName);
		String value = props.getProperty(key);
		Util.debugLog("Value of " + key + ": " + value);
		return value;
	}
	
	/**
	 * Loads a property file
	 * @param filename - property filename
	 * @return populated Properties
	 */
	public static Properties loadPropertyFile(String filename) {
		return loadPropertyFile(filename, null);
	}
	
	/**
	 * Loads a property file
	 * @param filename - property filename
	 * @param defaultProps - default properties
	 * @return populated Properties
	 */
	public static Properties loadPropertyFile(String filename, Properties defaultProps) {
		// the properties from the property file
		try {
			// defaultProps sits behind the loaded values and is consulted only for keys the file
			// lacks; it is not merged into keySet().
			Properties props = new Properties(defaultProps);
			File propFile = new File(filename);
			// A missing file gives null rather than an empty Properties, and so does any read
			// error; callers that use the result directly throw NullPointerException in that case.
			if(!propFile.exists()) {
				return null;
			}
			try(BufferedInputStream stream = new BufferedInputStream( new FileInputStream(propFile))) {
				// Properties.load reads the stream as ISO-8859-1.
				props.load(stream);
			}
			return props;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Stores properties into a file.
	 * 
	 * @param filename
	 * @param properties
	 */
	public static void writePropertyFile(String filename, Properties properties ) {
		writePropertyFile(filename, properties, null);
	}
	
	/**
	 * Stores properties into a file.
	 * 
	 * @param filename
	 * @param properties
	 * @param comments
	 */
	public static void writePropertyFile(String filename, Properties properties, String comments) {
		try {
			File file = new File(filename);
			try(BufferedOutputStream stream = new BufferedOutputStream( new FileOutputStream( file))) {
				// saves the modified properties to the file
				properties.store(stream, comments);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves a media file to another directory.
	 * 
	 * @param mediafile
	 * @param dest
	 * @return target files
	 * @throws InvocationTargetException
	 */
	public static File[] moveMediaFile(Object mediafile, String dest) throws InvocationTargetException {
		File[] srcFiles = (File[]) SageApi.api("GetSegmentFiles", mediafile);
		File[] destFiles = new File[srcFiles.length];
		
		for(int i = 0; i < srcFiles.length; i++) {
			// Stops at the first segment that gives null and returns null for the whole file,
			// without undoing segments already handled.
			destFiles[i] = moveFile(srcFiles[i], dest);
			if(destFiles[i] == null) {
				// file could not be moved
				return null;
			}
		}
		return destFiles;
	}
	
	/**
	 * Compares a media file with its copy.
	 * @param mediafile
	 * @param copies
	 * @return equality of media file and its copy
	 * @throws InvocationTargetException
	 */
	public static boolean compareMediaFileCopy(Object mediafile, File[] copies) throws InvocationTargetException {
		File[] srcFiles = (File[]) SageApi.api("GetSegmentFiles", mediafile);
		for(int i = 0; i < srcFiles.length; i++) {
			// Indexes copies by position, so copies needs at least as many entries as there are
			// segment files or this throws ArrayIndexOutOfBoundsException.
			if(!compareFiles(srcFiles[i], copies[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the file to the file with the same name in the destination directory and sets
	 * its modification time to the one of the source file.
	 * @param src
	 * @param dest - destination directory
	 * @return file in destination directory, or null if it could not be copied
	 */
	private static File moveFile(File src, String dest) {
		final int BUFFER_SIZE = 1024 * 1024;
		String destFilename = dest + File.separator + src.getName();
		File destFile = null;
		
		FileInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			destFile = new File(destFilename);
			in = new FileInputStream(src);
			out = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// flushed before the time is set, so closing the stream writes nothing more
			out.flush();
			boolean touchSuccess = destFile.setLastModified( src.lastModified());
			Util.debugLog("touch time = " + new Date(src.lastModified()));
			Util.debugLog("touch success = " + touchSuccess);

		} catch(IOException ex) {
			ex.printStackTrace();
			destFile = null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException ignore) {}
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignore) {}
			}
		}
		
		return destFile;
	}
	
	/**
	 * Compares two files by length, then byte by byte.
	 * 
	 * @param file1
	 * @param file2
	 * @return true if both files hold the same bytes
	 */
	private static boolean compareFiles(File file1, File file2) {
		if(file1.length() != file2.length()) {
			return false;
		}
		try (BufferedInputStream in1 = new BufferedInputStream(new FileInputStream(file1));
				BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(file2))) {
			int b;
			while((b = in1.read()) != -1) {
				if(b != in2.read()) {
					return false;
				}
			}
			return true;
		} catch(IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Save properties starting with evriria/MainMenu or evriria/DynamicSubMenu
	 * prefix into given file.
	 * 
	 * @param filename
	 * @throws InvocationTargetException
	 */
	public static void saveMainMenuProperties(String filename) throws InvocationTargetException {
		// write properties
		SageApi.api("SaveProperties", null);
		List<String> keyPrefixes = new ArrayList<String>();
		keyPrefixes.add(MAIN_MENU_PROPERTY_PREFIX);
		keyPrefixes.add(DYNAMIC_SUB_MENU_PROPERTY_PREFIX);
		saveProperties(keyPrefixes, filename);
	}
	
	public static void saveProperties(List<String> keyPrefixList, String filename) throws InvocationTargetException {
		Properties sageProps = Global.loadPropertyFile(getCurrentPropertyFile());
		
		// create subset of properties
		Properties moreProps = new Properties();
		// A key matching more than one prefix is copied once because of the break.
		for(Object key :  sageProps.keySet()) {
			String prop = (String) key;
			for(String prefix : keyPrefixList) {
				if(prop.startsWith(prefix)) {
					moreProps.put(prop, sageProps.get(prop));
					break;
				}
			}
		}
		
		Global.writePropertyFile(filename, moreProps);
	}
	
	/**
	 * Load property file 'filename' an import properties into current session.
	 * 
	 * @param filename
	 * @throws InvocationTargetException
	 */
	public static void loadAndSetProperties(String filename) throws InvocationTargetException {
		Properties props = Global.loadPropertyFile(filename);
		for(Object key : props.keySet()) {
			String prop = (String) key; 
			String value = (String) props.get(prop);
			Util.setStringProperty(prop, value);
		}
	}
	
	public static void loadAndSetProperties(List<String> keyPrefixList, String filename) throws InvocationTargetException {
		Properties props = Global.loadPropertyFile(filename);
		for(Object key : props.keySet()) {
			String prop = (String) key; 
			String value = (String) props.get(prop);
			for(String keyPrefix : keyPrefixList) {
				if(prop.startsWith(keyPrefix)) {
					Util.setStringProperty(prop, value);
					break;
				}
			}
		}
	}
	
	/**
	 * Clone all properties starting with srcKeyPrefix. The key prefix of the
	 * properties starting with srcKeyPrefix is replaced by destKeyPrefix.
	 * 
	 * @param srcKeyPrefix - source prefix the property starts with
	 * @param destKeyPrefix - destination prefix replacing srcKeyPrefix
	 * @throws InvocationTargetException
	 */
	public static void cloneProperties(String srcKeyPrefix, String destKeyPrefix) throws InvocationTargetException {
		Properties sageProps = Global.loadPropertyFile(getCurrentPropertyFile());
		for(Object key : sageProps.keySet()) {
			String srcProperty = (String) key;
		
			if(srcProperty.startsWith(srcKeyPrefix)) {
				// String.replace swaps every occurrence of the prefix, not only the leading one.
				String destProperty = srcProperty.replace(srcKeyPrefix, destKeyPrefix);
				cloneProperty(srcProperty, destProperty);
			}
		}
	}
	
	/**
	 * Clone 'srcProperty' to 'destProperty'.
	 * 
	 * @param srcProperty
	 * @param destProperty
	 * @throws InvocationTargetException
	 */
	public static void cloneProperty(String srcProperty, String destProperty) throws InvocationTargetException {
		String value = Util.getStringProperty(srcProperty);
		Util.setStringProperty(destProperty, value);
	}

	/**
	 * Clone property to its dynamic submenu property.
	 * Source property: evriria/MainMenu/<category>/<property name>
	 * Destination property: evriria/DynamicSubMenu/<category>/<property name> 
	 * 
	 * @param property
	 * @throws InvocationTargetException
	 */
	public static void cloneMainMenuProperty(String property) throws InvocationTargetException {
		// Every occurrence of the main menu prefix is replaced, giving for example
		// evriria/DynamicSubMenu/<category>/<property name>.
		String dynamicProperty = property.replace(MAIN_MENU_PROPERTY_PREFIX, DYNAMIC_SUB_MENU_PROPERTY_PREFIX);
		cloneProperty(property, dynamicProperty);
	}
	
	/**
	 * Clone dynamicProperty to its main menu property.
	 * Source property: evriria/DynamicSubMenu/<category>/<property name>
	 * Destination property: evriria/MainMenu/<category>/<property name> 
	 * 
	 * @param dynamicProperty
	 * @throws InvocationTargetException
	 */
	public static void cloneDynamicSubMenuProperty(String dynamicProperty) throws InvocationTargetException {
		String property = dynamicProperty.replace(DYNAMIC_SUB_MENU_PROPERTY_PREFIX, MAIN_MENU_PROPERTY_PREFIX);
		cloneProperty(dynamicProperty, property);
	}
	
	/**
	 * Clone all MainMenu properties starting with evriria/MainMenu*.
	 * @throws InvocationTargetException
	 */
	public static void cloneMainMenuProperties() throws InvocationTargetException {
		Properties sageProps = Global.loadPropertyFile(getCurrentPropertyFile());
		// Keys come from the file on disk, while values are read from the live session in
		// cloneProperty.
		for(Object key : sageProps.keySet()) {
			String property = (String) key;
		
			if(property.startsWith(MAIN_MENU_PROPERTY_PREFIX)) {
				cloneMainMenuProperty(property);
			}
		}
	}
	
	/**
	 * Clone all DynamicSubMenu properties starting with evriria/DynamicSubMenu*.
	 * @throws InvocationTargetException
	 */
	public static void cloneDynamicSubMenuProperties() throws InvocationTargetException {
		Properties sageProps = Global.loadPropertyFile(getCurrentPropertyFile());
		for(Object key : sageProps.keySet()) {
			String property = (String) key;
		
			if(property.startsWith(DYNAMIC_SUB_MENU_PROPERTY_PREFIX)) {
				cloneDynamicSubMenuProperty(property);
			}
		}
	}
	
	/**
	 * Gets the property file the current Sage-Server or Sage-Client uses. 
	 * @return filename of the property file
	 * @throws InvocationTargetException
	 */
	public static String getCurrentPropertyFile() throws InvocationTargetException {
		
		// check first if user specified a custom property file
		String customPath = Util.getStringProperty("evriria/property_file_location", null);
		// A custom location always wins, even over client or remote UI mode.
		if(customPath != null) {
			return customPath;
		}
		
		String path = System.getProperty("user.dir") + File.separator;
		if(SageApi.boolApi("IsClient")) {
			return path + SAGE_CLIENT_PROPERTIES_FILE;
		} else if(SageApi.boolApi("IsRemoteUI")) {
			// Each remote UI context has its own file, for example clients/<context
			// name>.properties under the working directory.
			String uiContextName = SageApi.stringApi("GetUIContextName");
			return path + "clients" + File.separator + uiContextName + ".properties";
		} else {
			// check if user set the EvriRia property "client" to true to write 
			// propertiy to separate SageClientProperties file 
			String isClient = Util.getStringProperty("client", "");
			// Only a case-insensitive "true" selects the client file; an unset value reads as ""
			// and selects Sage.properties.
			if(isClient.equalsIgnoreCase("true")) {
				return path + SAGE_CLIENT_PROPERTIES_FILE;
			} else {
				return path + SAGE_PROPERTIES_FILE;
			}
		}
	}
	
	/**
	 * Stores the current playlist index and media time as bookmark.
	 */
	public static void createBookmark() throws InvocationTargetException {
		Object curPlaylist = SageApi.api("GetCurrentPlaylist", null);
		String playlistName = SageApi.stringApi("GetName", curPlaylist);
		// Stored 1-based: the first playlist entry is saved as 1, which matches the default of 1
		// used when reading.
		int curIndex = SageApi.intApi("GetCurrentPlaylistIndex", null) + 1;
		long curTime = SageApi.longApi("GetMediaTime", null);
		Util.debugLog("save index, name = " + playlistName + " curIndex = " + curIndex + " curTime = " + curTime);
		Util.setIntProperty("evriria/bookmark_index/" + playlistName, curIndex);
		Util.setLongProperty("evriria/bookmark_time/" + playlistName, curTime);
	}
	
	/**
	 * Gets the current bookmark index for playlist
	 * @param playlist
	 * @return bookmark index, 1 if none is set
	 */
	public static int getBookmarkIndex(Object playlist) throws InvocationTargetException {
		String playlistName = SageApi.stringApi("GetName", playlist);
		// Keys are built from the playlist name, so two playlists with the same name share a
		// bookmark.
		Integer index = Util.getIntProperty("evriria/bookmark_index/" + playlistName, 1);
		Util.debugLog("bookmark index for " + playlistName + " = " + index);
		// getIntProperty may return null
		if(index == null) {
			return 1;
		} else {
			return index.intValue();
		}
	}
	
	/**
	 * Gets the current bookmark time for playlist
	 * @param playlist
	 * @return bookmark time
	 */
	public static long getBookmarkTime(Object playlist) throws InvocationTargetException {
		String playlistName = SageApi.stringApi("GetName", playlist);
		return Util.getLongProperty("evriria/bookmark_time/" + playlistName, 0L);
	}
	
	public static void clearBookmark(Object playlist) throws InvocationTargetException {
		String playlistName = SageApi.stringApi("GetName", playlist);
		// Setting null clears both keys, after which the reads fall back to index 1 and time 0.
		Util.setStringProperty("evriria/bookmark_index/" + playlistName, null);
		Util.setStringProperty("evriria/bookmark_time/" + playlistName, null);
	}
	
	/**
	 * Resets the bookmark for playlist to index 1 and time 0
	 * @param playlist
	 */
	public static void resetBookmark(Object playlist) throws InvocationTargetException {
		String playlistName = SageApi.stringApi("GetName", playlist);
		Util.setIntProperty("evriria/bookmark_index/" + playlistName, 1);
		Util.setLongProperty("evriria/bookmark_time/" + playlistName, 0L);
		Util.debugLog("bookmark for playlist " + playlistName + " reset");
	}
	
	/**
	 * Turns off power of the extender.
	 * @param context
	 */
	public static void powerOffExtender(String context) {
		Util.debugLog("extender context = " + context);
		// Replaces the JVM-wide default authenticator, which only answers for the web server.
		Authenticator.setDefault(new WebServerAuthenticator());
		try {
			// The context is put into the query string as given, without URL encoding.
			URL url = new URL("http://" + WEB_SERVER_HOST + ":" + WEB_SERVER_PORT + "/sage/ExtenderCommand?context=" + context + "&command=exit&returnto=Home&confirm=yes");
	        URLConnection con = url.openConnection();
	        try(BufferedReader bReader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
	            String line;
	            // The response is read to the end and only logged; reading it is what completes the
	            // request.
	            while ((line = bReader.readLine()) != null) {
	              Util.debugLog("webserver: " + line);
	            }
	        }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each character that is not allowed in Windows file names becomes a space, so "a/b:c" gives
	 * "a b c". The checks look at the original name, which is fine because the replacements never
	 * add these characters.
	 */
	public static String escapeFilename(String name) {
		String result = name;
		if(name.indexOf('\\') != -1) {
			result  = result.replace("\\", " ");
		}
		if(name.indexOf('/') != -1) {
			result  = result.replace("/", " ");
		}
		if(name.indexOf(':') != -1) {
			result  = result.replace(":", " ");
		}
		if(name.indexOf('*') != -1) {
			result  = result.replace("*", " ");
		}
		if(name.indexOf('?') != -1) {
			result  = result.replace("?", " ");
		}
		if(name.indexOf('"') != -1) {
			result  = result.replace("\"", " ");
		}
		if(name.indexOf('<') != -1) {
			result  = result.replace("<", " ");
		}
		if(name.indexOf('>') != -1) {
			result  = result.replace(">", " ");
		}
		if(name.indexOf('|') != -1) {
			result  = result.replace("|", " ");
		}
		return result;
	}
}
