/*
 * Keeps the program events of one channel in a Derby table named CHANNEL_<channelid>, with EVENTID
 * values drawn from a per-channel sequence seq_<channelid>. The constructor creates the table and
 * the sequence together when the table is missing, and the hasseq flag records whether the
 * sequence is taken to exist; createSeq and delSeq check and flip that flag. Events are written
 * either from epoch milliseconds or from "yyyy-MM-dd HH:mm[:ss]" strings, which toTimestamp turns
 * into UTC milliseconds through Time2MilliSec and Date2UTC. Statements go through the shared pstmt
 * field, and SQLExceptions are logged rather than thrown.
 */
package prirorix.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBeventCH
{
    private String table;
    /**
     * Static, so all instances share it and the latest constructor's text replaces the previous
     * one; it is only read inside that constructor, right after being set.
     */
    private static String strCreateEventTable;
    private Connection conn;
    private PreparedStatement pstmt;
    private final String ChannelPrefix="CHANNEL_";
    private String seq="seq_";
    /**
     * Starts false; the constructor sets it true when the table already exists, without checking
     * the sequence itself.
     */
    private boolean hasseq=false;

    public DBeventCH(DerbyDatabase db, int channelid) throws SQLException {
            conn = db.getConn();
            table=ChannelPrefix + channelid;
            // For channel 12 this yields seq_12, pairing with table CHANNEL_12.
            seq=seq + channelid;

            strCreateEventTable = "create table " + table + "(" +
                            "EVENTID	INTEGER NOT NULL PRIMARY KEY," +
                            "START_TIME	TIMESTAMP not null," +
                            "END_TIME	TIMESTAMP not null," +
                            "EVENT		VARCHAR(100) not null," +
                            "CC		VARCHAR(3)," +
                            "RATING		VARCHAR(10)," +
                            "ETT		VARCHAR(4090)" +
                            ")";
            if(!db.hasTable(conn,table)){
                try
                {
                    db.createTable(conn,strCreateEventTable);
                    // The sequence is created only together with a new table. A failure inside
                    // createSeq is logged there and does not reach the catch below.
                    createSeq();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
                    throw new SQLException("Can't get connection to DB");
                }
            }else{
                hasseq=true;
            }
    }

    // Sequence supplying EVENTID values; wraps back to 1 after 999
    private void createSeq(){
        // Prevents a second create from the same object. hasseq is set true even when the create
        // fails, so this method does not retry it.
        if(!hasseq){
            // Because EVENTID is the primary key, once the numbering wraps, an insert that gets 1
            // while event 1 is still stored fails and is only logged; clearEvent restarts the
            // numbering.
            String sql="create sequence " + seq + " as SMALLINT START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 999 CYCLE";
            try
            {
                pstmt = conn.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();
            }
            catch(SQLException ex)
            {
                Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
            }
            hasseq=true;
        }
    }

    private void delSeq(){
        // hasseq is cleared below even if the drop fails, so a following createSeq still attempts
        // the create.
        if(hasseq){
            String sql="drop  sequence " + seq + " restrict";
            try
            {
                pstmt = conn.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();
            }
            catch(SQLException ex)
            {
                Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
            }
            hasseq=false;
        }
    }

    public String getTableName(){
        return table;
    }


    /**
     * event and ett must be non-null because their lengths are read; cc and rating may be null.
     * Text longer than the EVENT (100) and ETT (4090) columns is cut to fit rather than making the
     * insert fail. A malformed time string throws IllegalArgumentException from toTimestamp before
     * any SQL runs.
     */
    public void addEventString(String start_time, String end_time, String event, String cc, String rating, String ett){
        String sql="insert into " + table + "(EVENTID,START_TIME,END_TIME,EVENT,CC,RATING,ETT) values(NEXT VALUE FOR " + seq + ",?,?,?,?,?,?)";
        if(event.length()>100){
            event=event.substring(0,100);
        }

        if(ett.length()>4090){
            ett=ett.substring(0,4090);
        }
        Timestamp sTime=new Timestamp(toTimestamp(start_time));
        Timestamp eTime=new Timestamp(toTimestamp(end_time));
        try
        {
            pstmt = conn.prepareStatement(sql);
            // The UTC calendar makes the driver store the instant as UTC wall-clock time instead
            // of converting it to the JVM's default zone.
            pstmt.setTimestamp(1, sTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            pstmt.setTimestamp(2, eTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            pstmt.setString(3, event);
            pstmt.setString(4, cc);
            pstmt.setString(5, rating);
            pstmt.setString(6, ett);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same insert as addEventString, but it takes epoch milliseconds directly, so no parsing and
     * no IllegalArgumentException are involved.
     */
    public void addEvent(long start_time, long end_time, String event, String cc, String rating,String ett){
        String sql="insert into " + table + "(EVENTID,START_TIME,END_TIME,EVENT,CC,RATING,ETT) values(NEXT VALUE FOR " + seq + ",?,?,?,?,?,?)";
        if(event.length()>100){
            event=event.substring(0,100);
        }

        if(ett.length()>4090){
            ett=ett.substring(0,4090);
        }
        Timestamp sTime=new Timestamp(start_time);
        Timestamp eTime=new Timestamp(end_time);
        try
        {
                pstmt = conn.prepareStatement(sql);
                pstmt.setTimestamp(1, sTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                pstmt.setTimestamp(2, eTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                pstmt.setString(3, event);
                pstmt.setString(4, cc);
                pstmt.setString(5, rating);
                pstmt.setString(6, ett);
                pstmt.executeUpdate();
                pstmt.close();
        }
        catch(SQLException ex)
        {
                Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Overwrites every non-key column of the matching event; if no EVENTID matches, nothing
     * changes and nothing is reported. Truncation and time parsing work as in addEventString.
     */
    public void updateEventString(int eventid, String start_time, String end_time, String event, String cc, String rating, String ett){
        String sql="update " + table + " set START_TIME=?,END_TIME=?,EVENT=?,CC=?,RATING=?,ETT=? where EVENTID=" + eventid;
        if(event.length()>100){
            event=event.substring(0,100);
        }

        if(ett.length()>4090){
            ett=ett.substring(0,4090);
        }
        Timestamp sTime=new Timestamp(toTimestamp(start_time));
        Timestamp eTime=new Timestamp(toTimestamp(end_time));
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setTimestamp(1, sTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            pstmt.setTimestamp(2, eTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            pstmt.setString(3, event);
            pstmt.setString(4, cc);
            pstmt.setString(5, rating);
            pstmt.setString(6, ett);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Millisecond form of updateEventString, with the same truncation and no string parsing.
     */
    public void updateEvent(int eventid, long start_time, long end_time, String event, String cc, String rating, String ett){
        String sql="update " + table + " set START_TIME=?,END_TIME=?,EVENT=?,CC=?,RATING=?,ETT=? where EVENTID=" + eventid;
        if(event.length()>100){
            event=event.substring(0,100);
        }

        if(ett.length()>4090){
            ett=ett.substring(0,4090);
        }
        Timestamp sTime=new Timestamp(start_time);
        Timestamp eTime=new Timestamp(end_time);
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.setTimestamp(1, sTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            pstmt.setTimestamp(2, eTime, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            pstmt.setString(3, event);
            pstmt.setString(4, cc);
            pstmt.setString(5, rating);
            pstmt.setString(6, ett);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void delEvent(int eventid){
        String sql="delete from " + table + " where EVENTID=" + eventid;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Empties the table, then drops and recreates the sequence, so the next inserted event gets
     * EVENTID 1 again.
     */
    public void clearEvent(){
        String sql="delete from " + table;
        try
        {
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
        delSeq();
        createSeq();
    }

    /**
     * Closes the statement left open by the last getEvent or getEvents call, provided no other
     * method has replaced pstmt since.
     */
    public void closeSTMT(){
        try
        {
            pstmt.close();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns at most one row, because EVENTID is the primary key, in a scrollable read-only
     * ResultSet, or null if the query fails.
     */
    public ResultSet getEvent(int eventid){
        String sql="select * from " + table + " where EVENTID=" + eventid;
        ResultSet result=null;
        try
        {
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            result=pstmt.executeQuery();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    public ResultSet getEvents(){
        // EVENTID order matches insertion order only until the sequence wraps past 999.
        String sql="select * from " + table+ " order by EVENTID";
        ResultSet result=null;
        try
        {
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            result=pstmt.executeQuery();
        }
        catch(SQLException ex)
        {
            Logger.getLogger(DBeventCH.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Expects a date and a time separated by a single space. The time part goes to Time2MilliSec,
     * and Date2UTC adds that offset to the date's UTC midnight. Any failure, such as a missing
     * time part or an empty token from a doubled space, is rethrown as IllegalArgumentException
     * carrying the input.
     */
    private long toTimestamp(String time){
        long timeStamp=0;
        String[] tt=null;
        try
        {
            tt=time.split(" ");
            int milliSec=Time2MilliSec(tt[1]);
            timeStamp=Date2UTC(tt[0],milliSec);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("not a yyyy-MM-dd HH:mm[:ss] time: " + time, ex);
        }
        return timeStamp;
    }

    /**
     * Converts "HH:mm" or "HH:mm:ss" to milliseconds since midnight without range checks. For
     * example, "13:05:30" gives (13*3600 + 5*60 + 30)*1000 = 47130000. "25:70" gives 94200000,
     * which is more than a day and rolls into the next date. Called directly, bad input throws
     * NumberFormatException or ArrayIndexOutOfBoundsException rather than
     * IllegalArgumentException.
     */
    public int Time2MilliSec(String time){
        int millisecond=0;
        String[] entries=time.split(":");
        int sec=0;
        // Seconds are optional, and any fields after the third are ignored.
        if(entries.length>2){
            sec=Integer.parseInt(entries[2]);
        }
        millisecond=(Integer.parseInt(entries[0])*3600+Integer.parseInt(entries[1])*60+sec)*1000;
        return millisecond;

    }

    /**
     * Parses the date as midnight UTC and adds myMilliSec. The formatter is built per call and is
     * lenient by default, so out-of-range month or day values roll over instead of failing.
     */
    public long Date2UTC(String myDate, int myMilliSec){
        long utcDate=0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            Date newDate=dateFormat.parse(myDate);
            utcDate=newDate.getTime();
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("not a yyyy-MM-dd date: " + myDate, ex);
        }
        return utcDate + myMilliSec;
    }

}
