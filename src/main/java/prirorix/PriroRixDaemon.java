/*
 * Keeps one shared client session with a PSIP server; the same object is the thread that reads
 * server replies. connect opens the socket with a 15 second read timeout, authenticate runs a
 * one-line text exchange on it, and after that both directions carry serialized Entity objects.
 * The command methods build an Entity and hand it to send, while run reads entities in a loop and
 * process routes each one by its flags to option storage, the main window status or its log.
 * Incoming classes are checked against a package prefix list before loading, and a read timeout or
 * I/O error disconnects and closes the main window.
 */
package prirorix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import garvolia.protocol.Entity;

public class PriroRixDaemon extends Thread
{
    /**
     * Shared instance: get creates it on first use, and a connect failure, disconnect and close
     * reset it to null, so the next get builds a new one.
     */
    private static PriroRixDaemon client = null;
    private boolean isConnected = false;
    private Socket servSocket = null;
    /**
     * Filled from index 25 of the server's option list and sent back at the same index by
     * setOption.
     */
    private String hostSN= "";
    UserPreference userPreference = UserPreference.getUserPreference();
    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
    /**
     * Holds the encrypted password after authenticate, or the raw value after changePassword or
     * setPass.
     */
    private String currentPass = "";
    public static PriroRixDaemon get()
    {
        if (client == null)
        {
            client = new PriroRixDaemon();
        }
        return client;
    }
    
    public boolean connect()
    {
        boolean connected = true;
        String serverIP = userPreference.getPSIPServer();
        int port = userPreference.getServerPort();
        try
        {
            servSocket = new Socket(serverIP, port);
            servSocket.setKeepAlive(true);
            // Reads block for at most 15000 ms; after that, readLine in authenticate or readObject
            // in run throws SocketTimeoutException, so a server silent for longer ends the reading
            // loop.
            servSocket.setSoTimeout(15*1000);
            isConnected = true;
        }
        catch(Exception ex)
        {
            connected = false;
            System.out.println("ERROR: unable to connect to " + serverIP +":"+port);
            JOptionPane.showMessageDialog(null, "ERROR: unable to connect "+serverIP +":"+port, "PSIP Client", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
            isConnected = false;
            servSocket = null;
            // Clearing the shared instance drops this object; callers go through get again to
            // retry.
            client = null;
        }
        return connected;
    }
    
    public boolean disconnect()
    {
        boolean closed = true;
        try 
        {
            if (servSocket != null && !servSocket.isClosed())
            {
                servSocket.close();                
            }
            servSocket = null;
        } 
        catch (IOException ex) 
        {
            closed = false;
            JOptionPane.showMessageDialog(null, "Failed to disconnect from PSIP Server", "PSIP Client", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
        isConnected = false;
        // client may be this very object; interrupting it only sets the thread's flag, while the
        // closed socket is what makes a blocked read in run throw and end the loop.
        if (client != null && client.isAlive())
        {
            client.interrupt();
        }
        client = null;
        return closed;
    }
    
    public void close()
    {
        if (client != null)
        {
            if (client.isAlive())
            {
                client.interrupt();                
            }
            // After the interrupt, disconnect closes the socket and clears the flags and the
            // shared instance.
            client.disconnect();
            client = null;
        }
    }
    
    public void sendUrgentData()
    {
        try 
        {
            // Sends one out-of-band byte with the value 0xFF.
            servSocket.sendUrgentData(0xFF);
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Synchronized so entities from different threads are written one whole object at a time. A
     * new ObjectOutputStream per call writes a fresh stream header before each object, so the
     * reader has to open a new input stream per object, as run does on this side.
     */
    public synchronized void send(Entity entity) throws IOException
    {
        if (servSocket != null)
        {
           ObjectOutput out = new ObjectOutputStream(servSocket.getOutputStream());
           out.writeObject(entity);
           out.flush();
        }
        else
        {
            throw new IOException("Server Socket not initialized");
        }
    }
    
    public boolean authenticate(String user, String pass)
    {
        boolean status = true;
        try
        {
            // Authentication uses plain text lines on the same socket, before any object stream is
            // opened.
            PrintStream out = new PrintStream(servSocket.getOutputStream());
            BufferedReader buf = new BufferedReader(new InputStreamReader(servSocket.getInputStream()));
            // Only the EncryptUtils output leaves this method, and it is also kept as currentPass.
            String password = EncryptUtils.get().encrypt(pass);
            currentPass = password;
            String authCommand = "AwPSIP auth "+user +" "+ password;
            out.println(authCommand);
            out.flush();
            // Waits for one reply line under the 15 second timeout; a null reply at the end of the
            // stream falls to the last else branch.
            String response = buf.readLine();
            // Replies are compared by exact text; the three known failure texts and any other
            // reply each show a dialog, disconnect the shared instance and yield false.
            if ("AwPSIP auth succeeded".equals(response))
            {
                return status;
            }
            else if ("Authentication Failed: invalid password!!".equals(response))
            {
                JOptionPane.showMessageDialog(null, response, "PSIP Client", JOptionPane.ERROR_MESSAGE);
                client.disconnect();
                return false;
            }
            else if ("Authentication Failed: invalid user id!!".equals(response))
            {
                JOptionPane.showMessageDialog(null, response, "PSIP Client", JOptionPane.ERROR_MESSAGE);
                client.disconnect();
                return false;
            }
            else if ("Connection Request Failed: another client is now connecting to PSIP Server!!".equals(response))
            {
                JOptionPane.showMessageDialog(null, response, "PSIP Client", JOptionPane.ERROR_MESSAGE);
                client.disconnect();
                return false;
            }
            else
            {
                JOptionPane.showMessageDialog(null, "Failed to get response from PSIP Server", "PSIP Client", JOptionPane.ERROR_MESSAGE);
                client.disconnect();
                status = false;
            }
        }
        catch (SocketTimeoutException ex)
        {
            JOptionPane.showMessageDialog(null, "Another Client is now connecting to PSIP Server: "+ex, "PSIP Client", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
            client.disconnect();
            return false;
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(null, "Failed to get response from PSIP Server: "+ex, "PSIP Client", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
            client.disconnect();
            return false;
        }        
        return status;
    }
    
    public String getPass()
    {
        return currentPass;
    }
    
    public void setPass(String pass)
    {
        currentPass = pass;
    }
    
    public String getHostSN()
    {
        return hostSN;
    }
    
    /**
     * Reads a positional list of 28 values, indexes 0 to 27, in the order setOption writes them;
     * each cast has to match the boxed type stored there, for example a Short at index 1 and a
     * Long at index 7.
     */
    public void getOption(ArrayList options)
    {
        try 
        {
           // Every cast runs before any setter, so a wrong type, a null in a primitive slot or a
           // short list throws before the preferences change; only hostSN, assigned at index 25,
           // may already be updated when index 26 or 27 fails.
           String station = (String)options.get(0);
           short majorNum = (Short)options.get(1);
           String server_ip = (String)options.get(2);
           int listen_port = (Integer)options.get(3);
           int send_port  = (Integer)options.get(4);
           String defaultProg = (String)options.get(5);
           short gps_utc_offset = (Short)options.get(6);

           long mgt = (Long)(options.get(7));
           long stt = (Long)(options.get(8));
           long tvct = (Long)(options.get(9));
           long rrt = (Long)(options.get(10));
           long eit0 = (Long)(options.get(11));
           long eit1 = (Long)(options.get(12));
           long eitK = (Long)(options.get(13));
           long ett = (Long)(options.get(14));
           
           String ftpServer = (String)(options.get(15));
           int ftpPort = (Integer)(options.get(16));
           String ftpPath = (String)(options.get(17));
           String ftpUser = (String)(options.get(18));
           String ftpPass = (String)(options.get(19));
           long ftpTime1 = (Long)(options.get(20));
           long ftpTime2 = (Long)(options.get(21));
           
           boolean isStaticPSIP = (Boolean)(options.get(22));
           boolean isCVCT = (Boolean)(options.get(23));
           String psipDataFormat = (String)(options.get(24));
           hostSN = (String)(options.get(25));
           int numPmcp = (Integer)(options.get(26));
           String key = (String)(options.get(27));
           
           userPreference.setStationName(station);
           userPreference.setMajorChannelNumber(majorNum);
           userPreference.setASServerName(server_ip);
           userPreference.setASPortNumber(listen_port);
           userPreference.setESPortNumber(send_port);
           userPreference.setDefaultProgramName(defaultProg);
           userPreference.setGPSUTCoffset(gps_utc_offset);
           
           userPreference.setMGTCT(mgt);
           userPreference.setSTTCT(stt);
           userPreference.setTVCTCT(tvct);
           userPreference.setRRTCT(rrt);
           userPreference.setEIT0CT(eit0);
           userPreference.setEIT1CT(eit1);
           userPreference.setEITKCT(eitK);
           userPreference.setETTCT(ett);
           
           userPreference.setFtpServer(ftpServer);
           userPreference.setFtpPort(ftpPort);
           userPreference.setFtpFile(ftpPath);
           userPreference.setFtpUser(ftpUser);
           userPreference.setFtpPass(ftpPass);
           userPreference.setFtpUpdate1(ftpTime1);
           userPreference.setFtpUpdate2(ftpTime2);
           
           userPreference.setStaticPSIP(isStaticPSIP);
           userPreference.setIsCVCT(isCVCT);
           userPreference.setDataFormat(psipDataFormat);
           userPreference.setNumPmcpFiles(numPmcp);
           userPreference.setKey(key);
           
           // After all the setters, the server address also goes to the main window and the
           // settings are saved.
           PriroRixMain.get().setMUXIP(server_ip);
           InitSetting.get().saveSettings();
        }
        catch (Exception ex)
        {
            // Any cast, index or save failure is only logged.
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, "high", ex);
        }
    }
    
    public void setOption()
    {
        // Raw list; the add order below fixes each option's index and has to stay in step with
        // getOption.
        ArrayList options = new ArrayList();
        String station = userPreference.getStationName();
        short majorNum = userPreference.getMajorChannelNumber();
        String server_ip = userPreference.getASServerName();
        int listen_port = userPreference.getASPortNumber();
        int send_port  = userPreference.getESPortNumber();
        String defaultProg = userPreference.getDefaultProgramName();
        short gps_utc_offset = userPreference.getGPSUTCoffset();

        long mgt = userPreference.getMGTCT();
        long stt = userPreference.getSTTCT();
        long tvct = userPreference.getTVCTCT();
        long rrt = userPreference.getRRTCT();
        long eit0 = userPreference.getEIT0CT();
        long eit1 = userPreference.getEIT1CT();
        long eitK = userPreference.getEITKCT();
        long ett = userPreference.getETTCT();
        
        String ftpServer = userPreference.getFtpServer();
        int ftpPort = userPreference.getFtpPort();
        String ftpPath = userPreference.getFtpFile();
        String ftpUser = userPreference.getFtpUser();
        String ftpPass = userPreference.getFtpPass();
        long ftpTime1 = userPreference.getFtpUpdate1();
        long ftpTime2 = userPreference.getFtpUpdate2();
        
        boolean isStaticPSIP = userPreference.getStaticPSIP();
        boolean isCVCT = userPreference.getIsCVCT();
        String psipDataFormat = userPreference.getDataFormat();
        String key = userPreference.getKey();
        int numPmcp = userPreference.getNumPmcpFiles();
        
        options.add(station);
        // Autoboxing stores the short as a Short, the int ports as Integer and the CT values as
        // Long, the same wrapper types that getOption casts back.
        options.add(majorNum);
        options.add(server_ip);
        options.add(listen_port);
        options.add(send_port);
        options.add(defaultProg);
        options.add(gps_utc_offset);
        options.add(mgt);
        options.add(stt);
        options.add(tvct);
        options.add(rrt);
        options.add(eit0);
        options.add(eit1);
        options.add(eitK);
        options.add(ett);
        options.add(ftpServer);
        options.add(ftpPort);
        options.add(ftpPath);
        options.add(ftpUser);
        options.add(ftpPass);
        options.add(ftpTime1);
        options.add(ftpTime2);
        options.add(isStaticPSIP);
        options.add(isCVCT);
        options.add(psipDataFormat);
        options.add(this.hostSN);
        options.add(numPmcp);
        options.add(key);
     
        Entity entity = new Entity();
        entity.setCmd("SetOptions");
        entity.setIsCmd(true);
        entity.setOptions(options);
        try
        {
            System.out.println("INFO: send request to update option");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void connectMUX()
    {
        // Each command method below follows the same pattern: an Entity flagged as a command, with
        // a fixed name and no payload, goes through send, and an I/O failure is only logged, so
        // the caller gets no result.
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("ConnectMUX");
        try
        {
            System.out.println("INFO: send request to connect MUX");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void disconnectMUX()
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("DisconnectMUX");
        try
        {
            System.out.println("INFO: send request to disconnect MUX");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void getMUXVC()
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("GetMUXVC");
        try
        {
            System.out.println("INFO: send request to get Channel Info from MUX");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void getDBVC()
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("GetDBVC");
        try
        {
            System.out.println("INFO: send request to get Channel Info from DB");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void startSendPSIP()
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("SendPSIP");
        try
        {
            System.out.println("INFO: send request to start sending PSIP");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void stopSendPSIP()
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("StopSendPSIP");
        try
        {
            System.out.println("INFO: send request stop sending PSIP");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void commitChange(boolean isVCChange, boolean isEventChange, ArrayList eventChange)
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        // The flags pick the command: both true gives UpdateAll with the event list, only VC gives
        // UpdateVC without it, and only events gives UpdateEvent with it. With both false no
        // command name is set, and the entity is still sent.
        if (isVCChange && isEventChange)
        {
            entity.setCmd("UpdateAll");
            entity.setEventChange(eventChange);
        }
        else if (isVCChange && !isEventChange)
        {
            entity.setCmd("UpdateVC");
        }
        else if(!isVCChange && isEventChange)
        {
            entity.setCmd("UpdateEvent");   
            entity.setEventChange(eventChange);
        }
        try
        {
            System.out.println("INFO: send request to commit change");
            this.send(entity);
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public boolean changePassword(String newPass)
    {
        Entity entity = new Entity();
        entity.setIsCmd(true);
        entity.setCmd("ChangePassword");
        entity.setPassword(newPass);
        try
        {
            System.out.println("INFO: send request to change password");
            this.send(entity);
            // currentPass changes as soon as the write succeeds, without waiting for a server
            // reply, and holds newPass exactly as passed, whereas authenticate stores the
            // encrypted form.
            currentPass = newPass;
            return true;
        }
        catch (IOException ex)
        {
            Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    public void process(Entity entity)
    {
        // The flags are tested in the order option, status, message, so an entity with several of
        // them set is handled only by the first.
        if (entity.getIsOpt())
        {
            // An empty option list is ignored and not passed to getOption.
            if (entity.getOptions().size() > 0)
            {
                getOption(entity.getOptions());
            }
        }
        else if (entity.getIsStatus())
        {
            PriroRixMain.get().setStatus(entity.getIsLicensed(), entity.getIsVCReady(), entity.getIsPS(), entity.getIsConnMux(), entity.getBitRate(), entity.getPeriodStart(), entity.getPeriodEnd());
        }
        else if (entity.getIsMsg())
        {
            System.out.println(entity.getMsg());
            PriroRixMain.get().setLog(entity.getMsg());
            // Only this exact message text triggers an event reload.
            if (entity.getMsg().equals("INFO: FTP update committed to Program Events Info"))
            {
                PriroRixMain.get().reloadEvents();
            }
        }
    }
    
    /**
     * Strips leading '[' array markers. A primitive array such as "[I" leaves one letter and
     * passes; an object array such as "[[Ljava.util.Date;" is unwrapped to "java.util.Date" and
     * checked by prefix like a plain class name. A one-letter name with no '[' does not get the
     * primitive pass.
     */
    private static boolean isAcceptedClass(String name)
    {
        int start = 0;
        while (start < name.length() && name.charAt(start) == '[')
        {
            start++;
        }
        String element = name.substring(start);
        if (start > 0 && element.length() == 1)
        {
            return true;
        }
        if (start > 0 && element.startsWith("L") && element.endsWith(";"))
        {
            element = element.substring(1, element.length() - 1);
        }
        return element.startsWith("garvolia.") || element.startsWith("prirorix.")
                || element.startsWith("java.lang.") || element.startsWith("java.util.")
                || element.startsWith("java.math.");
    }
    
    /**
     * Each class descriptor in the stream, nested field types included, goes through
     * isAcceptedClass before loading; a rejected one throws InvalidClassException, which is an
     * IOException and so ends run through its I/O branch.
     */
    private static ObjectInput openEntityStream(InputStream stream) throws IOException
    {
        return new ObjectInputStream(stream)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!isAcceptedClass(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "class not accepted from PSIP Server");
                }
                return super.resolveClass(desc);
            }
        };
    }
    
    /**
     * Each pass opens a new ObjectInputStream, whose constructor reads a stream header, so the
     * sender has to start a fresh header before every entity; a 15 second gap before a header or
     * an object ends the loop by timeout.
     */
    public void run()
    {
        Entity entity = null;
        while (true)
        {
            try 
            {
                ObjectInput in = openEntityStream( servSocket.getInputStream() );
                // The PriroRixMain calls that process makes run on this reading thread.
                entity = (Entity) in.readObject();
                process(entity);
            }
            catch (ClassNotFoundException ex)
            {
                // A missing class skips only this entity, and the loop goes on to read the next
                // one.
                System.err.println("failed to instantiated Entity");
                Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (StreamCorruptedException ex)
            {
                // corrupted objects are skipped and reading goes on
            }
            catch (SocketTimeoutException ex)
            {
                // SocketTimeoutException is an IOException, so its catch has to come before the
                // generic one for this timeout message to show; disconnect clears the shared
                // instance before the main window is closed and the thread ends.
                this.disconnect();
                JOptionPane.showMessageDialog(null, "Connection to PSIP Server Timed Out, Disconnecting...", "PSIP Client", JOptionPane.ERROR_MESSAGE);
                PSIPLogin.get();
                Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
                PriroRixMain.get().close();
                return;
            }
            catch (IOException ex)
            {
                // Any other I/O error takes this path and ends the thread, including a socket
                // closed by disconnect or close and a class rejected by the prefix check.
                this.disconnect();
                JOptionPane.showMessageDialog(null, "Connection to PSIP Server lost: "+ex, "PSIP Client", JOptionPane.ERROR_MESSAGE);
                PSIPLogin.get();
                Logger.getLogger(PriroRixDaemon.class.getName()).log(Level.SEVERE, null, ex);
                PriroRixMain.get().close();
                return;
            }
        }
    }
}
