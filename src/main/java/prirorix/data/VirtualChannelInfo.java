/*
 * Holds one virtual channel's settings as plain fields: name, major and minor channel numbers,
 * modulation, carrier frequency, transport and program identifiers, access and visibility flags,
 * service type and source id. The constructor fills those fields, while the extended text,
 * language and AC-3 flag start at defaults and are set afterwards. Attaching extended text also
 * marks an ETM location, so hasETM reports it. get_service_type turns the numeric type into a
 * display label.
 */
package prirorix.data;

public class VirtualChannelInfo {

	protected String  short_name;
    /**
     * The reserved fields default to all-ones values of four, two, three and six bits, and no
     * method here changes them.
     */
    protected byte    reserved1 = 0xF;
    protected short   major_channel_number;
    protected short   minor_channel_number;
    protected short   modulation_mode;
    protected long    carrier_frequency;
    protected int     channel_TSID;
    protected int     program_number;
    protected short   ETM_location;
    protected boolean access_controlled;
    protected boolean hidden;
    protected byte    reserved2 = 0x3;
    protected boolean hide_guide;
    protected byte    reserved3 = 0x7;
    protected short   service_type;
    protected int     source_id;
    protected byte    reserved4 = 0x3F;
    /**
     * The constructor does not set these three, so they keep their defaults: empty text, eng, and
     * no AC-3.
     */
    protected String  ett = "";
    protected String  language = "eng";
    protected boolean ac3 = false;
    private   final short fixedLength = 32;

    public VirtualChannelInfo(String name,
                       short  major,
                       short  minor,
                       short  mode,
                       long   freq,
                       int    tsid,
                       int    num,
                       short  loc,
                       boolean access,
                       boolean hid,
                       boolean hide,
                       short   type,
                       int     source){

        this.short_name            = name;
        this.major_channel_number  = major;
        this.minor_channel_number  = minor;
        this.modulation_mode       = mode;
        this.carrier_frequency     = freq;
        this.channel_TSID          = tsid;
        this.program_number        = num;
        this.ETM_location          = loc;
        this.access_controlled     = access;
        this.hidden                = hid;
        this.hide_guide            = hide;
        this.service_type          = type;
        this.source_id             = source;
    }

    /**
     * Marks an ETM location without attaching text, so hasETM turns true while getETT may still
     * return the empty string.
     */
    public void setETMloc(){
        this.ETM_location = 1;
    }

    public boolean hasETM(){
        boolean hasETM = false;
        // Any positive location counts; zero or a negative value means no ETM.
        if(this.ETM_location > 0){
            hasETM = true;
        }

        return hasETM;
    }

    public void setName(String name){
        this.short_name = name;
    }

    /**
     * Setting the text always sets the location to 1, even for an empty string, so hasETM is then
     * true.
     */
    public void addETT(String text){
        this.ett = text;
        this.ETM_location = 1;
    }

    public String getETT(){
        return this.ett;
    }

    public String get_name(){
        return this.short_name;
    }

    public short get_major_channel_number(){
        return this.major_channel_number;
    }

    public void set_major_channel_number(short number){
        this.major_channel_number = number;
    }
    
    public short get_minor_channel_number(){
        return this.minor_channel_number;
    }

    public void set_minor_channel_number(short number){
        this.minor_channel_number = number;
    }

    public int get_program_number(){
        return this.program_number;
    }

    public String get_language(){
        return this.language;
    }

    public void set_language(String lang){
        this.language = lang;
    }

    public boolean get_ac3(){
        return this.ac3;
    }

    public void set_ac3(boolean status){
        this.ac3 = status;
    }

    public String get_service_type(){
        String type = "Other";
        // Codes 1 to 5 map to labels that end with the code in two digits, and any other value,
        // such as 0 or 6, gives Other; for example, service_type 2 returns Digital TV(02).
        switch(this.service_type){
            case 1:
                type = "Analog TV(01)";
                break;
            case 2:
                type = "Digital TV(02)";
                break;
            case 3:
                type = "Audio(03)";
                break;
            case 4:
                type = "Data Only(04)";
                break;
            case 5:
                type = "Software Download(05)";
                break;
        }

        return type;
    }

    public int getSourceID(){
        return this.source_id;
    }

}
