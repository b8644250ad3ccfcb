/*
 * Checks DatabaseHandler's history table through its public calls on a Robolectric application.
 * Rows come back newest first, and a second row with an already used timestamp is dropped (moto at
 * 3000 loses to the earlier pixel). Lookups and deletes take the timestamp as a string and do
 * nothing for an unknown one, and deleteTableData empties the table.
 */
package com.cyvinix.sharefile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvinix.sharefile.model.TransferHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Renders each row as "recipient mode total files". The constructor takes timestamp, mode,
     * recipient, files and total in that order, so (2000L, "R", "galaxy", "NA", "1") reads "galaxy
     * R 1 NA".
     */
    static List<String> peers(DatabaseHandler db) {
        List<String> peers = new ArrayList<>();
        for (TransferHistory record : db.getAllRecords()) {
            peers.add(record.getRecipient() + " " + record.getMode() + " " + record.getTotalFiles() + " " + record.getFiles());
        }
        return peers;
    }

    @Test
    public void recordsComeNewestFirstOncePerTimestampAndDeleteAsAsked() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.insertRecord(new TransferHistory(2000L, "R", "galaxy", "NA", "1"));
        db.insertRecord(new TransferHistory(3000L, "S", "pixel", "NA", "4"));
        db.insertRecord(new TransferHistory(1000L, "S", "nexus", "NA", "2"));
        db.insertRecord(new TransferHistory(3000L, "R", "moto", "NA", "9"));
        assertEquals(List.of("pixel S 4 NA", "galaxy R 1 NA", "nexus S 2 NA"), peers(db));

        assertEquals(3000L, db.getRecord("3000").getTimestamp());
        assertNull(db.getRecord("2500"));
        db.deleteRecord("2000");
        db.deleteRecord("2500");
        assertEquals(List.of("pixel S 4 NA", "nexus S 2 NA"), peers(db));

        db.deleteTableData();
        assertTrue(db.getAllRecords().isEmpty());
        db.insertRecord(new TransferHistory("R", "moto", "NA", "5"));
        // Rows built without a timestamp must still get distinct ones. The 2 ms pause gives nexus
        // the later stamp, so it is listed first and is not dropped as a duplicate.
        Thread.sleep(2);
        db.insertRecord(new TransferHistory("S", "nexus", "NA", "1"));
        assertEquals(List.of("nexus S 1 NA", "moto R 5 NA"), peers(db));
    }
}
