/*
 * Loads a small virtual channel file through PSIPLoadVC.ReadConfig and checks what reaches the
 * channel table and the stream table of source 2. A second test shows that one bad language code
 * makes the whole load return false.
 */
package prirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Test;

import prirorix.data.DBChannel;
import prirorix.data.DBsldCH;
import prirorix.data.DerbyDatabase;

public class PSIPLoadVCTest {

    /**
     * The sample has comment lines starting with "//", a title, and a channel count. Each channel
     * is a line of fields split by ",," followed by a description line. The digital channel is
     * followed by a stream count and its stream lines, one with three fields and one with seven. A
     * trailing "//" note on a field line is accepted.
     */
    static final String CHANNELS = "// PriroRix virtual channel file\n"
            + "PSIP virtual channel table\n"
            + "2\n"
            + "// analog\n"
            + "WPRX-A,,2,,0,,0x01,,0x00,,0x0101,,0x01,,eng\n"
            + "Analog channel two\n"
            + "WPRX,,2,,1,,0x04,,0x0101,,0x0001,,0x02,,eng,,0x0031 // main program\n"
            + "Digital channel two point one\n"
            + "2\n"
            + "0x02,,0x0031,,eng\n"
            + "0x81,,0x0034,,spa,,0x08,,0x0F,,0x02,,0x00,,0x02\n";

    static File channelFile(String content) throws Exception {
        // The temporary file is written as UTF-8 and removed when the JVM exits.
        File file = File.createTempFile("channels", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void analogAndDigitalChannelsWithPlainAndAC3StreamDescriptors() throws Exception {
        StandIn.start();
        assertTrue(new PSIPLoadVC().ReadConfig(channelFile(CHANNELS)));
        DerbyDatabase db = DataLayerTest.db();
        ResultSet rs = new DBChannel(db).getAllCH();
        assertTrue(rs.next());
        assertEquals("WPRX-A", rs.getString("short_name"));
        assertEquals(1, rs.getInt("modulation_mode"));
        assertEquals(0x0101, rs.getInt("channel_TSID"));
        // The analog channel is expected with program number 0xFFFF, a value that appears in none
        // of its fields.
        assertEquals(0xFFFF, rs.getInt("program_number"));
        assertEquals(1, rs.getInt("service_type"));
        assertEquals("Analog channel two", rs.getString("ETM"));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("source_id"));
        assertEquals(1, rs.getInt("minor_name"));
        assertEquals(0x0101, rs.getInt("channel_TSID"));
        assertEquals(1, rs.getInt("program_number"));
        assertEquals(0x31, rs.getInt("PCR_PID"));
        assertEquals("Digital channel two point one", rs.getString("ETM"));
        assertFalse(rs.next());

        // These are the stream rows of source 2, listed in the same order as in the file.
        rs = new DBsldCH(db, 2).getAll();
        assertTrue(rs.next());
        assertEquals(0x31, rs.getInt("PID"));
        assertEquals(2, rs.getInt("stream_type"));
        // The stream with three fields must leave bsid as SQL NULL rather than 0, which wasNull
        // checks after the read.
        rs.getInt("bsid");
        assertTrue(rs.wasNull());
        assertTrue(rs.next());
        assertEquals(0x34, rs.getInt("PID"));
        assertEquals(0x81, rs.getInt("stream_type"));
        assertEquals("spa", rs.getString("language"));
        assertEquals(8, rs.getInt("bsid"));
        assertEquals(0x0F, rs.getInt("BitRate"));
        assertEquals(2, rs.getInt("dsurmod"));
        assertEquals(2, rs.getInt("channels"));
        assertFalse(rs.next());
    }

    @Test
    public void refusesALanguageCodeThatIsNotThreeLetters() throws Exception {
        StandIn.start();
        // Changing only "eng" to "en" in the first stream line makes ReadConfig return false.
        assertFalse(new PSIPLoadVC().ReadConfig(channelFile(CHANNELS.replace("0x02,,0x0031,,eng", "0x02,,0x0031,,en"))));
    }
}
