/*
 * Checks that the main window's buttons and editors reach the server process and that its answers
 * come back in the log, using one login made before the first test. Tests run in name order over
 * shared state, such as the channels and events left by b and the password changed and restored in
 * d.
 */
package prirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static prirorix.StandIn.answering;
import static prirorix.StandIn.click;
import static prirorix.StandIn.waitFor;

import java.io.File;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prirorix.data.DBeventCH;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PriroRixMainTest {

    static PriroRixMain main;

    @BeforeClass
    public static void login() throws Exception {
        // If a session from an earlier test class is still alive, loggedIn skips the login and
        // returns the open main window.
        main = StandIn.loggedIn();
    }

    /**
     * Clicks every button in the window's component tree with exactly this text, then waits until
     * the log contains the answer, so a longer server message still passes.
     */
    static void clickAndWaitForLog(String button, String answer) throws Exception {
        click(main, button);
        waitFor(() -> main.logArea.getText().contains(answer));
    }

    @Test
    public void a_muxChannelInfoAndPSIPCommandsGetTheServersAnswers() throws Exception {
        clickAndWaitForLog("Connect MUX", "INFO: MUX connected");
        waitFor(() -> main.statusLabel.getText().contains("MUX connected true"));
        clickAndWaitForLog("Disconnect MUX", "INFO: MUX disconnected");
        waitFor(() -> main.statusLabel.getText().contains("MUX connected false"));
        clickAndWaitForLog("Channels from MUX", "ERROR: no MUX is reachable");
        clickAndWaitForLog("Channels from DB", "channels read from DB");
        clickAndWaitForLog("Send PSIP", "ERROR: PSIP Server not licensed");
        clickAndWaitForLog("Stop PSIP", "INFO: PSIP sending stopped");
    }

    @Test
    public void b_loadedChannelsAndEditedEventsAreCommitted() throws Exception {
        // Loading only fills the table; the Commit below sends the channels, and the log must
        // report both of them.
        main.loadChannelFile(PSIPLoadVCTest.channelFile(PSIPLoadVCTest.CHANNELS));
        assertEquals(2, main.channels.getRowCount());
        assertEquals("Analog TV(01)", main.channels.getValueAt(0, 4));
        assertEquals("Digital TV(02)", main.channels.getValueAt(1, 4));
        clickAndWaitForLog("Commit", "INFO: UpdateVC: 2 channels");

        new DBeventCH(DataLayerTest.db(), 2).clearEvent();
        // The default zone is pinned while events are entered and checked, so the start text reads
        // back as typed on any machine; setDefault(null) then restores the JVM's own default for
        // later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        main.channelTable.setRowSelectionInterval(1, 1);
        main.addEvent("2026-12-18 20:00", "2026-12-18 21:00", "News", "eng", "TV-G", "Evening news");
        main.addEvent("2026-12-18 21:00", "2026-12-18 22:00", "Film", "eng", "TV-14", "");
        assertEquals(2, main.events.getRowCount());
        assertEquals("2026-12-18 20:00", main.events.getValueAt(0, 1));
        TimeZone.setDefault(null);
        main.eventTable.setRowSelectionInterval(0, 0);
        main.deleteEvent();
        assertEquals(1, main.events.getRowCount());
        assertEquals("Film", main.events.getValueAt(0, 3));
        clickAndWaitForLog("Commit", "INFO: UpdateEvent: channel 2: 1 events");

        // Reloading channels and adding an event leave both kinds of change uncommitted, and the
        // commit is expected to send them together as UpdateAll, counting the kept film event plus
        // the new one.
        main.loadChannelFile(PSIPLoadVCTest.channelFile(PSIPLoadVCTest.CHANNELS));
        main.channelTable.setRowSelectionInterval(1, 1);
        main.addEvent("2026-12-19 06:00", "2026-12-19 07:00", "Morning", "eng", "TV-G", "");
        clickAndWaitForLog("Commit", "INFO: UpdateAll: 2 channels, channel 2: 2 events");
    }

    @Test
    public void c_editedOptionsReachConfigAndTheServer() throws Exception {
        Properties settings = InitSetting.get().getSettings();
        settings.setProperty("server_ip", "mux.example");
        main.applyOptions(settings);
        waitFor(() -> main.logArea.getText().contains("INFO: options updated, MUX mux.example"));
        assertEquals("mux.example", UserPreference.getUserPreference().getASServerName());
        assertTrue(StandIn.read(new File("config.ini")).contains("server_ip=mux.example"));
    }

    @Test
    public void d_passwordChangesOnlyWithTheCurrentOne() throws Exception {
        String current = EncryptUtils.get().encrypt(StandIn.PASSWORD);
        // A wrong current password brings up a modal dialog, so the call runs under answering,
        // which closes it; the lambda returns null only because Callable needs a value.
        answering(() -> {
            main.changePassword("wrong", "other");
            return null;
        });
        assertEquals("[The current password is wrong]", StandIn.dialogs.toString());
        assertEquals(current, PriroRixDaemon.get().getPass());

        main.changePassword(StandIn.PASSWORD, "changed");
        waitFor(() -> main.logArea.getText().contains("INFO: password changed"));
        assertEquals(EncryptUtils.get().encrypt("changed"), PriroRixDaemon.get().getPass());
        assertTrue(StandIn.read(new File("config.ini")).contains("password=changed"));
        // Changing it back keeps StandIn.PASSWORD valid for any later login against this server
        // process.
        main.changePassword("changed", StandIn.PASSWORD);
        assertEquals(current, PriroRixDaemon.get().getPass());
    }
}
