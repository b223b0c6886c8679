/*
 * The main window lists the channels read from the Derby database and the events of the selected
 * channel, and it shows MUX, status and log lines that other classes push in through setMUXIP,
 * setStatus and setLog. Selecting a channel rebuilds the event table through showEvents, and
 * reloadEvents refreshes the channel list while keeping the selected row by index. Loading a
 * channel file, adding an event and deleting an event set change flags and collect source IDs,
 * which commit passes to the PriroRixDaemon singleton and then resets. Most buttons call the
 * daemon directly, while the option and password dialogs also save through InitSetting.
 */
package prirorix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultCaret;

import prirorix.data.DBChannel;
import prirorix.data.DBeventCH;
import prirorix.data.DerbyDatabase;
import prirorix.data.VirtualChannelInfo;

/**
 * Singleton main window: shows what the PSIP Server sends, the channels and events of the
 * database, and starts the commands of the daemon.
 */
public class PriroRixMain extends JFrame {

    /**
     * The shared instance is null until get() first runs, and close() sets it back to null so that
     * the next get() builds and shows a new window.
     */
    private static PriroRixMain main = null;
    final JLabel muxLabel = new JLabel("MUX: ");
    final JLabel statusLabel = new JLabel("Status: ");
    final JTextArea logArea = new JTextArea(8, 80);
    /**
     * Column 0 holds the source ID as an Integer, and showEvents, addEvent and deleteEvent cast it
     * back from there, so that column must stay first.
     */
    final DefaultTableModel channels = new DefaultTableModel(new String[] {"Source ID", "Name", "Major", "Minor", "Service type"}, 0);
    /**
     * Column 0 holds the event ID that deleteEvent passes to delEvent.
     */
    final DefaultTableModel events = new DefaultTableModel(new String[] {"Event ID", "Start", "End", "Event", "CC", "Rating", "ETT"}, 0);
    final JTable channelTable = new JTable(channels);
    final JTable eventTable = new JTable(events);
    /**
     * The constructor sets this format to UTC, matching the UTC calendar used to read timestamps,
     * so a stored 20:00 shows as 20:00 whatever the machine's zone is.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * This is set only after a channel file loads successfully, and commit sends it and then
     * clears it.
     */
    private boolean channelsChanged = false;
    private boolean eventsChanged = false;
    /**
     * These are the source IDs whose events changed since the last commit, with each ID listed
     * once. Commit replaces the list rather than clearing it, so the list already handed to the
     * daemon is left as it was.
     */
    private ArrayList<Integer> changedSourceIds = new ArrayList<Integer>();

    public PriroRixMain() {
        super("PriroRix");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel status = new JPanel(new GridLayout(2, 1));
        status.add(muxLabel);
        status.add(statusLabel);
        add(status, BorderLayout.NORTH);
        // Removing the default editor for Object cells stops in-place editing, because both table
        // models report their columns as Object.
        channelTable.setDefaultEditor(Object.class, null);
        eventTable.setDefaultEditor(Object.class, null);
        // Single selection makes getSelectedRow name exactly one channel, which the event table
        // and the add and delete actions then use.
        channelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Every selection change, including the loss of selection when reloadEvents clears the
        // rows, rebuilds the event table.
        channelTable.getSelectionModel().addListSelectionListener(e -> showEvents());
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(channelTable), new JScrollPane(eventTable)), BorderLayout.CENTER);
        // The 12 buttons below fill this 2 by 6 grid in the order they are added, row by row.
        JPanel buttons = new JPanel(new GridLayout(2, 6));
        addButton(buttons, "Connect MUX", e -> PriroRixDaemon.get().connectMUX());
        addButton(buttons, "Disconnect MUX", e -> PriroRixDaemon.get().disconnectMUX());
        addButton(buttons, "Channels from MUX", e -> PriroRixDaemon.get().getMUXVC());
        addButton(buttons, "Channels from DB", e -> PriroRixDaemon.get().getDBVC());
        addButton(buttons, "Send PSIP", e -> PriroRixDaemon.get().startSendPSIP());
        addButton(buttons, "Stop PSIP", e -> PriroRixDaemon.get().stopSendPSIP());
        addButton(buttons, "Load channel file", e -> chooseChannelFile());
        addButton(buttons, "Add event", e -> askEvent());
        addButton(buttons, "Delete event", e -> deleteEvent());
        addButton(buttons, "Commit", e -> commit());
        addButton(buttons, "Options", e -> askOptions());
        addButton(buttons, "Change password", e -> askPassword());
        // The log area is read-only, and the caret policy on the next line makes it follow each
        // append, so the newest message stays in view.
        logArea.setEditable(false);
        ((DefaultCaret) logArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JPanel south = new JPanel(new BorderLayout());
        south.add(buttons, BorderLayout.NORTH);
        south.add(new JScrollPane(logArea), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        // This runs after the log area exists, so a database failure during the first load can
        // still be reported through error.
        reloadEvents();
    }

    /**
     * Returns the main window, creating and showing it on first use.
     * @return the shared instance of PriroRixMain
     */
    public static PriroRixMain get() {
        // Only the first call makes the window visible, and later calls return it without showing
        // it again.
        if (main == null) {
            main = new PriroRixMain();
            main.setVisible(true);
        }
        return main;
    }

    public void close() {
        dispose();
        main = null;
    }

    public void setMUXIP(String ip) {
        muxLabel.setText("MUX: " + ip);
    }

    /**
     * The flags are written as they are, and a null periodStart or periodEnd leaves its part out
     * of the text.
     */
    public void setStatus(int isLicensed, boolean isVCReady, boolean isPSIPSending, boolean isConnectedMUX, float bitRate, Date periodStart, Date periodEnd) {
        statusLabel.setText("Status: licence " + isLicensed + ", VC ready " + isVCReady + ", sending PSIP " + isPSIPSending
                + ", MUX connected " + isConnectedMUX + ", bit rate " + bitRate
                + (periodStart != null ? ", from " + periodStart : "") + (periodEnd != null ? ", to " + periodEnd : ""));
    }

    public void setLog(String msg) {
        logArea.append(msg + "\n");
    }

    /**
     * Reads the channels from the database, then the events of the channel chosen in the window.
     */
    public void reloadEvents() {
        // setRowCount(0) drops the selection, so the index is saved here and restored afterwards.
        // If the channel order changed, the same index may point to a different channel.
        int row = channelTable.getSelectedRow();
        channels.setRowCount(0);
        try {
            ResultSet rs = new DBChannel(database()).getAllCH();
            while (rs.next()) {
                // Several int columns are narrowed to short here. Only five of the getters reach
                // the table.
                VirtualChannelInfo vc = new VirtualChannelInfo(rs.getString("short_name"), (short) rs.getInt("major_name"),
                        (short) rs.getInt("minor_name"), (short) rs.getInt("modulation_mode"), rs.getInt("carrier_frequency"),
                        rs.getInt("channel_TSID"), rs.getInt("program_number"), (short) rs.getInt("ETM_location"),
                        rs.getBoolean("access_controlled"), rs.getBoolean("hidden"), rs.getBoolean("hide_guide"),
                        (short) rs.getInt("service_type"), rs.getInt("source_id"));
                channels.addRow(new Object[] {vc.getSourceID(), vc.get_name(), vc.get_major_channel_number(),
                    vc.get_minor_channel_number(), vc.get_service_type()});
            }
            // Closing the statement also releases its result set.
            rs.getStatement().close();
        } catch (Exception ex) {
            // On any failure, whether connecting, querying or reading a column, the rows added so
            // far stay in the table and the error is logged.
            error("failed to read the channels", ex);
        }
        // This check guards against the channel list having shrunk below the saved index, and it
        // keeps the -1 for no selection.
        if (row >= 0 && row < channels.getRowCount()) {
            channelTable.setRowSelectionInterval(row, row);
        }
    }

    private void showEvents() {
        // The table is cleared first, so when no channel is selected the event table stays empty.
        events.setRowCount(0);
        int row = channelTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        try {
            // Each channel has its own event table, chosen by the source ID taken from column 0 of
            // the selected channel row.
            ResultSet rs = new DBeventCH(database(), (Integer) channels.getValueAt(row, 0)).getEvents();
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            while (rs.next()) {
                events.addRow(new Object[] {rs.getInt("EVENTID"), timeFormat.format(rs.getTimestamp("START_TIME", utc)),
                    timeFormat.format(rs.getTimestamp("END_TIME", utc)), rs.getString("EVENT"), rs.getString("CC"),
                    rs.getString("RATING"), rs.getString("ETT")});
            }
            rs.getStatement().close();
        } catch (Exception ex) {
            error("failed to read the events", ex);
        }
    }

    /**
     * The full exception goes to java.util.logging, and a one-line summary goes to the window's
     * log.
     */
    private void error(String what, Exception ex) {
        Logger.getLogger(PriroRixMain.class.getName()).log(Level.SEVERE, null, ex);
        setLog("ERROR: " + what + ": " + ex);
    }

    /**
     * Every database action in this window goes through this method, so the first action opens the
     * shared connection and later ones reuse it.
     */
    private DerbyDatabase database() throws Exception {
        DerbyDatabase database = DerbyDatabase.getDB();
        if (!database.isConnected()) {
            database.connect();
        }
        return database;
    }

    private void addButton(JPanel panel, String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        panel.add(button);
    }

    private void chooseChannelFile() {
        // The chooser opens in the working directory. Cancelling it loads nothing.
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadChannelFile(chooser.getSelectedFile());
        }
    }

    /**
     * The boolean returned by ReadConfig decides the log line, and only a successful load marks
     * the channels as changed. The channel table is reloaded either way.
     */
    void loadChannelFile(File file) {
        if (new PSIPLoadVC().ReadConfig(file)) {
            setLog("INFO: channel file loaded: " + file.getName());
            channelsChanged = true;
        } else {
            setLog("ERROR: failed to load channel file: " + file.getName());
        }
        reloadEvents();
    }

    private void askEvent() {
        JTextField[] fields = new JTextField[6];
        // The six fields are passed to addEvent in this order, and the start and end are typed as
        // yyyy-MM-dd HH:mm text.
        String[] names = {"Start (yyyy-MM-dd HH:mm)", "End (yyyy-MM-dd HH:mm)", "Event", "CC", "Rating", "ETT"};
        JPanel panel = new JPanel(new GridLayout(6, 2));
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JTextField(20);
            panel.add(new JLabel(names[i]));
            panel.add(fields[i]);
        }
        if (JOptionPane.showConfirmDialog(this, panel, "Add event", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            addEvent(fields[0].getText(), fields[1].getText(), fields[2].getText(), fields[3].getText(), fields[4].getText(), fields[5].getText());
        }
    }

    void addEvent(String start, String end, String event, String cc, String rating, String ett) {
        int row = channelTable.getSelectedRow();
        // Without a selected channel this method returns silently, and the event table is not
        // refreshed.
        if (row < 0) {
            return;
        }
        try {
            int sourceId = (Integer) channels.getValueAt(row, 0);
            // The text is passed as typed, and addEventString parses the times. The data-layer
            // test shows that a start with no time throws IllegalArgumentException, which lands in
            // the catch block here.
            new DBeventCH(database(), sourceId).addEventString(start, end, event, cc, rating, ett);
            // The change is recorded only after the insert succeeded.
            eventChanged(sourceId);
        } catch (Exception ex) {
            error("failed to add the event", ex);
        }
        // The events are re-read after both success and failure, so the table shows what is
        // actually stored.
        showEvents();
    }

    void deleteEvent() {
        int row = channelTable.getSelectedRow();
        int eventRow = eventTable.getSelectedRow();
        // Both a channel row and an event row must be selected, otherwise nothing happens.
        if (row < 0 || eventRow < 0) {
            return;
        }
        try {
            int sourceId = (Integer) channels.getValueAt(row, 0);
            new DBeventCH(database(), sourceId).delEvent((Integer) events.getValueAt(eventRow, 0));
            eventChanged(sourceId);
        } catch (Exception ex) {
            error("failed to delete the event", ex);
        }
        showEvents();
    }

    /**
     * Each source ID is kept once: for example, adding two events and deleting one on source 91
     * leaves the list as [91].
     */
    private void eventChanged(int sourceId) {
        eventsChanged = true;
        if (!changedSourceIds.contains(sourceId)) {
            changedSourceIds.add(sourceId);
        }
    }

    /**
     * Whatever commitChange does, the flags and the list are reset after it returns, so those
     * changes are not sent again by a later commit.
     */
    private void commit() {
        PriroRixDaemon.get().commitChange(channelsChanged, eventsChanged, changedSourceIds);
        channelsChanged = false;
        eventsChanged = false;
        changedSourceIds = new ArrayList<Integer>();
    }

    private void askOptions() {
        try {
            Properties settings = InitSetting.get().getSettings();
            // Only the Value column can be edited, so the names used to write the values back
            // cannot change.
            DefaultTableModel model = new DefaultTableModel(new String[] {"Name", "Value"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return column == 1;
                }
            };
            // Copying the names into a TreeSet lists the settings sorted by name.
            for (String name : new TreeSet<String>(settings.stringPropertyNames())) {
                model.addRow(new Object[] {name, settings.getProperty(name)});
            }
            JTable table = new JTable(model);
            if (JOptionPane.showConfirmDialog(this, new JScrollPane(table), "Options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // Text still in an open cell editor when OK is pressed has not yet reached the
                // model, so stopping the editor commits it before the values are read.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                for (int i = 0; i < model.getRowCount(); i++) {
                    // The values are written back into the same Properties object that InitSetting
                    // returned, and then applyOptions loads, saves and applies them.
                    settings.setProperty((String) model.getValueAt(i, 0), (String) model.getValueAt(i, 1));
                }
                applyOptions(settings);
            }
        } catch (Exception ex) {
            error("failed to read the options", ex);
        }
    }

    void applyOptions(Properties settings) {
        try {
            // The steps run in order: load into memory, save to disk, then tell the daemon. Any
            // exception skips the remaining steps, so if saving fails the daemon is not told.
            InitSetting.get().loadSettings(settings);
            InitSetting.get().saveSettings();
            PriroRixDaemon.get().setOption();
        } catch (Exception ex) {
            error("failed to apply the options", ex);
        }
    }

    private void askPassword() {
        JPasswordField current = new JPasswordField(15);
        JPasswordField newPass = new JPasswordField(15);
        JPanel panel = new JPanel(new GridLayout(2, 2));
        panel.add(new JLabel("Current password"));
        panel.add(current);
        panel.add(new JLabel("New password"));
        panel.add(newPass);
        if (JOptionPane.showConfirmDialog(this, panel, "Change password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            changePassword(new String(current.getPassword()), new String(newPass.getPassword()));
        }
    }

    void changePassword(String current, String newPass) {
        // The SHA-256 hex of the typed password is compared with getPass, so getPass must hold the
        // hashed form. For example, a wrong current password stops here before anything is sent.
        if (!EncryptUtils.get().encrypt(current).equals(PriroRixDaemon.get().getPass())) {
            JOptionPane.showMessageDialog(this, "The current password is wrong", "PriroRix", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Only the hash of the new password is sent to the PSIP Server. The stored preference is
        // left unchanged unless the server accepts it.
        if (!PriroRixDaemon.get().changePassword(EncryptUtils.get().encrypt(newPass))) {
            JOptionPane.showMessageDialog(this, "The new password could not be sent to the PSIP Server", "PriroRix", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The preference keeps the unhashed text, the same form the login window fills in and
        // passes to authenticate.
        UserPreference.getUserPreference().setPassword(newPass);
        try {
            InitSetting.get().saveSettings();
        } catch (Exception ex) {
            error("failed to save the password", ex);
        }
    }
}
