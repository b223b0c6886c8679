/*
 * Tests the Derby data classes against the shared database: the per-channel event tables with
 * their ID sequence, the channel table, and the listing and dropping of tables. Each test reaches
 * the database through db(), which connects only when needed, so all tests share one connection
 * and the rows earlier tests left behind. That is why the tests clear their tables before
 * asserting on IDs or row counts.
 */
package prirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;

import prirorix.data.DBChannel;
import prirorix.data.DBeventCH;
import prirorix.data.DerbyDatabase;

public class DataLayerTest {

    /**
     * StandIn.start() is called before every fetch, and connect runs only when the shared database
     * is not yet connected.
     */
    static DerbyDatabase db() throws Exception {
        StandIn.start();
        DerbyDatabase db = DerbyDatabase.getDB();
        if (!db.isConnected()) {
            db.connect();
        }
        return db;
    }

    @Test
    public void eventsFromDateTimeTextAndTheIdSequenceRestartingAfterClear() throws Exception {
        // Source 91 selects its own event table, and it is cleared so that rows from an earlier
        // run cannot shift the expected IDs.
        DBeventCH events = new DBeventCH(db(), 91);
        events.clearEvent();
        // Expected times are parsed as UTC and read back with a UTC calendar, so the comparisons
        // use the same instants whatever the machine's zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A 120-character name is stored, but the assertion below expects it back with 100
        // characters.
        char[] longName = new char[120];
        Arrays.fill(longName, 'n');
        // The start has no seconds and the end has seconds, and both forms must be accepted. The
        // start is checked as the same minute with zero seconds.
        events.addEventString("2026-12-18 20:00", "2026-12-18 21:30:15", new String(longName), "eng", "TV-G", "news");
        // addEvent takes epoch milliseconds instead of text.
        events.addEvent(format.parse("2026-12-19 06:00:00").getTime(), format.parse("2026-12-19 07:00:00").getTime(), "Morning", "eng", "TV-G", "");
        ResultSet rs = events.getEvents();
        assertTrue(rs.next());
        // The first event gets ID 1 and the second gets ID 2, and getEvents returns them in that
        // order.
        assertEquals(1, rs.getInt("EVENTID"));
        assertEquals(format.parse("2026-12-18 20:00:00").getTime(), rs.getTimestamp("START_TIME", utc).getTime());
        assertEquals(format.parse("2026-12-18 21:30:15").getTime(), rs.getTimestamp("END_TIME", utc).getTime());
        assertEquals(100, rs.getString("EVENT").length());
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("EVENTID"));

        // After updating event 2 and deleting event 1, exactly one row remains, and it has the new
        // name and start time.
        events.updateEventString(2, "2026-12-19 06:30", "2026-12-19 07:30", "Breakfast", "eng", "TV-PG", "");
        events.delEvent(1);
        rs = events.getEvents();
        assertTrue(rs.next());
        assertEquals("Breakfast", rs.getString("EVENT"));
        assertEquals(format.parse("2026-12-19 06:30:00").getTime(), rs.getTimestamp("START_TIME", utc).getTime());
        assertFalse(rs.next());

        // Clearing the table must restart the IDs at 1.
        events.clearEvent();
        events.addEventString("2026-12-20 10:00", "2026-12-20 11:00", "Again", "eng", "TV-G", "");
        rs = events.getEvents();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("EVENTID"));

        // The loop draws the values 2 to 999 straight from seq_91. After event 1 is deleted, the
        // test expects the next insert to reuse ID 1 instead of going past 999.
        Statement ids = db().getConn().createStatement();
        for (int id = 2; id <= 999; id++) {
            ids.executeQuery("values next value for seq_91").close();
        }
        events.delEvent(1);
        events.addEventString("2026-12-21 10:00", "2026-12-21 11:00", "Wrapped", "eng", "TV-G", "");
        rs = events.getEvents();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("EVENTID"));
        // A start with a date but no time must be refused with IllegalArgumentException.
        try {
            events.addEventString("2026-12-21", "2026-12-21 11:00", "No time", "eng", "TV-G", "");
            fail("a start with no time was stored");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void channelsAreUpdatedFoundByNameAndExtrasDeleted() throws Exception {
        // Three channels with source IDs 1 to 3 are created, each with minor number equal to its
        // ID.
        DBChannel channels = new DBChannel(db());
        channels.clearCHs();
        for (int id = 1; id <= 3; id++) {
            channels.addCH(id, "CH" + id, (short) 5, (short) id, (short) 4, 0, 0x101, id, (short) 1, false, false, false, (short) 2, (short) 0x31, "eng", "");
        }
        // The test then expects source 2 to be found by its new name "NEWS", with minor 9, program
        // number 7 and PCR PID 0x41.
        channels.updateCH(2, "NEWS", (short) 5, (short) 9, "spa", "News channel");
        channels.updateCHDB(2, 7, 0x202, (short) 0x41);
        ResultSet rs = channels.getSID("NEWS");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("source_id"));
        assertEquals(9, rs.getInt("minor_name"));
        assertEquals(7, rs.getInt("program_number"));
        assertEquals(0x41, rs.getInt("PCR_PID"));
        rs.getStatement().close();

        // delExtraCH keeps only the listed source IDs, so channel 2 goes and 1 and 3 remain in
        // that order.
        channels.delExtraCH(new ArrayList<Integer>(Arrays.asList(1, 3)));
        rs = channels.getAllCH();
        ArrayList<Integer> left = new ArrayList<Integer>();
        while (rs.next()) {
            left.add(rs.getInt("source_id"));
        }
        assertEquals(Arrays.asList(1, 3), left);
        rs.getStatement().close();
        DerbyDatabase db = db();
        // Dropping the channel table must make hasTable report it gone.
        db.delTable(db.getConn(), channels.getTableName());
        assertFalse(db.hasTable(db.getConn(), channels.getTableName()));
    }

    @Test
    public void eventTablesBySourceIdAndDroppingAllButTheListed() throws Exception {
        DerbyDatabase db = db();
        // With a directory in place of psipdb.config, a new DerbyDatabase must still give a valid
        // connection. The directory is removed and that extra connection is closed.
        File properties = new File("psipdb.config");
        properties.delete();
        properties.mkdir();
        DerbyDatabase unwritten = new DerbyDatabase();
        properties.delete();
        assertTrue(unwritten.getConn().isValid(1));
        unwritten.getConn().close();

        // Building these objects makes sure their tables exist: CHANNEL_INFO, CHANNEL_81 and
        // CHANNEL_82.
        new DBChannel(db);
        new DBeventCH(db, 81);
        new DBeventCH(db, 82);
        // getTables maps each source ID found after "CHANNEL_" in a table name to its DBeventCH.
        HashMap<Integer, DBeventCH> tables = db.getTables(db, new ArrayList<String>(Arrays.asList("CHANNEL_81", "CHANNEL_82")));
        assertEquals("CHANNEL_81", tables.get(81).getTableName());
        assertEquals("CHANNEL_82", tables.get(82).getTableName());

        // delDustTable drops the tables not in the list, so only CHANNEL_82 goes.
        db.delDustTable(db.getConn(), new ArrayList<String>(Arrays.asList("CHANNEL_INFO", "CHANNEL_81")));
        assertTrue(db.hasTable(db.getConn(), "CHANNEL_INFO"));
        assertTrue(db.hasTable(db.getConn(), "CHANNEL_81"));
        assertFalse(db.hasTable(db.getConn(), "CHANNEL_82"));
    }
}
