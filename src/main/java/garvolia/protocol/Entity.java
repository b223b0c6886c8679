/*
 * Carries one socket message between endpoints as a Java-serialized object. Four flags say which
 * parts are meaningful: status, command, options or message text. The other fields carry the
 * command string, option list, message, and status values such as channel-table readiness, sending
 * state, multiplexer connection, licence state and bit rate. They also hold a password, a list of
 * event changes and a time period. Every field has a plain getter and setter with no checks.
 */
package garvolia.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The Entity class is defined as a serializable object that will
 * hold one of the socket commands.
 *
 */

public class Entity implements Serializable {

    /**
     * The flags are independent, so nothing stops several being set on one object; receivers
     * decide which to honour.
     */
    private boolean isStatus = false;
    private boolean isCmd = false;
    private boolean isOpt = false;
    private boolean isMsg = false;
    /**
     * Raw lists. setOptions and setEventChange store the caller's list itself, so later changes by
     * the caller show up here, and null can be stored.
     */
    private ArrayList options = new ArrayList();
    private String cmd = "";
    private String message = "";
    private boolean isVCReady = false; // whether the virtual channel table is ready
    private boolean isPSIPSending = false; // whether the psip process is sending
    private boolean isConnectedMUX = false; // whether connected with the MUX
    /**
     * Held as an int starting at 0, not as a boolean like the other status fields.
     */
    private int  isLicensed = 0; // licence state
    private float bitRate = 0;
    /**
     * Travels inside the serialized object with the other fields.
     */
    private String password = "";
    private ArrayList eventChange = new ArrayList(); //used to send the event change
    /**
     * Both dates are null until set, unlike the strings and lists, which start empty.
     */
    private Date periodStart; //start of time period
    private Date periodEnd;//end of time period



    //the following method are self-explained
    public void setIsStatus(boolean is){
        this.isStatus = is;
    }

    public boolean getIsStatus(){
        return this.isStatus;
    }

    public void setIsCmd(boolean is){
        this.isCmd = is;
    }

    public boolean getIsCmd(){
        return this.isCmd;
    }

    public void setIsOpt(boolean is){
        this.isOpt = is;
    }

    public boolean getIsOpt(){
        return this.isOpt;
    }

    public void setIsMsg(boolean is){
        this.isMsg = is;
    }

    public boolean getIsMsg(){
        return this.isMsg;
    }

    public String getCmd(){
        return this.cmd;
    }

    public void setCmd(String cmd ){
        this.cmd = cmd;
    }

    public String getMsg(){
        return this.message;
    }

    public void setMsg(String msg){
        this.message = msg;
    }

    public void setOptions(ArrayList list){
        this.options = list;
    }

    public ArrayList getOptions(){
        return this.options;
    }

    public void setIsVCReady(boolean is){
        this.isVCReady = is;
    }

    public boolean getIsVCReady(){
        return this.isVCReady;
    }

    public void setIsPS(boolean is){
        this.isPSIPSending = is;
    }

    public boolean getIsPS(){
        return this.isPSIPSending;
    }

    public void setIsLicensed(int is){
        this.isLicensed = is;
    }

    public int getIsLicensed(){
        return this.isLicensed;
    }

    public void setIsConnMux(boolean is){
        this.isConnectedMUX = is;
    }

    public boolean getIsConnMux(){
        return this.isConnectedMUX;
    }

    public void setBitRate(float br){
        this.bitRate = br;
    }

    public float getBitRate(){
        return this.bitRate;
    }

    public void setPassword(String pass){
        this.password = pass;
    }

    public String getPassword(){
        return this.password;
    }

    public void setEventChange(ArrayList list){
        this.eventChange = list;
    }

    public ArrayList getEventChange(){
        return this.eventChange;
    }

    public void setPeriodStart(Date start){
        this.periodStart = start;
    }

    public Date getPeriodStart(){
        return this.periodStart;
    }

    public void setPeriodEnd(Date end){
       this.periodEnd = end;
    }

    public Date getPeriodEnd(){
        return this.periodEnd;
    }

}
