/*
 * Builds an in-memory folder tree from media file titles split on "/", then serves sorted listings
 * of one folder's subfolders and pictures, picks folder thumbnails, and finds generated thumbnail
 * JPEGs on disk. All state is static: init replaces the shared rootFolder that getInfoForPath
 * walks, and release drops it, so init must run again before any listing. Each title segment
 * before the last becomes a nested FolderInfo, and the last segment becomes a PictureInfo or, when
 * it is "folder", that folder's thumbnail. Thumbnail paths that are found on disk are remembered
 * in thumbnailPaths and reused by the exists and delete helpers.
 */
package evriria;

import df.sageutils.SageApi;
import df.sageutils.Util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class to organize pictures into a tree-based hierarchy,
 * assign thumbnails to folders and labels to thumbnails etc.
 * 
 * All methods are static.
 * 
 */

public class Pictures{
    /**
     * Common label and date for tree nodes; a picture's date is its file start time, while a
     * folder's is the start time of the first file that created it.
     */
    private static class Info{
        String name;
        long date;
        
        Info(String name, long date){
            this.name = name;
            this.date = date;
        }
    }

    /**
     * Subfolders sit in a TreeMap keyed by path segment, so they iterate in name order; totalPics
     * counts pictures in this folder and in every folder below it.
     */
    private static class FolderInfo extends Info{
        List<PictureInfo> pictures = new ArrayList<PictureInfo>();
        Map<String, FolderInfo> subFolders = new TreeMap<String, FolderInfo>();
        Object thumbnail = null;
        int totalPics = 0;
        
        FolderInfo(String name, long date){
            super(name, date);
        }
    }
    
    /**
     * mediaFile is the Sage object the node came from, handed back to callers for thumbnails.
     */
    private static class PictureInfo extends Info{
        Object mediaFile;

        public PictureInfo(String name, long date, Object mediaFile){
            super(name, date);
            this.mediaFile = mediaFile;
        }
    }

    /**
     * String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
     */
    private static Comparator<PictureInfo> PictureSortByNameAsc = new Comparator<PictureInfo>(){
        public int compare(PictureInfo o1, PictureInfo o2){
            return o1.name.compareTo(o2.name);
        }
    };

    private static Comparator<PictureInfo> PictureSortByNameDesc = new Comparator<PictureInfo>(){
        public int compare(PictureInfo o1, PictureInfo o2){
            return o1.name.compareTo(o2.name) * -1;
        }
    };

    /**
     * Dates are compared explicitly rather than subtracted, since the difference of two longs
     * can't be returned as an int without overflow.
     */
    private static Comparator<PictureInfo> PictureSortByDateAsc = new Comparator<PictureInfo>(){
        public int compare(PictureInfo o1, PictureInfo o2){
            if(o1.date < o2.date){
                return -1;
            }
            else if(o1.date > o2.date){
                return 1;
            }
            return 0;
        }
    };

    private static Comparator<PictureInfo> PictureSortByDateDesc = new Comparator<PictureInfo>(){
        public int compare(PictureInfo o1, PictureInfo o2){
            if(o1.date < o2.date){
                return 1;
            }
            else if(o1.date > o2.date){
                return -1;
            }
            return 0;
        }
    };

    /**
     * Folder comparators mirror the picture ones so both lists in a listing follow the same rule.
     */
    private static Comparator<FolderInfo> FolderSortByNameAsc = new Comparator<FolderInfo>(){
        public int compare(FolderInfo o1, FolderInfo o2){
            return o1.name.compareTo(o2.name);
        }
    };

    private static Comparator<FolderInfo> FolderSortByNameDesc = new Comparator<FolderInfo>(){
        public int compare(FolderInfo o1, FolderInfo o2){
            return o1.name.compareTo(o2.name) * -1;
        }
    };

    private static Comparator<FolderInfo> FolderSortByDateAsc = new Comparator<FolderInfo>(){
        public int compare(FolderInfo o1, FolderInfo o2){
            if(o1.date < o2.date){
                return -1;
            }
            else if(o1.date > o2.date){
                return 1;
            }
            return 0;
        }
    };

    private static Comparator<FolderInfo> FolderSortByDateDesc = new Comparator<FolderInfo>(){
        public int compare(FolderInfo o1, FolderInfo o2){
            if(o1.date < o2.date){
                return 1;
            }
            else if(o1.date > o2.date){
                return -1;
            }
            return 0;
        }
    };

    /**
     * Ends with a separator so a sanitized file name can be appended directly.
     */
    private static final String CACHE_DIR = System.getProperty("user.dir") 
                                            + File.separator + "GeneratedThumbnails" + File.separator;
    
    /**
     * How many pictures to include in a folder thumbnail
     */
    private static final int FOLDER_THUMBNAIL_COUNT = 4;
    
    /**
     * List of thumbnail paths, keyed by mediafile
     */
    private static Map<Object, String> thumbnailPaths = new HashMap<Object, String>();
    
    /**
     * Empty name and date 0; getInfoForPath treats an empty path as this node.
     */
    private static FolderInfo rootFolder = new FolderInfo("", 0);
    
    public static void release(){
        // allow garbage collection in case pictures library is large
        rootFolder = null;
        
        Util.debugLog("Picture library released");
    }
    
    /** Builds the folder tree from the given list of mediafiles.
     * 
     */
    public static void init(Object[] mediafiles, List<String> filters, Boolean exclude) throws InvocationTargetException{
        Util.debugLog("Reading " + mediafiles.length + " pictures");
        rootFolder = new FolderInfo("", 0);
        
        // Labelled so a failed filter can skip the whole file from inside the level loop.
        files: for(Object mediafile : mediafiles){
            String title = SageApi.stringApi("GetShowTitle", mediafile);
            long date = SageApi.longApi("GetFileStartTime", mediafile);
            
            // For "Holiday/Beach/img1.jpg" the loop creates or reuses folders Holiday and Beach,
            // and img1.jpg becomes the picture; a title with no "/" lands in the root, and since
            // the level loop then never runs, the filters are not applied to it.
            String[] paths = title.split("/");
            FolderInfo currentFolder = rootFolder;
            
            // a file named "folder" becomes the thumbnail of its folder instead of a picture
            boolean isFolderThumbnail = paths[paths.length - 1].equalsIgnoreCase("folder");    
            for(int level = 0; level < paths.length - 1; ++level){
                // filters are only checked while still at the root folder
                if(currentFolder == rootFolder && filters != null){
					// The filter compares against the file's own parent directory, not the title
					// segment, so the check is done once per file at level 0.
					File dir = (File)SageApi.api("GetParentDirectory", mediafile);
					String dirPath = dir.getAbsolutePath();
					// Filters are case-insensitive prefixes of the parent directory's absolute
					// path, and the first match decides. With exclude true a match fails the file
					// and no match passes it; with exclude false it is the reverse. An empty
					// filter list leaves pass at exclude.
					boolean pass = exclude;
					for(String filter : filters) {
						// Resetting on every pass means a file that matches no filter ends with
						// pass equal to exclude; e.g. exclude false, filter "c:\pics", directory
						// "C:\Pics\2010" matches after upper-casing and the file is kept.
						pass = exclude;
						if(dirPath.toUpperCase().startsWith(filter.toUpperCase())){
							pass = !exclude;
							if( Util.debugLevel > 0 ) {
								Util.debugLog("filter " + filter + (( exclude ) ? " failed" : " matched"));
							}
							break;
						}
					}
                    
                    if(!pass){
                        if( Util.debugLevel > 0 ) {
                            Util.debugLog(title + " excluded");
                        }
                        continue files;
                    }
                    else{
                        if( Util.debugLevel > 0 ) {
                            Util.debugLog(title + " included");
                        }
                    }
                }
                // Files sharing a title prefix merge into the same FolderInfo, so a folder's date
                // stays that of its first file.
                FolderInfo folder = currentFolder.subFolders.get(paths[level]);
                if(folder == null){
                    // a new folder takes the date of the first file found in it
                    folder = new FolderInfo(paths[level], date);
                    currentFolder.subFolders.put(paths[level], folder);
                }
                currentFolder = folder;
                // Counting happens after stepping down, so every folder on the path gains one but
                // the root never does; "A/B/x.jpg" adds one to A and one to B.
                if(!isFolderThumbnail) ++currentFolder.totalPics;
            }
            if(isFolderThumbnail){
                // A later "folder" file in the same folder replaces an earlier one.
                currentFolder.thumbnail = mediafile;
            }
            else{
                // Pictures with the same name are both kept; the list is unsorted until a listing
                // sorts it.
                PictureInfo picture = new PictureInfo(paths[paths.length - 1], date, mediafile);
                currentFolder.pictures.add(picture);
            }
        }

        Util.debugLog("Picture library initialized");
    }

    public static boolean isFolder(Info info){
        return info instanceof FolderInfo;
    }

    public static String getLabel(Info picInfo){
        return picInfo.name;
    }
    
    public static Object getMediafile(PictureInfo info){
        return info.mediaFile;
    }

    /**
     * Folders in the list are skipped and the pictures keep their listing order.
     */
    public static List<Object> getPictureMediafiles(List<Info> infoList){
        List<Object> mediafiles = new ArrayList<Object>();
        for(Info info : infoList){
            if( info instanceof PictureInfo ){
                mediafiles.add(((PictureInfo)info).mediaFile);
            }
        }
        return mediafiles;
    }
    
    /**
     * Includes pictures in nested folders, not just this folder's own list.
     */
    public static int getPictureCount(FolderInfo folder){
        return(folder.totalPics);
    }
    
    /**
     * Returns the subfolders, then the pictures, of the folder named by path; sortBy other than
     * "Name" sorts by date and orderBy other than "Ascending" sorts descending, and an unknown
     * segment yields an empty list.
     */
    public static List<Info> getInfoForPath(String path, String sortBy, String orderBy) throws InvocationTargetException{
        List<Info> objects = new ArrayList<Info>();
        
        String[] paths = path.split("/");
        
        FolderInfo currentFolder = rootFolder;
        // Splitting "" yields one empty segment, so the root is handled without a lookup.
        if(!path.equals("")){
            for(int i = 0; i < paths.length; ++i){
                FolderInfo folder = currentFolder.subFolders.get(paths[i]);
                if(folder == null){
                    System.err.println("path '" + paths[i] + "' not found");
                    return objects;
                }
                currentFolder = folder;
            }
        }
        
        // Folders are copied into a fresh array, so sorting them leaves the TreeMap order
        // untouched.
        FolderInfo[] folders = new FolderInfo[currentFolder.subFolders.values().size()];
        List<FolderInfo> folderList = Arrays.asList(currentFolder.subFolders.values().toArray(folders));
        // This is the folder's own list, so the sort below reorders it in the tree, which changes
        // which pictures getFolderThumbnails picks first.
        List<PictureInfo> pictureList = currentFolder.pictures;
        
        if(sortBy.equalsIgnoreCase("Name")){
            if(orderBy.equalsIgnoreCase("Ascending")){
                Collections.sort(folderList, FolderSortByNameAsc);
                Collections.sort(pictureList, PictureSortByNameAsc);
            }
            else{
                Collections.sort(folderList, FolderSortByNameDesc);
                Collections.sort(pictureList, PictureSortByNameDesc);
            }
        }
        else{
            if(orderBy.equalsIgnoreCase("Ascending")){
                Collections.sort(folderList, FolderSortByDateAsc);
                Collections.sort(pictureList, PictureSortByDateAsc);
            }
            else{
                Collections.sort(folderList, FolderSortByDateDesc);
                Collections.sort(pictureList, PictureSortByDateDesc);
            }
        }

        for(FolderInfo folder : folderList){
            objects.add(folder);
        }
        for(PictureInfo pic : pictureList){
            objects.add(pic);
        }
        
        return objects;
    }
    
    /**
     * Rechecks the disk on each call, because a cached path may point to a file that has since
     * been removed.
     */
    public static boolean thumbnailExists(Object mediafile) throws InvocationTargetException{
        String thumbPath = getThumbnailPath(mediafile);
        if(thumbPath != null){
            File thumb = new File(thumbPath);
            return thumb.exists();
        }
        return false;
    }

    /**
     * The path stays in thumbnailPaths after deleting, so getThumbnailPath keeps returning it;
     * thumbnailExists then reports false.
     */
    public static boolean deleteThumbnail(Object mediafile) throws InvocationTargetException{
        String thumbPath = getThumbnailPath(mediafile);
        if(thumbPath != null){
            File thumb = new File(thumbPath);
            return thumb.delete();
        }
        return false;
    }

    /**
     * Builds the expected thumbnail name and returns it only if that file exists; misses are not
     * cached, so each later call recomputes until the file appears.
     */
    public static String getThumbnailPath(Object mediafile) throws InvocationTargetException{
        if(mediafile == null){
            System.out.println("getThumbnailPath for null");
            return null;
        }

        String thumbPath = thumbnailPaths.get(mediafile);
        
        // NB. a cached path is returned without checking that the file
        // still exists
        if(thumbPath != null) return thumbPath;
        
        File file = (File)SageApi.api("GetParentDirectory", mediafile);
        String mediaFileName = file.getPath();
        // Segment 0 is the media file's first file; its name is appended straight onto the
        // directory path with no separator in between.
        file = (File)SageApi.api("GetFileForSegment", new Object[]{mediafile, new Integer(0)});
        mediaFileName += file.getName();

        StringBuffer sb = new StringBuffer(CACHE_DIR);

        // Example: directory "C:\Pics" plus "a b.jpg" gives "C:\Picsa b.jpg", and dropping the
        // listed characters leaves "CPicsabjpg", so the result is CACHE_DIR plus "CPicsabjpg.jpg";
        // forward slashes are kept.
        for(int i = 0; i < mediaFileName.length(); ++i){
            char c = mediaFileName.charAt(i);
            switch(c){
                case ' ':
                case '(':
                case ')':
                case '.':
                case '_':
                case ':':
                case '&':
                case '\\':
                    continue;
                default:
                    sb.append(c);
            }
        }
        
        sb.append(".jpg");
        thumbPath = sb.toString();
        File thumb = new File(thumbPath);
        if(thumb.exists()){
            // NB. this relies on the mediafile Object supporting the Object.equals() and 
            // Object.hashCode() methods properly
            thumbnailPaths.put(mediafile, thumbPath);
            return thumbPath;
        }
        return null;
    }
    
    /**
     * An explicit "folder" thumbnail is returned alone; otherwise up to FOLDER_THUMBNAIL_COUNT of
     * the folder's own pictures in current list order, and only when it has none, the first
     * picture of each subfolder in name order.
     */
    public static List<Object> getFolderThumbnails(FolderInfo folder){
        List<Object> thumbnails = new ArrayList<Object>();
        if(folder.thumbnail != null){
            thumbnails.add(folder.thumbnail);
            return thumbnails;
        }

        if(folder.pictures.size() > 0){
            for(PictureInfo picture : folder.pictures){
                thumbnails.add(picture.mediaFile);
                if(thumbnails.size() >= FOLDER_THUMBNAIL_COUNT) break;
            }
        }
        else{
            // Only direct subfolders are searched; one with no pictures of its own adds nothing,
            // so the result can be empty.
            for(FolderInfo subfolder : folder.subFolders.values()){
                if(subfolder.pictures.size() > 0){
                    thumbnails.add(subfolder.pictures.get(0).mediaFile);
                }
                if(thumbnails.size() >= FOLDER_THUMBNAIL_COUNT) break;
            }
        }
        return thumbnails;
    }
}
