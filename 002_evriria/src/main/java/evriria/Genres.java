/*
 * Keeps a list of genre names in genres.txt under user.dir/STVs/SageTV3/SageMCE. getGenres rereads
 * the file on each call into a new sorted list without duplicates, falling back to six defaults
 * when the file is missing, and always adds "Series". addGenre and removeGenre change that shared
 * list and rewrite the whole file. genresList is null until getGenres has run, so it must run
 * first.
 */
package evriria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Genres
{
	public static final String GENRES_PROPERTY_FILE_NAME = "genres.txt";
	private static List<String> genresList = null;
	
	/**
	 * Used only when the file is missing. They reach disk only when addGenre or removeGenre writes
	 * the list.
	 */
	private static String[] defaultGenres = new String[] {"Action","Adventure", "Comedy", "Drama", "Sci-Fi", "Thriller"};
	
	public static List<String> getGenres()
	{
		readGenreFile();
		return genresList;
	}

	public static void addGenre(String genre)
	{
		genresList.add(genre);
		// Duplicates are not checked here. Adding "Drama" twice writes two lines, and the next
		// read keeps one.
		Collections.sort(genresList);
		writeGenreFile();
	}
	
	public static void removeGenre(String genre)
	{
		// Removes the first occurrence only. Removing "Series" lasts only until the next read,
		// which adds it back.
		genresList.remove(genre);
		writeGenreFile();
	}
	
	private static void readGenreFile()
	{
		df.sageutils.Util.debugLog("reading genre file");
		BufferedReader reader = null;
		// A new list is built on each read, so a list returned earlier no longer tracks later
		// changes.
		genresList = new ArrayList<String>();

		String dir =  System.getProperty("user.dir") + File.separator + "STVs" + File.separator + "SageTV3" + File.separator + "SageMCE";

		try
		{
			File file = new File(dir + File.separator + GENRES_PROPERTY_FILE_NAME);
			// TreeSet sorts and removes duplicates. The order is case-sensitive, so "Zulu" sorts
			// before "action".
			Set<String> genres = new TreeSet<String>();

			if (file.exists())
			{
				reader = new BufferedReader(new FileReader(file));
				String genre = reader.readLine();
				
				// Lines starting with '#' and empty lines are skipped
				while (genre != null)
				{
					if ( ! (genre.startsWith("#") ||(genre.length() == 0)))
					{
						genres.add(genre);
						df.sageutils.Util.debugLog("read genre " + genre);
					}
					genre = reader.readLine();
				}
			}
			else
			{
				df.sageutils.Util.debugLog("no genre file available, using default genres");
				for (int i = 0; i < defaultGenres.length; i++)
				{
					genres.add(defaultGenres[i]);
				}
			}

			// Added after the file or defaults, so it appears even when the file lacks it.
			genres.add("Series");

			for (String genre : genres)
			{
				genresList.add(genre);
			}
		}
		catch (IOException e)
		{
			// On a read error, genresList stays empty, without even "Series".
			df.sageutils.Util.debugLog("Could not read " + dir + File.separator + GENRES_PROPERTY_FILE_NAME);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Overwrites the file with genresList in its current order. It returns false if opening or
	 * writing fails.
	 */
	private static boolean writeGenreFile()
	{
		BufferedWriter writer = null;

		String dir =  System.getProperty("user.dir") + File.separator + "STVs" + File.separator + "SageTV3" + File.separator + "SageMCE";

		try
		{
			File file = new File(dir + File.separator + GENRES_PROPERTY_FILE_NAME);
			writer = new BufferedWriter(new FileWriter(file));
			
			for (String genre : genresList)
			{
				writer.write(genre);
				writer.newLine();
			}
			// flushed here, so that a failing write is reported and not lost in close
			writer.flush();

		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return true;
	}
}
