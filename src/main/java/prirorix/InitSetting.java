/*
 * Keeps the application's preferences and a config.ini file in the working directory in step,
 * through one lazily created shared instance. On construction it checks for the file: if present,
 * its keys are parsed and pushed into the shared UserPreference object; if absent, the current
 * preference values are written out to create it. getSettings reads the file into a fresh
 * Properties. loadSettings(Properties) maps keys to preference setters, and saveSettings does the
 * reverse with the same key names, so a saved file loads back.
 */
package prirorix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Singleton class for loading and saving application settings in config file.
 */
public class InitSetting {

    /**
     * Set by get() on its first call and returned unchanged afterwards.
     */
    private static InitSetting init = null;
    /**
     * A relative name, so it resolves against the process working directory, the same directory
     * reported in the permission error dialog.
     */
    private final String configFile = "config.ini";
    /**
     * Holds the Properties last read from the file by the private loadSettings(); saveSettings and
     * loadSettings(Properties) do not change it.
     */
    private Properties settings;
    /**
     * Loading writes into this object and saving reads from it, so other holders of the same
     * preferences see loaded values.
     */
    UserPreference userPreference;

    public InitSetting() {
        // Fetched before the file check because both branches below read from or write to the
        // preferences.
        userPreference = UserPreference.getUserPreference();

        File f = new File(configFile);
        // The file's existence sets the direction: an existing file overrides the in-memory
        // preferences, while an absent one is created from whatever values the preferences hold
        // now.
        if (f.exists()) {
            try {
                // load settings from config.ini, if found
                loadSettings();
            } catch (Exception ex) {
                // Any read or parse failure, such as a missing numeric key, is only logged;
                // setters called before the failing key keep their new values and the rest keep
                // their old ones.
                Logger.getLogger(InitSetting.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            try {
                // use current settings and create the config.ini file
                saveSettings();
            } catch (FileNotFoundException ex) {
                // FileOutputStream reports an uncreatable file this way, so the user is shown the
                // working directory and the process ends with status 1.
                Logger.getLogger(InitSetting.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "No Permission in current directory " + System.getProperty("user.dir") + ", existing...",
                        "PriroRix", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            } catch (Exception ex) {
                // Other save failures are only logged, such as an IOException from writing or a
                // NullPointerException from a null string preference, and construction completes
                // without a file.
                Logger.getLogger(InitSetting.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns the shared InitSetting instance, creating it on first use.
     * @return the shared instance of InitSetting
     */
    public static InitSetting get() {
        // The first call builds the instance, which reads or writes config.ini as a side effect;
        // later calls return that same object.
        if (init == null) {
            init = new InitSetting();
        }
        return init;
    }

    /**
     * Load the config.ini settings into a properties container.
     * @return the settings that config.ini holds
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Properties getSettings() throws FileNotFoundException, IOException {
        // A new container on every call, so the result reflects the file as it is now rather than
        // the settings field.
        Properties settings = new Properties();
        // Throws FileNotFoundException when the file is absent; the constructor only reaches this
        // after its existence check.
        FileInputStream fis = new FileInputStream(configFile);
        try {
            settings.load(fis);
        } finally {
            // Runs even when load throws, so the stream is closed on parse errors too.
            fis.close();
        }
        return settings;
    }

    /**
     * Load the config.ini settings and apply them to the user preferences.
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void loadSettings() throws FileNotFoundException, IOException {
        settings = getSettings();
        // Delegates to the public overload so file loading and caller-supplied Properties share
        // one key mapping.
        loadSettings(settings);
    }

    /**
     * Apply the given settings to the user preferences.
     * @param settings the settings, under the names that config.ini uses
     */
    public void loadSettings(Properties settings) {
        // getProperty returns null for an absent key: string setters then receive null, while the
        // parse calls below throw NumberFormatException and stop the remaining assignments.
        userPreference.setPSIPServer(settings.getProperty("PSIPServer"));
        userPreference.setUID(settings.getProperty("user"));
        userPreference.setPassword(settings.getProperty("password"));
        userPreference.setStationName(settings.getProperty("station"));
        // Must fit a short, -32768 to 32767; for example "7" gives 7 and "40000" throws
        // NumberFormatException.
        userPreference.setMajorChannelNumber(Short.parseShort(settings.getProperty("major_channel_number")));
        userPreference.setASServerName(settings.getProperty("server_ip"));
        userPreference.setASPortNumber(Integer.parseInt(settings.getProperty("listen_port")));
        userPreference.setESPortNumber(Integer.parseInt(settings.getProperty("send_port")));
        userPreference.setGPSUTCoffset(Short.parseShort(settings.getProperty("gps_utc_offset")));
        // Cycle times are parsed as long, so any value up to Long.MAX_VALUE is accepted with no
        // range check here.
        userPreference.setMGTCT(Long.parseLong(settings.getProperty("mgtCycleTime")));
        userPreference.setSTTCT(Long.parseLong(settings.getProperty("sttCycleTime")));
        userPreference.setTVCTCT(Long.parseLong(settings.getProperty("tvctCycleTime")));
        userPreference.setRRTCT(Long.parseLong(settings.getProperty("rrtCycleTime")));
        userPreference.setEIT0CT(Long.parseLong(settings.getProperty("eit0CycleTime")));
        userPreference.setEIT1CT(Long.parseLong(settings.getProperty("eit1CycleTime")));
        userPreference.setEITKCT(Long.parseLong(settings.getProperty("eitKCycleTime")));
        userPreference.setETTCT(Long.parseLong(settings.getProperty("ettCycleTime")));
        userPreference.setOutFile(settings.getProperty("PSIPoutputFile"));
        userPreference.setLogFile(settings.getProperty("PSIPLogFile"));
        userPreference.setDefaultProgramName(settings.getProperty("default_program_name"));
        userPreference.setFtpServer(settings.getProperty("FtpServer"));
        userPreference.setFtpPort(Integer.parseInt(settings.getProperty("FtpPort")));
        userPreference.setFtpFile(settings.getProperty("FtpFilePath"));
        userPreference.setFtpUser(settings.getProperty("FtpUser"));
        userPreference.setFtpPass(settings.getProperty("FtpPass"));
        userPreference.setFtpUpdate1(Long.parseLong(settings.getProperty("FtpUpdateTime1")));
        userPreference.setFtpUpdate2(Long.parseLong(settings.getProperty("FtpUpdateTime2")));
        // Boolean.parseBoolean yields true only for "true" in any case; "yes", "1" or a missing
        // key all give false.
        userPreference.setStaticPSIP(Boolean.parseBoolean(settings.getProperty("StaticPSIP")));
        userPreference.setDataFormat(settings.getProperty("PSIPDataFormat"));
        userPreference.setIsCVCT(Boolean.parseBoolean(settings.getProperty("isCVCT")));
        userPreference.setNumPmcpFiles(Integer.parseInt(settings.getProperty("numPMCPFiles")));
    }

    /**
     * Save the current instance settings into the config file.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void saveSettings() throws FileNotFoundException, IOException {
        // Every preference is read into a local first, then written under the key loadSettings
        // expects, keeping the two methods symmetric.
        long mgtCycleTime = userPreference.getMGTCT();
        long sttCycleTime = userPreference.getSTTCT();
        long tvctCycleTime = userPreference.getTVCTCT();
        long rrtCycleTime = userPreference.getRRTCT();
        long eit0CycleTime = userPreference.getEIT0CT();
        long eit1CycleTime = userPreference.getEIT1CT();
        long eitKCycleTime = userPreference.getEITKCT();
        long ettCycleTime = userPreference.getETTCT();
        short gps_utc_offset = userPreference.getGPSUTCoffset();
        String server_ip = userPreference.getASServerName();
        String defaultProg = userPreference.getDefaultProgramName();
        int listen_port = userPreference.getASPortNumber();
        int send_port = userPreference.getESPortNumber();
        String output_file = userPreference.getOutFile();
        String log_file = userPreference.getLogFile();
        String user = userPreference.getUID();
        String password = userPreference.getPassword();
        String station = userPreference.getStationName();
        Short majorNum = userPreference.getMajorChannelNumber();
        String ftpServer = userPreference.getFtpServer();
        int ftpPort = userPreference.getFtpPort();
        String ftpUser = userPreference.getFtpUser();
        String ftpPass = userPreference.getFtpPass();
        String ftpFile = userPreference.getFtpFile();
        long ftpUpdateTime1 = userPreference.getFtpUpdate1();
        long ftpUpdateTime2 = userPreference.getFtpUpdate2();
        boolean isStaticPSIP = userPreference.getStaticPSIP();
        String psipDataFormat = userPreference.getDataFormat();
        String psipServer = userPreference.getPSIPServer();
        boolean isCVCT = userPreference.getIsCVCT();
        int numPmcp = userPreference.getNumPmcpFiles();
        // A fresh container, so only the keys set below reach the file and any other keys already
        // in config.ini are dropped when it is rewritten.
        Properties prop = new Properties();
        // Properties extends Hashtable and rejects null values with a NullPointerException, so
        // each string preference must be non-null before saving.
        prop.setProperty("PSIPServer", psipServer);
        prop.setProperty("user", user);
        prop.setProperty("password", password);
        prop.setProperty("station", station);
        // Numbers are stored as decimal text, so a major channel number of 7 is written as
        // major_channel_number=7 and parsed back by Short.parseShort.
        prop.setProperty("major_channel_number", Short.toString(majorNum.shortValue()));
        prop.setProperty("server_ip", server_ip);
        prop.setProperty("default_program_name", defaultProg);
        prop.setProperty("listen_port", Integer.toString(listen_port));
        prop.setProperty("send_port", Integer.toString(send_port));
        prop.setProperty("gps_utc_offset", Short.toString(gps_utc_offset));
        prop.setProperty("mgtCycleTime", Long.toString(mgtCycleTime));
        prop.setProperty("sttCycleTime", Long.toString(sttCycleTime));
        prop.setProperty("tvctCycleTime", Long.toString(tvctCycleTime));
        prop.setProperty("rrtCycleTime", Long.toString(rrtCycleTime));
        prop.setProperty("eit0CycleTime", Long.toString(eit0CycleTime));
        prop.setProperty("eit1CycleTime", Long.toString(eit1CycleTime));
        prop.setProperty("eitKCycleTime", Long.toString(eitKCycleTime));
        prop.setProperty("ettCycleTime", Long.toString(ettCycleTime));
        prop.setProperty("PSIPoutputFile", output_file);
        prop.setProperty("PSIPLogFile", log_file);
        prop.setProperty("FtpServer", ftpServer);
        prop.setProperty("FtpPort", Integer.toString(ftpPort));
        prop.setProperty("FtpFilePath", ftpFile);
        prop.setProperty("FtpUser", ftpUser);
        prop.setProperty("FtpPass", ftpPass);
        prop.setProperty("FtpUpdateTime1", Long.toString(ftpUpdateTime1));
        prop.setProperty("FtpUpdateTime2", Long.toString(ftpUpdateTime2));
        prop.setProperty("StaticPSIP", Boolean.toString(isStaticPSIP));
        prop.setProperty("PSIPDataFormat", psipDataFormat);
        prop.setProperty("isCVCT", Boolean.toString(isCVCT));
        prop.setProperty("numPMCPFiles", Integer.toString(numPmcp));

        // Creates or truncates config.ini in the working directory and throws
        // FileNotFoundException when that is not allowed, which the constructor turns into an
        // exit.
        FileOutputStream fos = new FileOutputStream(configFile);
        // Writes the given text and a timestamp as comment lines, then escaped key=value lines in
        // hash order rather than the order set above.
        prop.store(fos, "PSIP Generator config file");
        fos.close();
    }
}
