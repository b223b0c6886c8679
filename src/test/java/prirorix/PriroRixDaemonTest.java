/*
 * Drives the client's login and its link to a separately run server process through StandIn,
 * checking the dialogs, windows and files each step leaves. The tests run in name order and build
 * on one another: a starts the server, b logs in, c freezes and kills it, and d first finds no
 * server and then starts a new one and loses it. UserPreference is one shared instance, so the
 * user id and password set in one test carry into the next.
 */
package prirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static prirorix.StandIn.answering;
import static prirorix.StandIn.closeDialogs;
import static prirorix.StandIn.dialogs;
import static prirorix.StandIn.showing;
import static prirorix.StandIn.waitFor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prirorix.data.DBChannel;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PriroRixDaemonTest {

    UserPreference userPreference = UserPreference.getUserPreference();

    @Test
    public void a_refusalsAreShownAndTheLoginStays() throws Exception {
        StandIn.start();
        userPreference.setUID(StandIn.USER);
        userPreference.setPassword("wrong");
        // answering runs the login off this thread and closes each message dialog it raises, so
        // the refusal text can be compared with the exact list of dialogs.
        assertFalse(answering(() -> PSIPLogin.get().login()));
        assertEquals("[Authentication Failed: invalid password!!]", dialogs.toString());

        userPreference.setUID("nobody");
        userPreference.setPassword(StandIn.PASSWORD);
        assertFalse(answering(() -> PSIPLogin.get().login()));
        assertEquals("[Authentication Failed: invalid user id!!]", dialogs.toString());

        // A raw socket logs in first with a two-word prefix, the user and the encrypted password,
        // so it holds the single client slot while the client tries to connect.
        try (Socket other = new Socket("localhost", userPreference.getServerPort())) {
            new PrintStream(other.getOutputStream(), true).println("AwPSIP auth admin " + EncryptUtils.get().encrypt(StandIn.PASSWORD));
            assertEquals("AwPSIP auth succeeded", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
            userPreference.setUID(StandIn.USER);
            assertFalse(answering(() -> PSIPLogin.get().login()));
            assertEquals("[Connection Request Failed: another client is now connecting to PSIP Server!!]", dialogs.toString());
        }
        assertTrue(showing(PSIPLogin.class));
        assertFalse(showing(PriroRixMain.class));
        // Closing the raw socket ends that session, and waiting for the server log to record it
        // frees the slot before test b logs in.
        waitFor(() -> StandIn.read(new File("standin.log")).contains("client left"));
    }

    @Test
    public void b_loginTakesTheOptionsStatusAndMessages() throws Exception {
        PriroRixMain main = StandIn.loggedIn();
        waitFor(() -> main.muxLabel.getText().equals("MUX: localhost"));
        assertEquals("STANDIN", userPreference.getStationName());
        assertTrue(StandIn.read(new File("config.ini")).contains("station=STANDIN"));
        assertTrue(main.statusLabel.getText().startsWith("Status: licence 0, VC ready false"));

        DBChannel channels = new DBChannel(DataLayerTest.db());
        channels.clearCHs();
        channels.addCH(7, "FTPNEWS", (short) 7, (short) 1, (short) 4, 0, 1, 1, (short) 1, false, false, false, (short) 2, (short) 0x31, "eng", "");
        // A console line reaches the client as a message; this one is expected both to show in the
        // log and to make the client reload its channel table from the database.
        StandIn.type("INFO: FTP update committed to Program Events Info");
        waitFor(() -> main.channels.getRowCount() == 1 && "FTPNEWS".equals(main.channels.getValueAt(0, 1)));
        assertTrue(main.logArea.getText().contains("INFO: FTP update committed to Program Events Info"));
    }

    @Test
    public void c_aSilentServerTimesOutAndTheLoginReturns() throws Exception {
        // SIGSTOP freezes the server process without closing its socket, so the client gets
        // neither data nor an error and must end the session on its own timeout.
        new ProcessBuilder("kill", "-STOP", "" + StandIn.process.pid()).start().waitFor();
        dialogs.clear();
        // No answering wrapper is used because the dialog comes from the client's own threads, so
        // polling closeDialogs inside waitFor collects it.
        waitFor(() -> {
            closeDialogs();
            return !dialogs.isEmpty();
        });
        assertEquals("[Connection to PSIP Server Timed Out, Disconnecting...]", dialogs.toString());
        waitFor(() -> showing(PSIPLogin.class) && !showing(PriroRixMain.class));
        StandIn.stop();
    }

    @Test
    public void d_noServerThenALostConnection() throws Exception {
        // The server was killed in test c, so the connect attempt itself fails and the dialog
        // names the configured port.
        assertFalse(answering(() -> PSIPLogin.get().login()));
        assertEquals("[ERROR: unable to connect localhost:" + userPreference.getServerPort() + "]", dialogs.toString());

        StandIn.loggedIn();
        dialogs.clear();
        PriroRixDaemon.get().close();
        StandIn.stop();
        waitFor(() -> {
            closeDialogs();
            return !dialogs.isEmpty();
        });
        assertTrue(dialogs.get(0).startsWith("Connection to PSIP Server lost"));
        waitFor(() -> showing(PSIPLogin.class) && !showing(PriroRixMain.class));
    }
}
