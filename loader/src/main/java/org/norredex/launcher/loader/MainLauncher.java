/*
 * Bootstraps a separate launcher program. It shows a small progress window and fetches a remote
 * version list, downloads the launcher jar into a lib folder when the locally recorded version
 * differs, then starts that jar in a new JVM and exits. main parses flags into static state, loads
 * settings, builds the window and calls onLoad, which does all network and file work on a daemon
 * thread. On a network failure the user can pick an IPv4 or IPv6 preference, and this same class
 * is relaunched with it. The static preferedNetStack and args_temp are shared by restartSelf and
 * reboot, which build java command lines with the same classpath and stack options.
 */
package org.norredex.launcher.loader;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Window that doubles as the progress listener: VersionHandler reports parsing progress through
 * stateChanged, and status shows each phase of the update.
 */
public class MainLauncher extends JFrame
{
    private static final long serialVersionUID = -1538787934752760335L;
    static String command = "java";
    static final String nameMainClassLoader = "org.norredex.launcher.loader.MainLauncher";
    static final String nameMainClassLauncher = "org.norredex.launcher.Main";
    static final String nameJarLoader = "craftlandloader.jar";
    /**
     * Original command-line arguments, passed on unchanged to whichever process restartSelf or
     * reboot starts.
     */
    static String[] args_temp;
    public static SettingsHandler settings;
    private static MainLauncher mainFrame;
    private final VersionHandler version;
    private final JProgressBar progressBar;
    public JLabel status = new JLabel();
    private JPanel contentPane = new JPanel();
    /**
     * Read by the update thread; when true, the local version record is deleted so the launcher
     * jar is downloaded again even if it exists.
     */
    public static volatile boolean forceUpdate = false;

    /**
     * Constant order matters: handleNetExc turns the chosen dialog index into a constant through
     * values(), so option 0 must stay IPV4 and option 1 IPV6.
     */
    public enum IP_STACK_PREFERRED
    {
        IPV4, IPV6, NONE
    }

    /**
     * Set from the command line or the retry dialog; restartSelf and reboot turn it into JVM
     * properties, and addIPParams turns it into a forwarded flag. NONE adds nothing.
     */
    public static IP_STACK_PREFERRED preferedNetStack = IP_STACK_PREFERRED.NONE;

    /**
     * Builds the fixed-size progress window with absolute positioning, since the layout is null.
     * The window is centred on the bounds of its screen: on 1920x1080 it lands at x = (1920 - 350)
     * / 2 = 785, y = (1080 - 90) / 2 = 495.
     */
    public MainLauncher()
    {
        this.version = new VersionHandler();
        Rectangle dim = getGraphicsConfiguration().getBounds();

        int width = 350;
        int height = 90;

        this.progressBar = new JProgressBar();
        this.progressBar.setStringPainted(true);

        setIconImage(Toolkit.getDefaultToolkit().getImage(MainLauncher.class.getResource("/org/norredex/launcher/loader/favicon.png")));
        setResizable(false);
        setTitle("Norredex LauncherLoader");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(null);

        status.setText("Checking for new launcher version");

        contentPane.add(status);

        contentPane.add(this.progressBar);

        setBounds((dim.width - width) / 2, (dim.height - height) / 2, width, height);

        // The bar sits at y = 90 - 55 = 35 and spans 350 - 30 = 320 pixels, leaving a 15 pixel
        // margin on each side; the label above it gets the same width.
        this.progressBar.setBounds(15, height - 55, width - 30, 24);
        this.status.setBounds(15, 8, width - 30, 20);
        setVisible(true);
    }

    /**
     * Only --portable is matched ignoring case; the other flags must match exactly, and unknown
     * arguments are ignored. Any Throwable escaping startup ends in an error dialog instead of a
     * stack trace.
     */
    public static void main(String[] args)
    {
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("--portable")) {
                    PlatformUtils.setPortable(true);
                }
                else if (args[i].equals("--url") && i + 1 < args.length) {
                    // --url consumes the next argument; when --url is the last argument it has no
                    // value and is skipped. Single and double quotes are stripped, so a URL passed
                    // wrapped in quotes is used bare.
                    i++;
                    VersionHandler.launcherURL = args[i].replaceAll("'|\"", "");
                    System.out.println("Using custom launcher url '" + VersionHandler.launcherURL + "'");
                }
                else if (args[i].equals("--preferipv4")) {
                    preferedNetStack = IP_STACK_PREFERRED.IPV4;
                }
                else if (args[i].equals("--preferipv6")) {
                    preferedNetStack = IP_STACK_PREFERRED.IPV6;
                }
            }

            // Saved so restartSelf and reboot can pass the same flags on to the process they
            // start.
            args_temp = args;
            initSettings();
            try {
                // A failure to set the system look and feel is only logged, and the default Swing
                // look is used instead.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception t) {
                t.printStackTrace();
            }

            mainFrame = new MainLauncher();
            mainFrame.setVisible(true);
            mainFrame.onLoad();
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(null, e.toString(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Makes sure the config directory exists, then moves a properties file found in the older mods
     * location to config/launcher.properties. Settings are then read from the new path together
     * with the bundled defaults resource.
     */
    private static void initSettings()
    {
        new File(PlatformUtils.getWorkingDirectory(), "config").mkdirs();
        File oldFile = new File(PlatformUtils.getWorkingDirectory(), "mods" + File.separator + "norredex" + File.separator + "norredex.properties");
        File launcherProperties = new File(PlatformUtils.getWorkingDirectory(), "config" + File.separator + "launcher.properties");

        if ((oldFile.exists())) {
            oldFile.renameTo(launcherProperties);
        }

        settings = new SettingsHandler("/defaults/norredex.properties", launcherProperties);
        settings.load();
    }

    /**
     * Lets the user retry a failed version fetch with a chosen IP stack. The option dialog returns
     * 0 or 1 for the two retry buttons, 2 for Quit and -1 when closed; 2 and -1 exit with status
     * 1. Otherwise an index such as 1 maps to IPV6 through values(), and restartSelf relaunches
     * the loader with the original arguments, then exits this process.
     */
    void handleNetExc(Exception e) {
        setAlwaysOnTop(false);
        JOptionPane.showMessageDialog(this, e.toString(), "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
        Object[] options = { "Try again with IPv4", "Try again with IPv6", "Quit" };
        Object selOpt = options[0];
        int optPick = JOptionPane.showOptionDialog(this, "Failed connecting to launcher.example\nPlease check your internet connection.\nPlease visit www.launcher.example for help\n\nPlease choose", "Can't load versions.txt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, selOpt);
        if ((optPick < 0) || (optPick >= 2)) {
            System.exit(1);
        }
        else
        {
            preferedNetStack = IP_STACK_PREFERRED.values()[optPick];
            String pathSelfJar = null;
            try {
                pathSelfJar = new File(MainLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
                restartSelf(pathSelfJar, new String[0], args_temp);
            } catch (Exception e1) {
                e1.printStackTrace();
                String strErrMsg = "Failed relaunching with ";
                switch (preferedNetStack) {
                    case IPV4:
                        strErrMsg = strErrMsg + "--preferipv4";
                        break;
                    case IPV6:
                        strErrMsg = strErrMsg + "--preferipv6";
                }
                strErrMsg = strErrMsg + e1.toString();
                System.err.println(strErrMsg);
                JOptionPane.showMessageDialog(this, strErrMsg, "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Runs the whole check, download and start sequence off the calling thread so the window can
     * repaint. The thread is a daemon, so it never keeps the JVM alive on its own; the paths that
     * start another process end in System.exit inside reboot or restartSelf.
     */
    private void onLoad()
    {
        Thread updateThread = new Thread(() -> {
            System.out.println("Update thread...");
            System.out.println("Working dir: " + PlatformUtils.getWorkingDirectory().getAbsolutePath());
            System.out.println("Launcher dir: " + PlatformUtils.getLauncherDirectory().getAbsolutePath());
            System.out.println("Java exe: " + MainLauncher.getJavaExe());

            // Creates the lib folder next to the launcher directory, which getJarPath and the
            // child classpath point into.
            new File(PlatformUtils.getLauncherDirectory(), "../lib").mkdirs();

            boolean update = !getJarPath().exists();
            double local = 0.0D;
            File versionFile = new File(PlatformUtils.getWorkingDirectory(), "launcherversion.txt");
            try {
                Thread.sleep(600L);

                // Deleting launcherversion.txt is what forces the download: without a local record
                // the check below sets update to true. The dialog appears only when the jar
                // already exists, that is, when the update was forced.
                if ((MainLauncher.forceUpdate) || (update)) {
                    if (getJarPath().exists()) {
                        JOptionPane.showMessageDialog(MainLauncher.this, "Forcing update!", "Loader", JOptionPane.INFORMATION_MESSAGE);
                    }
                    if (versionFile.exists()) {
                        versionFile.delete();
                    }
                }

                // Fills the version and URL maps from the server, reporting progress to this frame
                // through stateChanged.
                this.version.loadVersions(this);
            }
            catch (UnknownHostException e) {
                System.err.println(e.toString());
                handleNetExc(e);
                return;
            }
            catch (SocketException e) {
                System.err.println(e.toString());
                handleNetExc(e);
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                setAlwaysOnTop(false);
                JOptionPane.showMessageDialog(this, e.toString(), "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (versionFile.exists()) {
                try {
                    // The record holds the string form of a double written by writeVersionFile.
                    // Any difference counts as an update: local 2.1 against remote 2.2 updates,
                    // and so does 2.1 against a list without newlauncher, since getVersion then
                    // returns 0.0. An unreadable record also forces an update.
                    local = Double.parseDouble(VersionHandler.readVersionFile(versionFile));
                    update = local != this.version.getVersion("newlauncher");
                    System.out.println("should update: " + update + ": local = " + local + ", new = " + this.version.getVersion("newlauncher"));
                } catch (Exception e) {
                    setAlwaysOnTop(false);
                    JOptionPane.showMessageDialog(this, e.toString(), "Can't read " + versionFile.getPath(), JOptionPane.ERROR_MESSAGE);
                    update = true;
                }
            }
            else
                update = true;

            // The old jar is deleted before downloading so that a jar present afterwards shows the
            // download produced a file. Only then is the new version recorded and the restart
            // prompt shown.
            if (update) {
                this.status.setText("New launcher version found: " + this.version.getVersion("newlauncher"));
                String url = this.version.getURL("newlauncher");
                try {
                    File launcher = getJarPath();
                    if (launcher.exists()) {
                        launcher.delete();
                    }

                    Download launcherDownload = new Download(this, url, launcher.getPath());
                    launcherDownload.load();

                    if (launcher.exists()) {
                        VersionHandler.writeVersionFile(versionFile, String.valueOf(this.version.getVersion("newlauncher")));
                        // reboot(true) asks first; if the user declines, it returns, and the
                        // thread ends with the window open.
                        MainLauncher.reboot(true);
                    }
                    else {
                        this.status.setForeground(Color.RED);
                        this.status.setText("Update failed!");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.status.setForeground(Color.RED);
                    this.status.setText("Update failed!");
                    setAlwaysOnTop(false);
                    JOptionPane.showMessageDialog(this, e.toString() + " while loading " + url, "Update failed", JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                String javaname = "Java " + System.getProperty("java.version") + " " + System.getProperty("os.arch");
                this.status.setText("Starting launcher (" + javaname + ")");

                try {
                    // Without nag, reboot launches at once.
                    MainLauncher.reboot(false);
                } catch (Throwable e) {
                    JOptionPane.showMessageDialog(null, e.toString(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /**
     * Resolves to launcher.jar in the lib folder beside the launcher directory, e.g. <launcher
     * dir>/../lib/launcher.jar; both child command lines put every jar in that folder on the
     * classpath.
     */
    public static File getJarPath() {
        return new File(PlatformUtils.getLauncherDirectory(), "../lib" + File.separator + "launcher.jar");
    }

    /**
     * Starts this loader class again in a new JVM with the chosen stack properties, the extra JVM
     * and program arguments and the lib folder's jars, then exits without waiting for the child.
     * It throws if the process cannot be started, and in that case this process keeps running.
     */
    public static void restartSelf(String ownPath, String[] extraJREArgs, String[] extraProgramArgs)
            throws Exception
    {
        ArrayList<String> params = new ArrayList<>();
        params.add(getJavaExe());

        switch (preferedNetStack) {
            case IPV4:
                params.add("-Djava.net.preferIPv4Stack=true");
                params.add("-Djava.net.preferIPv6Addresses=false");
                break;
            case IPV6:
                params.add("-Djava.net.preferIPv4Stack=false");
                params.add("-Djava.net.preferIPv6Addresses=true");
        }
        Collections.addAll(params, extraJREArgs);

        // Passing launcher.jredir on lets the child choose the same runtime in getJavaExe.
        if (System.getProperty("launcher.jredir") != null) {
            params.add("-Dlauncher.jredir=" + System.getProperty("launcher.jredir"));
        }

        params.add("-cp");
        // The trailing * is a JVM classpath wildcard meaning every jar in the lib folder.
        params.add(getJarPath().getParentFile().getAbsolutePath() + File.separator + "*");
        params.add(nameMainClassLoader);
        // the options the loader was started with, then the network stack just chosen, which the last one read decides
        Collections.addAll(params, extraProgramArgs);
        addIPParams(params);

        System.out.println(params);

        ProcessBuilder pb = new ProcessBuilder(params);
        pb.directory(PlatformUtils.getLauncherDirectory());
        Process process = pb.start();
        if (process == null) {
            throw new Exception("ProcessBuilder start() process == null");
        }
        System.exit(0);
    }

    /**
     * Picks the java binary by precedence, with later checks overriding earlier ones: bin/java
     * under launcher.jredir if that bin directory exists, then ../bin/java, then ../bin/java.exe,
     * else plain java from PATH. The ../bin paths resolve against the process working directory,
     * not the launcher directory.
     */
    public static String getJavaExe() {
        String commandName = null;
        String javaHome = System.getProperty("launcher.jredir");
        if (javaHome != null) {
            File f = new File(javaHome, "bin");
            if (f.isDirectory()) {
                commandName = f.getAbsolutePath() + File.separator + "java";
            }
        }

        if (Files.exists(Path.of("../bin/java"))) {
            commandName = Path.of("../bin/java").toAbsolutePath().toString();
            System.out.println("Loader using norredex runtime");
        }
        if (Files.exists(Path.of("../bin/java.exe"))) {
            commandName = Path.of("../bin/java.exe").toAbsolutePath().toString();
            System.out.println("Loader using norredex runtime");
        }

        if (commandName == null) {
            commandName = "java";
            System.out.println("Loader using java from path");
        }

        return commandName;
    }

    /**
     * result starts at 0, which is JOptionPane.YES_OPTION, so with nag false the launch goes ahead
     * without asking. Answering No (1) or closing the dialog (-1) returns without starting
     * anything.
     */
    public static void reboot(boolean nag) throws Exception {
        int result = 0;
        if (nag)
        {
            result = JOptionPane.showConfirmDialog(null, "The launcher needs to be restarted to apply changes.\nRestart now?", "Launcher updated", JOptionPane.YES_NO_OPTION);
        }

        if (result == JOptionPane.YES_OPTION) {
            ArrayList<String> params = new ArrayList<>();
            params.add(getJavaExe());

            switch (preferedNetStack)
            {
                case IPV4:
                    params.add("-Djava.net.preferIPv4Stack=true");
                    params.add("-Djava.net.preferIPv6Addresses=false");
                    break;
                case IPV6:
                    params.add("-Djava.net.preferIPv4Stack=false");
                    params.add("-Djava.net.preferIPv6Addresses=true");
            }

            // -Xdock:name sets the application name shown in the macOS dock.
            if (PlatformUtils.getPlatform() == PlatformUtils.OS.macos) {
                params.add("-Xdock:name=Norredex");
            }

            if (System.getProperty("launcher.jredir") != null) {
                params.add("-Dlauncher.jredir=" + System.getProperty("launcher.jredir"));
            }

            params.add("-cp");
            params.add(getJarPath().getParentFile().getAbsolutePath() + File.separator + "*");
            // Unlike restartSelf, this starts the launcher main class, passing it the loader's
            // original arguments plus the stack flag.
            params.add(nameMainClassLauncher);
            Collections.addAll(params, args_temp);

            addIPParams(params);

            System.out.println(String.join(" ", params));

            // Merging stderr into stdout makes the child's error lines part of the text read
            // below, so they show up in response and in any failure dialog.
            ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
            pb.directory(PlatformUtils.getLauncherDirectory());
            Process process = pb.start();
            Thread.sleep(400L);

            // The started launcher prints "OK_OK" once it is up; everything before that is collected as error output
            BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            boolean goodstart = false;
            String response = "";
            // Reading blocks until the child prints OK_OK or closes its output, for example by
            // exiting; lines after OK_OK are not read.
            while ((line = is.readLine()) != null) {
                if (line.equalsIgnoreCase("OK_OK")) {
                    goodstart = true;
                    break;
                }
                response = response + line + "\n";
            }
            is.close();
            System.out.println("Response: " + response);
            BufferedReader iserr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder responseErr = new StringBuilder();
            while ((line = iserr.readLine()) != null) {
                responseErr.append(line).append("\n");
            }
            iserr.close();
            System.out.println("Error output: " + responseErr);

            // A failed start other than a Java version complaint resets the local record to 0, so
            // the next run sees 0.0 against the remote version and downloads the jar again, unless
            // the remote version is itself 0. A message containing "program requires Java" drops
            // the report request and leaves the record alone.
            if (!goodstart) {
                String strReport = "Please report this error.\n";
                if (response.contains("program requires Java")) {
                    strReport = "";
                }
                String errStr = "Failed to start Java Process.\n" + strReport + (response.isEmpty() ? "" : response);
                System.err.println(errStr);
                JOptionPane.showMessageDialog(null, errStr, "Failed to start", JOptionPane.WARNING_MESSAGE);
                if (!strReport.isEmpty()) {
                    File versionFile = new File(PlatformUtils.getWorkingDirectory(), "launcherversion.txt");
                    VersionHandler.writeVersionFile(versionFile, String.valueOf(0));
                }
            }

            // Exits whether or not the child started properly; a started child keeps running on
            // its own.
            System.exit(0);
        }
    }

    /**
     * Appends the program flag matching preferedNetStack; for restartSelf, the started loader's
     * main parses it back. NONE adds nothing.
     */
    private static void addIPParams(ArrayList<String> params) {
        switch (preferedNetStack) {
            case IPV4:
                params.add("--preferipv4");
                break;
            case IPV6:
                params.add("--preferipv6");
        }
    }

    /**
     * Progress callback: rounds to the nearest whole percent, so 37.6 shows as "38% Checking
     * versions".
     */
    public void stateChanged(String fileName, float progress)
    {
        int intProgress = Math.round(progress);
        this.progressBar.setValue(intProgress);
        this.progressBar.setString(intProgress + "% " + fileName);
    }
}
