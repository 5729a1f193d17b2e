package org.norredex.launcher.loader;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class MainLauncher extends JFrame {

    private static final long serialVersionUID = -1538787934752760335L;

    static String[] args_temp;

    public static SettingsHandler settings;
    private static MainLauncher mainFrame;
    private VersionHandler version;
    private final JProgressBar progressBar;
    private JPanel contentPane = new JPanel();
    public JLabel status = new JLabel();
    public static volatile boolean forceUpdate = false;

    public static enum IP_STACK_PREFERRED {
        IPV4, IPV6, NONE;
    }
    public static IP_STACK_PREFERRED preferedNetStack = IP_STACK_PREFERRED.NONE;

    public MainLauncher() {
        version = new VersionHandler();

        Rectangle dim = getGraphicsConfiguration().getBounds();

        int x = 350;
        int y = 90;

        this.progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        setIconImage(Toolkit.getDefaultToolkit().getImage(MainLauncher.class.getResource("/org/norredex/launcher/loader/favicon.png")));
        setResizable(false);
        setTitle("Norredex LauncherLoader");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(null);

        status.setText("Checking for new launcher version");
        contentPane.add(status);
        contentPane.add(progressBar);

        setBounds((dim.width - x) / 2, (dim.height - y) / 2, x, y);

        progressBar.setBounds(15, y - 55, x - 30, 24);
        status.setBounds(15, 8, x - 30, 20);

        setVisible(true);
    }

    public static void main(String[] args) {
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("--portable")) {
                    PlatformUtils.setPortable(true);
                } else if (args[i].equals("--url") & i + 1 < args.length) {
                    VersionHandler.launcherURL = args[++i].replaceAll("'|\"", "");
                    System.out.println("Using custom launcher url '" + VersionHandler.launcherURL + "'");
                } else if (args[i].equals("--preferipv4")) {
                    preferedNetStack = IP_STACK_PREFERRED.IPV4;
                } else if (args[i].equals("--preferipv6")) {
                    preferedNetStack = IP_STACK_PREFERRED.IPV6;
                }
            }
            args_temp = args;
            initSettings();
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainFrame = new MainLauncher();
            mainFrame.setVisible(true);
            mainFrame.onLoad();
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(null, e.toString(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void initSettings() {
        new File(PlatformUtils.getWorkingDirectory(), "config").mkdirs();
        File oldFile = new File(PlatformUtils.getWorkingDirectory(), "mods" + File.separator + "norredex" + File.separator + "norredex.properties");
        File launcherProperties = new File(PlatformUtils.getWorkingDirectory(), "config" + File.separator + "launcher.properties");
        if (oldFile.exists()) {
            oldFile.renameTo(launcherProperties);
        }
        settings = new SettingsHandler("/defaults/norredex.properties", launcherProperties);
        settings.load();
    }

    static String command = "java";
    final static String nameMainClassLoader = "org.norredex.launcher.loader.MainLauncher";
    final static String nameMainClassLauncher = "org.norredex.launcher.Main";
    final static String nameJarLoader = "craftlandloader.jar";

    void handleNetExc(Exception e) {
        setAlwaysOnTop(false);
        JOptionPane.showMessageDialog(this, e.toString(), "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
        Object[] options = new Object[] { "Try again with IPv4", "Try again with IPv6", "Quit" };
        Object selOpt = options[0];
        int optPick = JOptionPane.showOptionDialog(
                this,
                "Failed connecting to launcherhost.example\n"
                + "Please check your internet connection.\n"
                + "Please visit www.launcherhost.example for help\n"
                + "\nPlease choose",
                "Can't load versions.txt",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,               //do not use a custom Icon
                options,            //the titles of buttons
                selOpt);            //default button title

        if (optPick >= 0 && optPick < 2) {
            preferedNetStack = IP_STACK_PREFERRED.values()[optPick];
            String pathSelfJar = null;
            try {
                pathSelfJar = new File(MainLauncher.class.getProtectionDomain().getCodeSource().getLocation()
                        .toURI()).getPath();
                restartSelf(pathSelfJar, new String[0], new String[0]);
            } catch (Exception e1) {
                e1.printStackTrace();
                String strErrMsg = "Failed relaunching with ";
                switch (preferedNetStack) {
                case IPV4:
                    strErrMsg += "--preferipv4";
                    break;
                case IPV6:
                    strErrMsg += "--preferipv6";
                    break;
                default:
                    break;
                }
                strErrMsg += e.toString();
                System.err.println(strErrMsg);
                JOptionPane.showMessageDialog(this, strErrMsg,
                        "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            System.exit(1);
        }
    }

    private void onLoad() {
        Thread updateThread = new Thread(new Runnable() {

            public void run() {
                boolean update = !getJarPath().exists();
                double local = 0;
                File versionFile = new File(PlatformUtils.getWorkingDirectory(), "launcherversion.txt");
                try {
                    Thread.sleep(600L);
                    if (forceUpdate || update) {
                        if (getJarPath().exists()) {
                            JOptionPane.showMessageDialog(MainLauncher.this, "Forcing update!", "Loader", JOptionPane.INFORMATION_MESSAGE);
                        }
                        if (versionFile.exists()) {
                            versionFile.delete();
                        }
                    }
                    version.loadVersions(MainLauncher.this);
                } catch (UnknownHostException e) {
                    System.err.println(e.toString());
                    handleNetExc(e);
                    return;
                } catch (SocketException e) {
                    System.err.println(e.toString());
                    handleNetExc(e);
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    setAlwaysOnTop(false);
                    JOptionPane.showMessageDialog(MainLauncher.this,
                            e.toString(), "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (versionFile.exists()) {
                    try {
                        local = Double.parseDouble(VersionHandler
                                .readVersionFile(versionFile));
                        if (local == version.getVersion("newlauncher")) {
                            update = false;
                        } else {
                            update = true;
                        }
                    } catch (Exception e) {
                        setAlwaysOnTop(false);
                        JOptionPane.showMessageDialog(
                                MainLauncher.this, e.toString(),
                                "Can't read " + versionFile.getPath(),
                                JOptionPane.ERROR_MESSAGE);
                        update = true;
                    }
                } else {
                    update = true;
                }
                if (update) {
                    status.setText("New launcher version found: " + version.getVersion("newlauncher"));
                    String url = version.getURL("newlauncher");
                    try {
                        File launcher = getJarPath();
                        if (launcher.exists()) {
                            launcher.delete();
                        }
                        Download launcherDownload = new Download(MainLauncher.this, url, launcher.getPath());
                        launcherDownload.load();
                        if (launcher.exists()) {
                            VersionHandler.writeVersionFile(versionFile, String.valueOf(version.getVersion("newlauncher")));
                            reboot(true);
                        } else {
                            status.setForeground(Color.RED);
                            status.setText("Update failed!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        status.setForeground(Color.RED);
                        status.setText("Update failed!");
                        setAlwaysOnTop(false);
                        JOptionPane.showMessageDialog(MainLauncher.this, e.toString() + " while loading "
                                + url, "Update failed", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    String javaname = "Java " + System.getProperty("java.version") + " " + System.getProperty("os.arch");
                    status.setText("Starting launcher (" + javaname + ")");
                    try {
                        reboot(false);
                    } catch (Throwable e) { //re-catch everything
                        JOptionPane.showMessageDialog(null, e.toString(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        updateThread.setDaemon(true);
        updateThread.start();
    }

    public static File getJarPath() {
        return new File(PlatformUtils.getWorkingDirectory(), "launcher.jar");
    }

    public static void restartSelf(String ownPath, String[] extraJREArgs, String[] extraProgramArgs) throws Exception {
        ArrayList<String> params = new ArrayList<String>();

        String commandName = null;
        String javaHome = System.getProperty("launcher.jredir");
        if (javaHome != null) {
            File f = new File(javaHome, "bin");
            if (f.isDirectory()) {
                commandName = f.getAbsolutePath() + File.separator + "java";
            }
        }
        if (commandName == null) {
            commandName = "java"; // fall back to `java on the path`
        }
        params.add(commandName);
        switch (preferedNetStack) {
        case IPV4:
            params.add("-Djava.net.preferIPv4Stack=true");
            params.add("-Djava.net.preferIPv6Addresses=false");
            break;
        case IPV6:
            params.add("-Djava.net.preferIPv4Stack=false");
            params.add("-Djava.net.preferIPv6Addresses=true");
            break;
        default:
            break;
        }

        for (String extraArgParam : extraJREArgs) {
            params.add(extraArgParam);
        }
        if (System.getProperty("launcher.jredir") != null) {
            params.add("-Dlauncher.jredir=" + System.getProperty("launcher.jredir"));
        }
        params.add("-classpath");
        params.add(ownPath);
        params.add(nameMainClassLoader);
        switch (preferedNetStack) {
        case IPV4:
            params.add("--preferipv4");
            break;
        case IPV6:
            params.add("--preferipv6");
            break;
        default:
            break;
        }
        for (String extraArgParam : extraProgramArgs) {
            params.add(extraArgParam);
        }

        ProcessBuilder pb = new ProcessBuilder(params);
        pb.directory(PlatformUtils.getWorkingDirectory());
        Process process = pb.start();
        if (process == null) {
            throw new Exception("ProcessBuilder start() process == null");
        }
        System.exit(0);
    }

    public static void reboot(boolean nag) throws Exception {
        int result = ( nag ?
                JOptionPane.showConfirmDialog(
                        null,
                        "The launcher needs to be restarted to apply changes.\nRestart now?",
                        "Launcher updated",
                        JOptionPane.YES_NO_OPTION)
                : JOptionPane.YES_OPTION );// no nagging on startup
        if (result == JOptionPane.YES_OPTION) {
            ArrayList<String> params = new ArrayList<String>();

            String commandName = null;
            String javaHome = System.getProperty("launcher.jredir");
            if (javaHome != null) {
                File f = new File(javaHome, "bin");
                if (f.isDirectory()) {
                    commandName = f.getAbsolutePath() + File.separator + "java";
                }
            }
            if (commandName == null) {
                commandName = "java"; // fall back to `java on the path`
            }
            params.add(commandName);
            switch (preferedNetStack) {
            case IPV4:
                params.add("-Djava.net.preferIPv4Stack=true");
                params.add("-Djava.net.preferIPv6Addresses=false");
                break;
            case IPV6:
                params.add("-Djava.net.preferIPv4Stack=false");
                params.add("-Djava.net.preferIPv6Addresses=true");
                break;
            default:
                break;
            }
            if (PlatformUtils.getPlatform() == PlatformUtils.OS.macos) {
                params.add("-Xdock:name=Norredex");
            }
            if (System.getProperty("launcher.jredir") != null) {
                params.add("-Dlauncher.jredir=" + System.getProperty("launcher.jredir"));
            }
            params.add("-classpath");
            params.add(getJarPath().getPath());
            params.add(nameMainClassLauncher);
            for (String arg : args_temp) {
                params.add(arg);
            }
            switch (preferedNetStack) {
            case IPV4:
                params.add("--preferipv4");
                break;
            case IPV6:
                params.add("--preferipv6");
                break;
            default:
                break;
            }

            ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
            pb.directory(PlatformUtils.getWorkingDirectory());
            Process process = pb.start();
            Thread.sleep(400L);
            if (process == null) {
                throw new Exception("!");
            }
            // collect the launcher's output until it signals a good start with OK_OK
            BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            boolean goodstart = false;
            String response = "";
            while ((line = is.readLine()) != null) {
                if (line.equalsIgnoreCase("OK_OK")) {
                    goodstart = true;
                    break;
                }
                response += line + "\n";
            }
            is.close();

            System.out.println(response);
            if (!goodstart) {
                String strReport = "Please report this error.\n";
                if (response.indexOf("program requires Java") != -1) strReport = "";  // dont report on java err
                String errStr = "Failed to start Java Process.\n" + strReport +
                        (response.isEmpty() ? "" : response);
                System.err.println(errStr);
                JOptionPane.showMessageDialog(null, errStr, "Failed to start", JOptionPane.WARNING_MESSAGE);
                if (!strReport.isEmpty()) {
                    // reset version, cause if the java process crashes on this version
                    // we want to redownload the jar
                    File versionFile = new File(PlatformUtils.getWorkingDirectory(), "launcherversion.txt");
                    VersionHandler.writeVersionFile(versionFile, String.valueOf(0));
                }
            }
            System.exit(0);
        }
    }

    public void stateChanged(String fileName, float progress) {
        int intProgress = Math.round(progress);
        progressBar.setValue(intProgress);
        progressBar.setString(intProgress + "% " + fileName);
    }

}
