package prirorix;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Singleton login window: logs in to the PSIP Server and opens the main window.
 */
public class PSIPLogin extends JFrame {

    private static PSIPLogin login = null;
    private final JTextField serverField = new JTextField(15);
    private final JTextField userField = new JTextField(15);
    private final JPasswordField passField = new JPasswordField(15);
    UserPreference userPreference = UserPreference.getUserPreference();

    public PSIPLogin() {
        super("PriroRix - Login");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel panel = new JPanel(new GridLayout(4, 2, 5, 5));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("PSIP Server"));
        panel.add(serverField);
        panel.add(new JLabel("User"));
        panel.add(userField);
        panel.add(new JLabel("Password"));
        panel.add(passField);
        JButton loginButton = new JButton("Log in");
        loginButton.addActionListener(e -> login());
        panel.add(new JLabel());
        panel.add(loginButton);
        getRootPane().setDefaultButton(loginButton);
        add(panel);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Shows the login window, filled from the user preferences, creating it on first use.
     * @return the shared instance of PSIPLogin
     */
    public static PSIPLogin get() {
        if (login == null) {
            login = new PSIPLogin();
        }
        login.serverField.setText(login.userPreference.getPSIPServer());
        login.userField.setText(login.userPreference.getUID());
        login.passField.setText(login.userPreference.getPassword());
        login.setVisible(true);
        return login;
    }

    /**
     * Saves the PSIP Server, user and password, then logs in; on success the login window is
     * hidden, the main window opens and the daemon starts. The daemon shows why a login fails.
     * @return whether the login succeeded
     */
    public boolean login() {
        userPreference.setPSIPServer(serverField.getText());
        userPreference.setUID(userField.getText());
        userPreference.setPassword(new String(passField.getPassword()));
        try {
            InitSetting.get().saveSettings();
        } catch (IOException ex) {
            Logger.getLogger(PSIPLogin.class.getName()).log(Level.SEVERE, null, ex);
        }
        PriroRixDaemon daemon = PriroRixDaemon.get();
        if (daemon.connect() && daemon.authenticate(userPreference.getUID(), userPreference.getPassword())) {
            setVisible(false);
            PriroRixMain.get();
            daemon.start();
            return true;
        }
        return false;
    }
}
