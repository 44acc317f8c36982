/*
 * Checks that Genres uses a built-in list while genres.txt in the MCE directory is missing, writes
 * the file on the first change, and reads it back sorted, without comment lines, blank lines or
 * repeats, with Series added.
 */
package evriria;

import static evriria.Host.MCE;
import static evriria.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GenresTest
{
    private static final File FILE = new File(MCE, "genres.txt");

    @Test
    void defaultsAreUsedUntilGenresTxtIsWritten() throws Exception
    {
        // Deleting the file first keeps the test independent of what other tests wrote.
        FILE.delete();
        assertEquals(Arrays.asList("Action", "Adventure", "Comedy", "Drama", "Sci-Fi", "Series", "Thriller"),
                Genres.getGenres());
        Genres.addGenre("Western");
        Genres.removeGenre("Drama");
        assertEquals(Arrays.asList("Action", "Adventure", "Comedy", "Sci-Fi", "Series", "Thriller", "Western"),
                Files.readAllLines(FILE.toPath()));
        assertEquals(Genres.getGenres(), Files.readAllLines(FILE.toPath()));
    }

    @Test
    void genresTxtSkipsCommentsBlankLinesAndDuplicates() throws Exception
    {
        write(FILE, "# my genres\n\nZydeco\nBlues\nBlues\n");
        assertEquals(Arrays.asList("Blues", "Series", "Zydeco"), Genres.getGenres());
    }
}
