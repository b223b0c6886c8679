/*
 * Stand-in for the PSIP Server, which builds the PSIP tables and sends them to a MUX and is not
 * rebuilt here. It lets PriroRix run and be tested on this machine: it starts the real Derby
 * network server on localhost:1527 with the database EVENTS, accepts one client's login with the
 * user and password given on its command line, sends it the options and its status, and answers
 * its commands from the database. It holds no licence and reaches no MUX. Each line typed on its
 * console goes to the client as a message.
 */
package psipserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.derby.drda.NetworkServerControl;

import garvolia.protocol.Entity;
import prirorix.EncryptUtils;
import prirorix.UserPreference;

public class PSIPServer {

    private final String user;
    private String password; // as the client sends it, passed through EncryptUtils
    private final Connection db;
    private ArrayList options;
    private volatile Socket client = null;
    private boolean vcReady = false;
    private boolean muxConnected = false;

    public PSIPServer(String user, String pass) throws Exception {
        this.user = user;
        this.password = EncryptUtils.get().encrypt(pass);
        System.setProperty("derby.system.home", new File("psipserver-db").getAbsolutePath());
        new NetworkServerControl(InetAddress.getByName("localhost"), 1527).start(new PrintWriter(System.out, true));
        db = DriverManager.getConnection("jdbc:derby:EVENTS;create=true;user=admin");
        options = new ArrayList(Arrays.asList("STANDIN", (short) 2, "localhost", 5001, 5002, "", (short) 18,
                150L, 1000L, 400L, 60000L, 500L, 500L, 3000L, 1000L, "", 21, "", "", "", 0L, 0L, false, false, "PMCP",
                InetAddress.getLocalHost().getHostName(), 1, ""));
    }

    public static void main(String[] args) throws Exception {
        PSIPServer server = new PSIPServer(args[0], args[1]);
        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    server.sendMessage(line);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        console.setDaemon(true);
        console.start();
        server.listen();
    }

    public void listen() throws Exception {
        int port = UserPreference.getUserPreference().getServerPort();
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        System.out.println("PSIP Server stand-in listening on localhost:" + port);
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private void serve(Socket socket) {
        try {
            PrintStream out = new PrintStream(socket.getOutputStream(), true);
            String[] auth = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().split(" ");
            synchronized (this) {
                if (client != null) {
                    out.println("Connection Request Failed: another client is now connecting to PSIP Server!!");
                } else if (!auth[2].equals(user)) {
                    out.println("Authentication Failed: invalid user id!!");
                } else if (!auth[3].equals(password)) {
                    out.println("Authentication Failed: invalid password!!");
                } else {
                    client = socket;
                }
            }
            if (client != socket) {
                socket.close();
                return;
            }
            out.println("AwPSIP auth succeeded");
            System.out.println("INFO: " + auth[2] + " logged in");
            Thread.sleep(1000); // the client reads the answer through a buffer: what follows at once is lost
            Entity opt = new Entity();
            opt.setIsOpt(true);
            opt.setOptions(options);
            send(socket, opt);
            new Thread(() -> {
                try {
                    while (client == socket) {
                        sendStatus(socket);
                        Thread.sleep(5000);
                    }
                } catch (Exception ex) {
                    // the client is gone
                }
            }).start();
            while (true) {
                Entity cmd = (Entity) new ObjectInputStream(socket.getInputStream()).readObject();
                System.out.println("INFO: command " + cmd.getCmd());
                String answer;
                try {
                    answer = command(cmd);
                } catch (SQLException ex) {
                    answer = "ERROR: " + ex.getMessage();
                }
                send(socket, message(answer));
                sendStatus(socket);
            }
        } catch (Exception ex) {
            System.out.println("INFO: client left: " + ex);
        }
        synchronized (this) {
            if (client == socket) {
                client = null;
            }
        }
        try {
            socket.close();
        } catch (Exception ex) {
            // already closed
        }
    }

    private String command(Entity cmd) throws SQLException {
        switch (cmd.getCmd()) {
            case "SetOptions":
                options = cmd.getOptions();
                return "INFO: options updated, MUX " + options.get(2);
            case "ConnectMUX":
                muxConnected = true;
                return "INFO: MUX connected";
            case "DisconnectMUX":
                muxConnected = false;
                return "INFO: MUX disconnected";
            case "GetMUXVC":
                return "ERROR: no MUX is reachable from the PSIP Server stand-in";
            case "GetDBVC":
                int count = count("CHANNEL_INFO");
                vcReady = count > 0;
                return "INFO: " + count + " channels read from DB";
            case "SendPSIP":
                return "ERROR: PSIP Server not licensed, PSIP not sent";
            case "StopSendPSIP":
                return "INFO: PSIP sending stopped";
            case "UpdateVC":
                return "INFO: UpdateVC: " + count("CHANNEL_INFO") + " channels";
            case "UpdateEvent":
                return "INFO: UpdateEvent:" + events(cmd.getEventChange());
            case "UpdateAll":
                return "INFO: UpdateAll: " + count("CHANNEL_INFO") + " channels," + events(cmd.getEventChange());
            case "ChangePassword":
                password = cmd.getPassword();
                return "INFO: password changed";
            default:
                return "ERROR: unknown command " + cmd.getCmd();
        }
    }

    private String events(ArrayList sourceIds) throws SQLException {
        String found = "";
        for (Object sourceId : sourceIds) {
            found += " channel " + sourceId + ": " + count("CHANNEL_" + sourceId) + " events";
        }
        return found;
    }

    private int count(String table) throws SQLException {
        try (ResultSet rs = db.createStatement().executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private Entity message(String text) {
        Entity msg = new Entity();
        msg.setIsMsg(true);
        msg.setMsg(text);
        return msg;
    }

    public void sendMessage(String text) throws Exception {
        Socket socket = client;
        if (socket != null) {
            send(socket, message(text));
        }
    }

    private void sendStatus(Socket socket) throws Exception {
        Entity status = new Entity();
        status.setIsStatus(true);
        status.setIsLicensed(0);
        status.setIsVCReady(vcReady);
        status.setIsConnMux(muxConnected);
        send(socket, status);
    }

    private void send(Socket socket, Entity entity) throws Exception {
        synchronized (socket) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(entity);
            out.flush();
        }
    }
}
