/*
 * Reads a PSIP virtual-channel config file and loads its channels into the Derby database.
 * ReadConfig first detects the file's character set, then reads the lines into a list, dropping
 * whole-line // comments and cutting trailing ones. If that works and the list is not empty, it
 * connects the shared database if needed, clears the channel table and walks the list with a
 * running index: a channel count, then for each channel one record line and one ETM text line,
 * plus a stream count and that many stream lines for channels not in mode 1. A failure in either
 * phase makes the method return false.
 */
package prirorix;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;
import info.monitorenter.cpdetector.io.UnicodeDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import prirorix.data.DBChannel;
import prirorix.data.DBsldCH;
import prirorix.data.DerbyDatabase;

public class PSIPLoadVC 
{
    /**
     * The server mode flag decides whether errors also raise a Swing dialog or only go to the
     * console and the log.
     */
    private UserPreference userPreference = UserPreference.getUserPreference();
    
    public boolean ReadConfig(File file) 
    {
        ArrayList<String> config = new ArrayList<String>();
        boolean success = true;
        try 
        {
            System.out.println("Parsing PSIP config file: "+file.getName());
            String encoding = Charset.defaultCharset().name();
            CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
            detector.add(new ParsingDetector(false));
            detector.add(UnicodeDetector.getInstance());
            detector.add(JChardetFacade.getInstance());
            Charset charset = null;
            try
            {
                // A detection failure is only logged, so charset stays null and the platform
                // default encoding is used.
                charset = detector.detectCodepage(file.toURI().toURL());
            } 
            catch (Exception ex) 
            {
                Logger.getLogger(PSIPLoadVC.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (charset != null) 
            {
                encoding = charset.name();
                System.out.println("Info: " + file.getName() + " -- Encoding: " + charset.name());
            } 
            else 
            {
                System.out.println("WARNING: Encodeing unknown "+file.getName());
            }
            InputStreamReader fsr = new InputStreamReader (new FileInputStream (file), encoding);
            BufferedReader br = new BufferedReader(fsr);
            String strLine;
            int commentStart = 0;
            // Only a line that begins with // is dropped; a later // cuts the line there and trims
            // it, so "  7 // note" becomes "7". Lines with no // are kept as they are, blank ones
            // included, so they still take a slot in the index walk below.
            while ((strLine = br.readLine()) != null)
            {
                commentStart = strLine.indexOf("//");
                if (commentStart == 0)
                {
                    continue;
                }
                else if (commentStart > 0)
                {
                    strLine = strLine.substring(0, commentStart).trim();
                }
                config.add(strLine);
            } 
            br.close();
            fsr.close();
        } 
        catch (Exception e) 
        {
            System.out.println("ERROR: Failed to load PSIP config file: "+file.getAbsolutePath());
            Logger.getLogger(PSIPLoadVC.class.getName()).log(Level.SEVERE, null, e);
            if (!userPreference.getServerMode())
            {
                JOptionPane.showMessageDialog(null, "Failed to open: " + file.getAbsolutePath(), "PSIP config", JOptionPane.ERROR_MESSAGE);
            }
            success = false;
        }
        int lineCount = config.size();
        if (success && lineCount > 0)
        {
            try
            {
                int lineNo = 0, i=0;
                String line = null;
                String[] entries = null;
                short modu_mode = 0;
                DBChannel channel = null;
                // lineNo is 1 before the first read, so the retained line at index 0 is never read
                // and the channel count comes from index 1.
                lineNo++;
                DerbyDatabase database = DerbyDatabase.getDB();
                // A connect failure is reported but not rethrown; the calls below still run on
                // this database object, and any exception they raise lands in the outer catch.
                if (!database.isConnected())
                {
                    try 
                    {
                        database.connect();
                    }
                    catch (Exception ex)
                    {
                        if (!userPreference.getServerMode())
                        {
                            JOptionPane.showMessageDialog(null, "Failed to obtain DB connection: " + ex, "Event Manager", JOptionPane.ERROR_MESSAGE);
                        }
                        System.out.println("ERROR: Failed to obtain DB connection!!!");
                        Logger.getLogger(PSIPLoadVC.class.getName()).log(Level.SEVERE, "high", ex);
                    }
                }
                channel = new DBChannel(database);
                channel.clearCHs();
                
                // Each config.get advances lineNo, so a file with fewer lines than its counts
                // promise throws IndexOutOfBoundsException, caught below as a parse failure.
                int count = Integer.parseInt(config.get(lineNo++));
                for (i=0; i<count; i++)
                {
                    line = config.get(lineNo++);
                    // Fields are split on a double comma. Major and minor numbers are decimal; the
                    // other numeric fields carry a two-character prefix that substring(2) strips
                    // before hex parsing, so "0x1F" gives 31.
                    entries = line.split(",,");
                    // Field 3 picks the record layout: value 1 uses the short layout with no
                    // stream block; any other value uses the full layout followed by a stream
                    // block.
                    modu_mode = (short)(Integer.parseInt(entries[3].substring(2), 16)); 
                    if (modu_mode == 1)
                    {
                        String short_name = entries[0];
                        short major_name = (short)Integer.parseInt(entries[1]);
                        short minor_name = (short)Integer.parseInt(entries[2]);
                        // In this layout TSID comes from field 5 and field 4 is not read; the
                        // program number is fixed at 0xFFFF and the PCR PID at 0.
                        int TSID = Integer.parseInt(entries[5].substring(2), 16);
                        int program_number = 0xFFFF;
                        short ETM_loc = 1;
                        short service_type = (short)Integer.parseInt(entries[6].substring(2), 16);
                        String lang = entries[7];
                        // Source IDs are 1-based positions in the file, so the third record gets 3
                        // whatever its channel numbers are.
                        int source_Id = i+1; 
                        // The whole line after each record is taken as the ETM text.
                        String ETM = config.get(lineNo);
                        lineNo++;
                        short pcr_pid = 0;
                        channel.addCH(source_Id, short_name, major_name, minor_name, modu_mode, 0, TSID, program_number, ETM_loc, false, false, false, service_type, pcr_pid, lang, ETM);
                    }
                    else
                    {
                        String short_name = entries[0];
                        short major_name = (short)Integer.parseInt(entries[1]);
                        short minor_name = (short)Integer.parseInt(entries[2]);
                        int TSID = Integer.parseInt(entries[4].substring(2), 16);
                        int program_number = Integer.parseInt(entries[5].substring(2), 16);
                        short ETM_loc = 1;
                        short service_type = (short)Integer.parseInt(entries[6].substring(2), 16);
                        int source_Id = i+1; 
                        String lang = entries[7];
                        // The (short) casts keep only the low 16 bits, so a value above 0x7FFF,
                        // such as 0x8000, becomes -32768.
                        short pcr_pid = (short)Integer.parseInt(entries[8].substring(2), 16);
                        String ETM = config.get(lineNo++);
                        channel.addCH(source_Id, short_name, major_name, minor_name, modu_mode, 0, TSID, program_number, ETM_loc, false, false, false, service_type, pcr_pid, lang, ETM);
                        // A stream count line follows the ETM line, and that many stream lines
                        // come next, all parsed before the next channel record.
                        int count1 = Integer.parseInt(config.get(lineNo++));
                        // Streams are stored under this channel's source ID, and that ID's stream
                        // rows are cleared first.
                        DBsldCH sldCH = new DBsldCH(database, source_Id);
                        sldCH.clearCHs();
                        for (int j=0; j< count1; j++)
                        {
                            line = config.get(lineNo++);
                            entries = line.split(",,");
                            short stream_type = (short)Integer.parseInt(entries[0].substring(2), 16);
                            short pid = (short)Integer.parseInt(entries[1].substring(2), 16);
                            String language = entries[2];
                            // A language code that is not exactly three characters stops the rest
                            // of the parse and makes the method return false.
                            if (language.length() != 3)
                            {
                                System.out.println("ERROR: language code length incorrect!!");
                                throw new Exception("language code length not equals to 3!!!");
                            }
                            // A stream line with 3 fields is a plain stream; with 8 fields the
                            // five extra hex values go to addCHAC3; any other field count is
                            // skipped without an error.
                            if (entries.length == 3)
                            {
                                sldCH.addCH(stream_type, pid, language);
                            }
                            else if (entries.length == 8)
                            {
                                short bsid =  (short)Integer.parseInt(entries[3].substring(2), 16);
                                short bitRate = (short)Integer.parseInt(entries[4].substring(2), 16);
                                short dsurmod = (short)Integer.parseInt(entries[5].substring(2), 16);
                                short bsmod = (short)Integer.parseInt(entries[6].substring(2), 16);
                                short nChannel = (short)Integer.parseInt(entries[7].substring(2), 16);
                                sldCH.addCHAC3(stream_type, pid, language, bsid, bitRate, dsurmod, bsmod, nChannel);
                            }
                        }
                    }
                }
                database.disconnect();
            }
            catch (Exception e) 
            {
                System.out.println("Failed to parse "+ file.getAbsolutePath());
                Logger.getLogger(PSIPLoadVC.class.getName()).log(Level.SEVERE, "high", e);
                success = false;
            }
        }
        return success;
    }
   
}
