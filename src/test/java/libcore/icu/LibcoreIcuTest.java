/*
 * Checks that the TimeZoneNamesClosure comparator sorts zone rows by their first column, the zone
 * id.
 */
package libcore.icu;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class LibcoreIcuTest {
    @Test
    public void zoneRowsAreOrderedById() {
        String[][] rows = {
            {"Europe/Paris", "CET"}, {"America/New_York", "EST"}, {"Asia/Tokyo", "JST"}};
        Arrays.sort(rows, new TimeZoneNamesClosure());
        assertEquals("America/New_York", rows[0][0]);
        assertEquals("Asia/Tokyo", rows[1][0]);
        assertEquals("Europe/Paris", rows[2][0]);
        // Rows with the same id compare as equal even though their second columns differ, so only
        // the first column is compared.
        assertEquals(0, new TimeZoneNamesClosure().compare(new String[] {"UTC", "x"}, new String[] {"UTC", "y"}));
    }
}
