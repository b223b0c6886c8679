/*
 * Holds one process-wide set of settings in plain fields, with getters and setters that neither
 * check values nor save anything. Other classes fill it: InitSetting loads and saves it, PSIPLogin
 * writes the server, user and password, and PriroRixMain replaces the password. The server port
 * and server mode are final, so they keep 5050 and false for the life of the instance. The other
 * fields start empty, zero or at the fixed numbers below until they are set.
 */
package prirorix;

/**
 * Singleton holding the settings shared by the application: the login to the PSIP Server and the
 * options that the PSIP Server uses to build and send the PSIP tables.
 */
public class UserPreference {

    /**
     * Created lazily by getUserPreference, so every caller shares the same fields and a setter in
     * one window is seen by all.
     */
    private static UserPreference userPreference = null;
    /**
     * This is final with no setter, so the port is always 5050.
     */
    private final int serverPort = 5050; // port of the PSIP Server
    private final boolean serverMode = false; // this program is the client of the PSIP Server
    /**
     * The login window shows this value on first use, so the server field starts as localhost.
     */
    private String psipServer = "localhost";
    private String uid = "";
    /**
     * This holds the password as typed; hashing happens only where EncryptUtils is called, for
     * example in PriroRixMain.changePassword.
     */
    private String password = "";
    private String stationName = "";
    /**
     * This is a short, so callers must narrow to it, and numbers above 32767 cannot be held.
     */
    private short majorChannelNumber = 0;
    /**
     * This is an empty string until it is set, and getASServerName returns it as it is.
     */
    private String asServerName = ""; // address of the MUX
    private int asPortNumber = 0;
    private int esPortNumber = 0;
    private short gpsUTCoffset = 0;
    /**
     * The eight CT fields default to 150, 1000, 400, 60000, 500, 500, 3000 and 1000 in the order
     * declared, and nothing here limits the values a setter accepts.
     */
    private long mgtCT = 150;
    private long sttCT = 1000;
    private long tvctCT = 400;
    private long rrtCT = 60000;
    private long eit0CT = 500;
    private long eit1CT = 500;
    private long eitKCT = 3000;
    private long ettCT = 1000;
    private String outFile = "";
    private String logFile = "";
    private String defaultProgramName = "";
    private String ftpServer = "";
    /**
     * The default is 21, the standard FTP control port, while the other FTP fields start empty or
     * zero.
     */
    private int ftpPort = 21;
    private String ftpFile = "";
    private String ftpUser = "";
    private String ftpPass = "";
    private long ftpUpdate1 = 0;
    private long ftpUpdate2 = 0;
    /**
     * Both flags start false until InitSetting or a caller sets them.
     */
    private boolean staticPSIP = false;
    private String dataFormat = "";
    private boolean isCVCT = false;
    private int numPmcpFiles = 0;
    /**
     * This is empty until it is set, like the other string settings.
     */
    private String key = "";

    /**
     * Returns the shared UserPreference instance, creating it on first use.
     * @return the shared instance of UserPreference
     */
    public static UserPreference getUserPreference() {
        // The first call creates the instance, and every later call returns the same object.
        if (userPreference == null) {
            userPreference = new UserPreference();
        }
        return userPreference;
    }

    //the following methods are self-explained
    public int getServerPort() { return serverPort; }
    /**
     * This is final, so it always returns false.
     */
    public boolean getServerMode() { return serverMode; }
    public String getPSIPServer() { return psipServer; }
    public void setPSIPServer(String server) { psipServer = server; }
    public String getUID() { return uid; }
    public void setUID(String user) { uid = user; }
    public String getPassword() { return password; }
    /**
     * The value is stored exactly as given, and nothing is hashed or checked.
     */
    public void setPassword(String pass) { password = pass; }
    public String getStationName() { return stationName; }
    public void setStationName(String name) { stationName = name; }
    public short getMajorChannelNumber() { return majorChannelNumber; }
    public void setMajorChannelNumber(short number) { majorChannelNumber = number; }
    public String getASServerName() { return asServerName; }
    public void setASServerName(String name) { asServerName = name; }
    public int getASPortNumber() { return asPortNumber; }
    public void setASPortNumber(int port) { asPortNumber = port; }
    public int getESPortNumber() { return esPortNumber; }
    public void setESPortNumber(int port) { esPortNumber = port; }
    public short getGPSUTCoffset() { return gpsUTCoffset; }
    /**
     * This takes a short, so callers with an int must cast it.
     */
    public void setGPSUTCoffset(short offset) { gpsUTCoffset = offset; }
    public long getMGTCT() { return mgtCT; }
    public void setMGTCT(long time) { mgtCT = time; }
    public long getSTTCT() { return sttCT; }
    public void setSTTCT(long time) { sttCT = time; }
    public long getTVCTCT() { return tvctCT; }
    public void setTVCTCT(long time) { tvctCT = time; }
    public long getRRTCT() { return rrtCT; }
    public void setRRTCT(long time) { rrtCT = time; }
    public long getEIT0CT() { return eit0CT; }
    public void setEIT0CT(long time) { eit0CT = time; }
    public long getEIT1CT() { return eit1CT; }
    public void setEIT1CT(long time) { eit1CT = time; }
    public long getEITKCT() { return eitKCT; }
    public void setEITKCT(long time) { eitKCT = time; }
    public long getETTCT() { return ettCT; }
    public void setETTCT(long time) { ettCT = time; }
    public String getOutFile() { return outFile; }
    public void setOutFile(String file) { outFile = file; }
    public String getLogFile() { return logFile; }
    public void setLogFile(String file) { logFile = file; }
    public String getDefaultProgramName() { return defaultProgramName; }
    public void setDefaultProgramName(String name) { defaultProgramName = name; }
    public String getFtpServer() { return ftpServer; }
    public void setFtpServer(String server) { ftpServer = server; }
    public int getFtpPort() { return ftpPort; }
    public void setFtpPort(int port) { ftpPort = port; }
    public String getFtpFile() { return ftpFile; }
    public void setFtpFile(String file) { ftpFile = file; }
    public String getFtpUser() { return ftpUser; }
    public void setFtpUser(String user) { ftpUser = user; }
    public String getFtpPass() { return ftpPass; }
    public void setFtpPass(String pass) { ftpPass = pass; }
    public long getFtpUpdate1() { return ftpUpdate1; }
    public void setFtpUpdate1(long time) { ftpUpdate1 = time; }
    public long getFtpUpdate2() { return ftpUpdate2; }
    public void setFtpUpdate2(long time) { ftpUpdate2 = time; }
    public boolean getStaticPSIP() { return staticPSIP; }
    public void setStaticPSIP(boolean is) { staticPSIP = is; }
    public String getDataFormat() { return dataFormat; }
    public void setDataFormat(String format) { dataFormat = format; }
    public boolean getIsCVCT() { return isCVCT; }
    public void setIsCVCT(boolean is) { isCVCT = is; }
    public int getNumPmcpFiles() { return numPmcpFiles; }
    /**
     * Any int is accepted here, including a negative one.
     */
    public void setNumPmcpFiles(int num) { numPmcpFiles = num; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
