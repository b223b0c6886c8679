/*
 * Holds the elementary streams of one channel in a Derby table named CHANNEL_SLD_<source_id>, one
 * row per PID, which the constructor creates when it is missing. addCH stores only PID,
 * stream_type and language, while addCHAC3 also fills bsid, BitRate, dsurmod, bsmod and channels.
 * getAll returns every row and clearCHs empties the table. Statements go through the shared pstmt
 * field, and SQLExceptions are logged rather than thrown.
 */
package prirorix.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBsldCH
{
    private Connection conn;
    /**
     * Prefix only; the constructor appends source_id.
     */
    private String table="CHANNEL_SLD_";
    private final String strCreateTable;
    private PreparedStatement pstmt;

    public DBsldCH(DerbyDatabase db, int source_id) throws SQLException {
        table=table + source_id;
        conn=db.getConn();
        // Only PID, stream_type and language are NOT NULL, so rows written by addCH leave the
        // other five columns NULL.
        strCreateTable="create table " + table + "(" +
                "PID		INTEGER not null PRIMARY KEY," +
                "stream_type	INTEGER NOT NULL," +
                "language	VARCHAR(3) not null," +
                "bsid		INTEGER," +
                "BitRate	INTEGER," +
                "dsurmod	INTEGER," +
                "bsmod		INTEGER," +
                "channels	INTEGER" +
                ")";
        if(!db.hasTable(conn,table)){
            try
            {
                db.createTable(conn,strCreateTable);
            }
            catch(SQLException ex)
            {
                Logger.getLogger(DBsldCH.class.getName()).log(Level.SEVERE, null, ex);
                // The cause goes only to the log; the caller gets a generic SQLException.
                throw new SQLException("Can't get connection to DB");
            }
        }

    }

    public String getTableName(){
        return table;
    }

    /**
     * Returns all rows in a scrollable read-only ResultSet, or null on failure. This class has no
     * closeSTMT, so the statement stays open until the caller closes it, for example through the
     * ResultSet's getStatement().
     */
    public ResultSet getAll(){
        String sql="select * from " + table;
        ResultSet result=null;
            try
            {
                pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                result=pstmt.executeQuery();
            }
            catch(SQLException ex)
            {
                Logger.getLogger(DBsldCH.class.getName()).log(Level.SEVERE, null, ex);
            }
            return result;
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
            Logger.getLogger(DBsldCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A PID already stored violates the primary key, and a null language violates NOT NULL; both
     * failures are logged and no row is added.
     */
    public void addCH(short stream_type, short pid, String language){
        String sql="insert into " + table + "(PID,stream_type,language) values(?,?,?)";
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, pid);
            pstmt.setInt(2, stream_type);
            pstmt.setString(3, language);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBsldCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The short arguments widen to INTEGER through setInt, and the channel argument is stored in
     * the channels column.
     */
    public void addCHAC3(short stream_type, short pid, String language, short bsid,short bitRate,short dsurmod, short bsmod, short channel){
        String sql="insert into " + table + "(PID,stream_type,language,bsid,BitRate,dsurmod,bsmod,channels) values(?,?,?,?,?,?,?,?)";
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, pid);
            pstmt.setInt(2, stream_type);
            pstmt.setString(3, language);
            pstmt.setInt(4, bsid);
            pstmt.setInt(5, bitRate);
            pstmt.setInt(6, dsurmod);
            pstmt.setInt(7, bsmod);
            pstmt.setInt(8, channel);

            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBsldCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


}
