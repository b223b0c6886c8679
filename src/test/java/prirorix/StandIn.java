/*
 * Test helper shared by all client tests: it keeps one server process in a static field, waits on
 * conditions by polling, reads log and config files, finds and clicks Swing buttons, and collects
 * the text of message dialogs into one shared list. The process and the list outlive each test.
 */
package prirorix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Runs the PSIP Server stand-in of stubs/ as its own process, and answers the client's dialogs. */
class StandIn {

    static final String USER = "admin";
    static final String PASSWORD = "secret";
    static Process process;
    static final List<String> dialogs = new ArrayList<String>();

    static void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        // The hook is added only on the first start and reads the field when the JVM ends, so it
        // kills whichever process was started last.
        if (process == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly()));
        }
        File log = new File("standin.log");
        // Deleting the old log keeps the wait below from seeing an earlier process's listening
        // line.
        log.delete();
        process = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "psipserver.PSIPServer", USER, PASSWORD).redirectErrorStream(true).redirectOutput(log).start();
        waitFor(() -> log.exists() && read(log).contains("listening"));
    }

    static void stop() throws Exception {
        process.destroyForcibly().waitFor();
    }

    /** Types a line on the stand-in's console. */
    static void type(String line) {
        // The stream is not closed, because that would close the process's standard input and end
        // its console reader.
        PrintStream console = new PrintStream(process.getOutputStream(), true);
        console.println(line);
    }

    /** Starts the stand-in where it is not running and logs in through the login window. */
    static PriroRixMain loggedIn() throws Exception {
        start();
        if (!PriroRixDaemon.get().isAlive()) {
            UserPreference.getUserPreference().setUID(USER);
            UserPreference.getUserPreference().setPassword(PASSWORD);
            if (!answering(() -> PSIPLogin.get().login())) {
                throw new AssertionError("login refused: " + dialogs);
            }
            // Login can return before the first status arrives; waiting for the licence text in
            // the status label means the session is fully up.
            waitFor(() -> PriroRixMain.get().statusLabel.getText().contains("licence"));
        }
        return PriroRixMain.get();
    }

    /** Runs the action, closing each message dialog that it shows and keeping its text in dialogs. */
    static <T> T answering(Callable<T> action) throws Exception {
        // Message dialogs are modal and block the thread that shows them, so the action runs on
        // its own thread while this one closes dialogs every 100 ms; get() rethrows the action's
        // failure wrapped in an ExecutionException.
        dialogs.clear();
        FutureTask<T> task = new FutureTask<T>(action);
        new Thread(task).start();
        while (!task.isDone()) {
            closeDialogs();
            Thread.sleep(100);
        }
        return task.get();
    }

    static void closeDialogs() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponentCount() > 0
                    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                dialogs.add(String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()));
                window.dispose();
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 600 times at 100 ms, about a minute, then tests once more so that a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception ex) {
            return "";
        }
    }

    static boolean showing(Class<?> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static void click(Container container, String text) {
        for (Component component : container.getComponents()) {
            // Every matching button anywhere in the tree is clicked, not just the first, and a
            // matched button is not searched inside.
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                ((AbstractButton) component).doClick();
            } else if (component instanceof Container) {
                click((Container) component, text);
            }
        }
    }
}
