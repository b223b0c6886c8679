/*
 * Checks the first-start defaults, that a stored config.ini is read into UserPreference on the
 * next InitSetting, and that starting PriroRix opens the login window.
 */
package prirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

public class PriroRixTest {

    @Test
    public void firstStartWritesConfigNextStartReadsItAndTheLoginOpens() throws Exception {
        File config = new File("config.ini");
        // Removing config.ini makes InitSetting start from its defaults, which the next assertion
        // checks.
        config.delete();
        Properties settings = new InitSetting().getSettings();
        assertEquals("localhost", settings.getProperty("PSIPServer"));

        settings.setProperty("station", "KPRX");
        settings.setProperty("major_channel_number", "12");
        settings.setProperty("mgtCycleTime", "250");
        settings.store(new FileOutputStream(config), null);
        // A second InitSetting rereads the file just stored, and the values are checked through
        // UserPreference.
        new InitSetting();
        UserPreference userPreference = UserPreference.getUserPreference();
        assertEquals("KPRX", userPreference.getStationName());
        assertEquals(12, userPreference.getMajorChannelNumber());
        assertEquals(250, userPreference.getMGTCT());

        assertTrue(new PriroRix().login.isShowing());
    }
}
