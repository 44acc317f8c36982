/*
 * Checks that converting a favorite's airings to manual recordings changes only the airing that
 * has a media file, while the other airing of the same show stays not manual.
 */
package evriria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import sage.SageTV;
import sage.SageTV.Item;

class RecordingsTest
{
    @Test
    void onlyRecordedAiringsBecomeManualRecordings() throws Exception
    {
        Item show = new Item().set("GetShowTitle", "Quiz").set("GetShowEpisode", "One");
        // The media file is the only difference between the two airings.
        Item recorded = new Item().set("GetMediaFileForAiring", new Item()).set("GetShow", show);
        Item upcoming = new Item().set("GetShow", show);
        Recordings.convertFavRecordingsToManual(new Item().set("GetFavoriteAirings", new Object[]{recorded, upcoming}));
        assertEquals(Boolean.TRUE, SageTV.api("IsManualRecord", new Object[]{recorded}));
        assertEquals(Boolean.FALSE, SageTV.api("IsManualRecord", new Object[]{upcoming}));
    }
}
