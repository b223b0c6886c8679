/*
 * Stores one row per channel, keyed by source_id, in the Derby table CHANNEL_INFO, which the
 * constructor creates when it is missing. Write methods each prepare a statement into the shared
 * pstmt field, bind values, execute and close it, and log any SQLException instead of throwing it.
 * Query methods leave pstmt open because the scrollable ResultSet they return depends on it, so
 * the caller reads the rows and then calls closeSTMT before another method replaces pstmt.
 * delExtraCH combines getAllCH and delCH to prune channels that are absent from a given list.
 */
package prirorix.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBChannel
{
    private Connection conn;
    private final String table="CHANNEL_INFO";
    private final String strCreateTable;
    /**
     * Holds the most recently prepared statement; every method overwrites it, so closeSTMT can
     * only reach the latest one.
     */
    private PreparedStatement pstmt;

    public DBChannel(DerbyDatabase db) throws SQLException {
        conn = db.getConn();

    // major_name and minor_name hold integers despite their names; language and ETM are the only
    // nullable columns.
    strCreateTable = "create table " + table + "(" +
                "source_id	INTEGER NOT NULL PRIMARY KEY," +
                "short_name	VARCHAR(50) not null," +
                "major_name	INTEGER not null, " +
                "minor_name	INTEGER not null, " +
                "modulation_mode	INTEGER not null," +
                "carrier_frequency	INTEGER not null," +
                "channel_TSID	INTEGER not null," +
                "program_number	INTEGER not null," +
                "ETM_location	INTEGER not null," +
                "access_controlled	BOOLEAN not null," +
                "hidden	BOOLEAN not null," +
                "hide_guide	BOOLEAN not null," +
                "service_type	INTEGER not null," +
                "PCR_PID	INTEGER not null," +
                "language	VARCHAR(3)," +
                "ETM	VARCHAR(4090)" +
                ")";
        // Creation is skipped when hasTable reports the table, so an existing table keeps its
        // rows.
        if(!db.hasTable(conn,table)){
            try
            {
                db.createTable(conn,strCreateTable);
            }
            catch(SQLException ex)
            {
                Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
                // The original exception reaches only the log; the caller sees this generic
                // message.
                throw new SQLException("Can't get connection to DB");
            }
        }
    }

    public String getTableName(){
        return table;
    }

    /**
     * Inserts one channel row, and the short arguments widen to INTEGER through setInt. A
     * source_id that already exists violates the primary key; like every failure here, this is
     * logged and swallowed, so the caller gets no signal.
     */
    public void addCH(int source_id, String short_name, short major_name, short minor_name,short modu, int carrier, int TSID,int program_number,short ETM_loc,boolean access,boolean hidden,boolean hg,short service_type, short pcr_pid, String language, String ETM){
        String sql="insert into " + table + "(source_id,short_name,major_name,minor_name,modulation_mode,carrier_frequency,channel_TSID,program_number,ETM_location,access_controlled,hidden,hide_guide,service_type,PCR_PID,language,ETM)"+" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, source_id);
            pstmt.setString(2, short_name);
            pstmt.setInt(3, major_name);
            pstmt.setInt(4, minor_name);
            pstmt.setInt(5, modu);
            pstmt.setInt(6, carrier);
            pstmt.setInt(7, TSID);
            pstmt.setInt(8, program_number);
            pstmt.setInt(9, ETM_loc);
            pstmt.setBoolean(10, access);
            pstmt.setBoolean(11, hidden);
            pstmt.setBoolean(12, hg);
            pstmt.setInt(13, service_type);
            pstmt.setInt(14, pcr_pid);
            pstmt.setString(15, language);
            pstmt.setString(16, ETM);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Rewrites every numeric and flag column but leaves short_name, language and ETM unchanged. If
     * no row has this source_id, zero rows change and nothing is reported.
     */
    public void updateCHinit(int source_id,short major_name, short minor_name,short modu, int carrier, int TSID,int program_number,short ETM_loc,boolean access,boolean hidden,boolean hg,short service_type, short pcr_pid){
        String sql="update " + table + " set major_name=?,minor_name=?,modulation_mode=?,carrier_frequency=?,channel_TSID=?,program_number=?,ETM_location=?,access_controlled=?,hidden=?,hide_guide=?,service_type=?,PCR_PID=? where source_id=" + source_id;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, major_name);
            pstmt.setInt(2, minor_name);
            pstmt.setInt(3, modu);
            pstmt.setInt(4, carrier);
            pstmt.setInt(5, TSID);
            pstmt.setInt(6, program_number);
            pstmt.setInt(7, ETM_loc);
            pstmt.setBoolean(8, access);
            pstmt.setBoolean(9, hidden);
            pstmt.setBoolean(10, hg);
            pstmt.setInt(11, service_type);
            pstmt.setInt(12, pcr_pid);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Changes only short_name, the two number columns, language and ETM, leaving the tuning and
     * flag columns untouched; major_num and minor_num go into major_name and minor_name.
     */
    public void updateCH(int source_id,String short_name, short major_num, short minor_num, String language, String ETM){
        String sql="update " + table + " set short_name=?,major_name=?,minor_name=?,language=?,ETM=? where source_id=" + source_id;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, short_name);
            pstmt.setInt(2, major_num);
            pstmt.setInt(3, minor_num);
            pstmt.setString(4, language);
            pstmt.setString(5, ETM);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only program_number, channel_TSID and PCR_PID change; all other columns keep their values.
     */
    public void updateCHDB(int source_id, int program_num, int TSID, short pcr_pid){
        String sql="update " + table + " set program_number=?,channel_TSID=?,PCR_PID=? where source_id=" + source_id;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, program_num);
            pstmt.setInt(2, TSID);
            pstmt.setInt(3, pcr_pid);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Removes at most one row because source_id is the primary key; an unknown id deletes nothing.
     */
    public void delCH(int source_id){
        String sql="delete from " + table + " where source_id=" + source_id;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deletes every stored channel whose source_id is not in chList. For example, with rows 3, 5
     * and 7 and chList [5], rows 3 and 7 go and 5 stays; an empty chList deletes all rows.
     * contains() compares the autoboxed source_id by value.
     */
    public void delExtraCH(ArrayList<Integer> chList) throws SQLException {
        ResultSet allCH=getAllCH();
        // On a scrollable result, moving to the last row makes getRow() equal the row count, so 0
        // means an empty table and the loop is skipped.
        allCH.last();
        if(allCH.getRow()>0){
            allCH.beforeFirst();
            while(allCH.next()){
                int source_id= allCH.getInt("source_id");
                if(!chList.contains(source_id)){
                    // delCH replaces pstmt, but the cursor belongs to the scroll-insensitive query
                    // statement, so deletions made during the loop do not alter the rows being
                    // iterated.
                    delCH(source_id);
                }
            }
        }
        // Closes the query statement through the ResultSet, because pstmt by now refers to the
        // last delete statement.
        allCH.getStatement().close();
    }

    public void clearCHs(){
        String sql="delete from " + table;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a scrollable, read-only ResultSet with at most one row, or null if the query fails;
     * its statement stays open in pstmt until closeSTMT.
     */
    public ResultSet getCH(int source_id){
        String sql="select * from " + table + " where source_id=" + source_id;
        ResultSet result=null;
        try
        {
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            result=pstmt.executeQuery();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * short_name is not unique, so several rows can match, and an unknown name yields an empty
     * ResultSet rather than null.
     */
    public ResultSet getSID(String CH){
        String sql="select * from " + table + " where short_name=?";
        ResultSet result=null;
        try
        {
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            pstmt.setString(1, CH);
            result=pstmt.executeQuery();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Closes whatever pstmt holds now. That is the statement behind the last returned ResultSet
     * only if no other method has run since, and pstmt is null until some method has prepared a
     * statement.
     */
    public void closeSTMT(){
        try
        {
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Scrollability lets delExtraCH count rows with last() and rewind; the method returns null if
     * the query fails.
     */
    public ResultSet getAllCH(){
        String sql="select * from " + table;
        ResultSet result=null;
        try
        {
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            result=pstmt.executeQuery();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBChannel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }
}
