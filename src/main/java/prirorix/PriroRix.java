package prirorix;

/**
 *
 * PriroRix is the main entry point of the application.
 * It loads the settings and starts the login.
 */
public class PriroRix {

    InitSetting init;
    PriroRixDaemon clientDaemon;
    PSIPLogin login;

    public PriroRix() {
        initComponents();
    }

    public void initComponents() {

        init = InitSetting.get();
        login = PSIPLogin.get();
    }

    public static void main(String args[]) {
        new PriroRix();
    }
}
