/*
 * Manages the client's JDBC connection to a Derby network server and offers table helpers that run
 * on a given connection. Construction first writes a properties file holding the client driver
 * class and a server URL built from the user's configured host. It then reads that file back,
 * loads the driver and connects. getDB wraps this in one lazily created shared instance. The
 * connection flag is static, so connect, disconnect and isConnected all read and write the same
 * state for every instance. The table helpers work on tables in the schema named by the
 * upper-cased user name.
 */
package prirorix.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import prirorix.UserPreference;

/**
 * This class is responsible for all of the actions dealing with the Derby RDBMS
 */
public class DerbyDatabase {

    /**
     * Null until connect succeeds and set back to null by disconnect; a failed connect leaves the
     * previous value in place.
     */
    private Connection dbConnection;
    /**
     * Loaded from the properties file and passed whole to DriverManager, so the temporary create
     * and shutdown keys are added and removed around single calls.
     */
    private Properties dbProperties;
    /**
     * Static, so one flag is shared by all instances even though each instance holds its own
     * connection.
     */
    private static boolean isConnected;
    private String dbName = "EVENTS";
    /**
     * A relative path, so the file is written to and read from the process's current working
     * directory.
     */
    private final String dbPropFile = "psipdb.config";
    private final String username = "admin";
    private final String password = "<DB_PASSWORD>";
    /**
     * Stays null until the first getDB call creates it.
     */
    private static DerbyDatabase myDB = null;

    /*============================================================
    Function is the constructor and has no parameters.
    ============================================================*/
    public DerbyDatabase (){

        // Write the properties file, then load it back
        try {
            // Writing before loading means each start uses the current server host preference
            // rather than a value left in the file from an earlier run.
            setDBProperties();
            dbProperties = loadDBProperties();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The driver name comes from the properties just written, so it names the network client driver.
        String driverName = dbProperties.getProperty("derby.driver");
        loadDatabaseDriver(driverName);
        // On failure the constructor only reports it: the object is still built and the shared
        // flag stays false.
        if (! connect()) {
            String host = UserPreference.getUserPreference().getPSIPServer();
            System.err.println("Failed to connect to DerbyDB: " + host + "/" + this.dbName);
            JOptionPane.showMessageDialog(null,
                    "ERROR: Failed to connect to DerbyDB: "+ host + "/" + this.dbName,
                    "PSIP Client",
                    JOptionPane.ERROR_MESSAGE);
        };
    }

        /*============================================================
    Function this is a singleton constructor returns a single instance of itself.
    NOTE: This function is not thread safe.
    ============================================================*/
    public static DerbyDatabase getDB() throws Exception {
        
        // See if a singleton has been created yet and create it if not.
        if (myDB == null) {
            // Creating the instance runs the constructor, which already makes one connection
            // attempt.
            myDB = new DerbyDatabase();
            
            // Check if the connection is created
            if (!isConnected) {
                // A second attempt after the constructor's failed one. A failure here shows
                // another dialog but the instance is still returned, so callers must check
                // isConnected or a null getConn.
                if (! myDB.connect()) {
                    String host = UserPreference.getUserPreference().getPSIPServer();
                    System.err.println("Failed to connect to DerbyDB: " + host);
                    JOptionPane.showMessageDialog(null,
                            "ERROR: Failed to connect to DerbyDB: "+ host,
                            "PSIP Client",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // Later calls return the same instance without retrying a lost connection.
        return myDB;
    }

    /*============================================================
    Function to get return a connection to the DerbyDB
    ============================================================*/
    public Connection getConn() {
        // May be null if no connect has succeeded or after disconnect.
        return this.dbConnection;
    }
    
    /*============================================================
    Function to connect to the DerbyDB
    ============================================================*/
    public boolean connect() {
        //Construct the Database URL
        String dbUrl = getDatabaseUrl();                   

        try {
            // The properties go to the driver as connection info, so any extra keys present at
            // this moment are sent too.
            this.dbConnection = DriverManager.getConnection(dbUrl, dbProperties);
            DerbyDatabase.isConnected = (this.dbConnection != null);
        } catch (SQLException ex) {
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
            DerbyDatabase.isConnected = false;
        }

        return DerbyDatabase.isConnected;
    }

    /*============================================================
    Function to disconnect from the DerbyDB
    ============================================================*/
    public void disconnect() {
        // Does nothing when the shared flag is already false, even if this instance still holds a
        // connection.
        if (DerbyDatabase.isConnected) {
            // The key is removed again below so it does not reach later connect calls, which pass
            // these same properties to the driver.
            dbProperties.put("shutdown", "true");

            try {
                // The isValid argument is a timeout in seconds; a connection that is not valid is
                // not closed but is still dropped on the next line.
                if (this.dbConnection.isValid(1000)) {
                    this.dbConnection.close();
                }
                this.dbConnection = null;
            } catch (SQLException ex) {
            }

            dbProperties.remove("shutdown");

            // Reached even when closing threw, so the flag always ends false inside this branch.
            DerbyDatabase.isConnected = false;
        }
    }
    
    /*============================================================
    Function to return the isConnected
    ============================================================*/
    public boolean isConnected() {

        // Can only lower the shared flag. A connection that fails its validity check marks every
        // instance disconnected, and a check that throws leaves the flag as it was.
        if (this.dbConnection != null) {
            try {
                if (! this.dbConnection.isValid(1000))
                    DerbyDatabase.isConnected = false;
            } catch (SQLException ex) {
                Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return DerbyDatabase.isConnected;
    }

    /*============================================================
    Function to get return the location of the DerbyDB database
    ============================================================*/
    public String getDatabaseLocation() {
        // Joins the derby.system.home system property with the database name; if the property is
        // unset the string starts with null, giving null/EVENTS.
        String dbLocation = System.getProperty("derby.system.home") + "/" + this.dbName;
        return dbLocation;
    }


    /*============================================================
    Function to create and return the Database URL
    ============================================================*/
    public String getDatabaseUrl() {
        // Appends the database name and a user and password attribute to the base URL read from
        // the properties, separated by semicolons.
        String dbUrl = this.dbProperties.getProperty("derby.url")
                + this.dbName + ";user=" + this.username + ";password=" + this.password;
        return dbUrl;
    }

    /*============================================================
    Function will return a boolean wheter the database exists or not.
    ============================================================*/
    private boolean dbExists() {
        boolean bExists = false;
        String dbLocation = getDatabaseLocation();
        File dbFileDir = new File(dbLocation);

        // Checks only that the path exists, not that it is a directory or a Derby database.
        if (dbFileDir.exists())
            bExists = true;

        return bExists;
    }

    /**
     * Looks the name up through database metadata in the schema named by the upper-cased user
     * name, ADMIN. The name is a metadata pattern matched against stored names, and Derby stores
     * unquoted identifiers in upper case, so a lower-case name finds nothing. Errors are logged
     * and reported as false.
     */
    public boolean hasTable(Connection dbConnection, String name){
        boolean result = false;
        try {
            DatabaseMetaData meta = dbConnection.getMetaData();
            ResultSet set = meta.getTables(null, username.toUpperCase(), name, null);
            // Any matching row counts; the loop only drains the result.
            while(set.next()){
                result = true;
            }
            set.close();
        }
        catch(Exception ex){
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);            
        }

        return result;
    }

    /**
     * Builds DROP TABLE from the raw name; a failure such as a missing table is logged and not
     * rethrown.
     */
    public void delTable(Connection dbConnection, String name){
        String sql = "drop table " + name;
        try {
            Statement stmt = dbConnection.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
        }
        catch(SQLException ex){
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Drops every table in the ADMIN schema whose name is not in the given list. Column 3 of the
     * metadata result is TABLE_NAME, and contains uses equals, so list entries must match the
     * stored upper-case names exactly. An empty list drops every table in the schema.
     */
    public void delDustTable(Connection conn, ArrayList tables){
        try {
            DatabaseMetaData meta = conn.getMetaData();
            ResultSet set = meta.getTables(null, username.toUpperCase(), null, null);
            while(set.next()){
               String table = set.getString(3);
                if(!tables.contains(table)){
                    delTable(conn, table);
                }
            }
            set.close();
        }
        catch(Exception ex){
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds one DBeventCH per listed table, keyed by the number parsed from the name after its
     * first eight characters; a name whose ninth character onward reads 17 gives key 17. A name of
     * exactly eight characters, or one whose tail is not a decimal int, throws
     * NumberFormatException, and a shorter name throws StringIndexOutOfBoundsException. Two names
     * with the same number keep only the later event.
     */
    public HashMap<Integer, DBeventCH> getTables(DerbyDatabase db, ArrayList tables) throws SQLException{
        HashMap<Integer, DBeventCH> events = new HashMap<Integer, DBeventCH>();
        for(int i = 0; i < tables.size(); i++){
            String table_name = (String)tables.get(i);
            int sourceID = Integer.parseInt(table_name.substring(8));
            DBeventCH event = new DBeventCH(db, sourceID);
            events.put(sourceID, event);
        }

        return events;
    }



/*************** PRIVATE METHODS SECTION ***************/


    /*============================================================
    Function to load the DerbyDB Drivers
    ============================================================*/
    private void loadDatabaseDriver(String driverName) {
        // A missing driver class is only logged here and does not stop construction.
        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*============================================================
    Function to set the Database Properties file
    ============================================================*/
    private void setDBProperties() throws FileNotFoundException, IOException {
        // The file is rewritten from scratch on each call, so any other keys it held are lost.
        Properties prop = new Properties();
        prop.setProperty("derby.driver", "org.apache.derby.jdbc.ClientDriver");
        
        // Get the current DerbyDB server name/address from the UserPreferences and save it
        String host = UserPreference.getUserPreference().getPSIPServer();
        prop.setProperty("derby.url", "jdbc:derby://" + host + ":1527/");
        // Kept in memory too, so a file that cannot be written or read back still leaves these
        // properties in place.
        this.dbProperties = prop;

        FileOutputStream fos = new FileOutputStream(this.dbPropFile);
        prop.store(fos, "Derby properties file");
        fos.close();
    }

    /*============================================================
    Function to load the Database Properties file
    ============================================================*/
    private Properties loadDBProperties() throws FileNotFoundException, IOException {
        // Replaces the field as well as returning it, so the constructor's assignment stores the
        // same object.
        FileInputStream fis = new FileInputStream(this.dbPropFile);
        this.dbProperties = new Properties();
        this.dbProperties.load(fis);
        fis.close();
        return this.dbProperties;
    }

    /*============================================================
    Function to create database table
    ============================================================*/
    public void createTable(Connection dbConnection, String createTableStatement) throws SQLException {
        // Runs the given text as it stands; SQL errors propagate to the caller, unlike in the drop
        // helpers.
        Statement statement = dbConnection.createStatement();
        statement.execute(createTableStatement);
        statement.close();
    }

    /*============================================================
    Function will create a new DerbyDB database
    ============================================================*/
    private boolean createDatabase() {
        boolean bCreated = false;
        Connection dbConnection = null;
        String dbUrl = getDatabaseUrl();
        
        // Derby's create attribute makes this connect create the database if it is missing. The
        // key is removed afterwards so later connects do not carry it, and the connection opened
        // here is kept only in a local variable.
        dbProperties.put("create", "true");
        try {
            dbConnection = DriverManager.getConnection(dbUrl, dbProperties);
            bCreated = true;
        } catch (SQLException ex) {
            Logger.getLogger(DerbyDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }

        dbProperties.remove("create");
        return bCreated;
    }

}
