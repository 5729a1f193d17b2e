/*
 * Runs the game in a separate JVM and watches it from its own thread. Callers set the session,
 * memory, JVM arguments, dialog and login controller, then call startProcess. startProcess builds
 * the command line in params (Java binary, JVM options including a checksum of the game jar's
 * classes, classpath, main class, then game arguments), starts the process and then this thread.
 * run collects every output line until the process exits, and the first "START" line marks the
 * game as alive. processEnded then reports the result: a failure to reach START, or a crash.
 */
package org.norredex.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.norredex.launcher.guifx.LoginController;
import org.norredex.launcher.guifx.TextDialog;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.launcher.updater.UpdateFileLibraries;
import org.norredex.util.JVMHelper;

public class GameProcess extends Thread {

    /**
     * When this names an existing directory, the classpath uses its bin, resources and libs
     * folders in place of the game jar.
     */
    public static String launcherClassPath;
    public static boolean preferIPV4;
    /**
     * Passed to the game as the values of -w and -h.
     */
    public static int sizeX = 854;
    public static int sizeY = 480;

    public static boolean autoConnect = false;
    public static boolean acceptedPrivacy = false;

    private LoginController loginForm;

    /**
     * When true, getArgs adds -clearcache.
     */
    boolean wasUpdating = false;
    /**
     * When true, the login window is hidden once the game is alive, and the launcher exits with
     * the game's return code.
     */
    boolean exitAfter = false;
    String username = "";
    String accessToken = "-";
    String userId = "-";
    String jvmArgs = null;
    String checksum = "null";
    /**
     * Zero or less means no -Xmx option is added.
     */
    private int memory = 0;

    /**
     * params holds the whole command line and is only appended to, so buildProcess is meant to run
     * once per instance.
     */
    ArrayList<String> params = new ArrayList<String>();
    ArrayList<String> args = new ArrayList<String>();
    ArrayList<String> classpath = new ArrayList<String>();
    private Process process;

    /**
     * Keeps every output line for the whole run; getLogAsString and the memory-error scan read it.
     */
    ArrayList<String> stdout = new ArrayList<String>();

    TextDialog dialog = null;

    /**
     * Set by onGameAlive on this thread and read by processEnded on the same thread.
     */
    private boolean calledMain;

    static final int BUFFERSIZE = 16384;

    /**
     * The thread is named "ProcessWaiter".
     */
    public GameProcess(){
        super("ProcessWaiter");
    }
    public void setLoginForm(LoginController login) {
        loginForm = login;
    }

    public void setDialog(TextDialog dialog) {
        this.dialog = dialog;
    }

    public void setUsername(String username, String accessToken, String userId) {
        this.username = username;
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public void setWasUpdating(boolean update) {
        this.wasUpdating = update;
    }

    public void setExitAfterLaunch(boolean exitAfter) {
        this.exitAfter = exitAfter;
    }

    public void setJVMArgs(String jvmArgs) {
        this.jvmArgs = jvmArgs;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public void buildProcess() {
        File mcBinFolder = new File(WorkingDirectory.getWorkingDirectory(), "bin");

        File mcJar = GameUpdater.getGameJar();
        checksum = "null";
        try {
            // MD5 over the CRCs of all class entries in the game jar
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (ZipFile zip = new ZipFile(mcJar)) {
                Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();
                while(zipEntries.hasMoreElements()){
                    ZipArchiveEntry entry = zipEntries.nextElement();
                    if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                    // Each CRC goes in as an 8-byte big-endian long, so the digest depends on the
                    // order and CRCs of the .class entries but not on their names.
                    ByteBuffer buffer = ByteBuffer.allocate(8);
                    buffer.putLong(entry.getCrc());
                    md.update(buffer.array(), 0, 8);
                }
            }

            // Signum 1 keeps the value non-negative, and toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a gives 31 hex digits, not 32.
            BigInteger bi = new BigInteger(1, md.digest());
            checksum = bi.toString(16).toLowerCase();
        }catch(Exception e) {
            // The message of any failure replaces the checksum and is still passed to the game; a
            // null message shows up as "null" in the property.
            checksum = e.getMessage();
        }


        // params is still empty here, so whatever getJavaBin adds comes first, where
        // ProcessBuilder expects the program to run.
        if(JVMHelper.getJavaBin(params)) {
            System.out.println("Using JNI launcher");
        }

        if(memory > 0)
            params.add("-Xmx" + memory + "m");
        if(jvmArgs != null)
            params.addAll(Arrays.asList(jvmArgs.trim().split("\\s+")));
        // The JVM writes its fatal error log here, relative to the working directory; processEnded
        // attaches it to crash uploads.
        params.add("-XX:ErrorFile=jvmcrash.log");

        String nativesPath = new File(mcBinFolder, "natives").getAbsolutePath();

        params.add("-Dorg.lwjgl.librarypath=" + nativesPath);
        params.add("-Djava.library.path=" + nativesPath);

        params.add("-Dnet.java.games.input.librarypath=" + nativesPath);

        params.add("-Dorg.norredex.jarchecksum=" + checksum);
        params.add("-Dorg.norredex.mod.debug=" + (LauncherSettings.getInstance().getBoolean("debugmode", false) ? "true" : "false"));
        // True only for a 32-bit JVM on Windows.
        params.add("-Dorg.norredex.mod.32bitWindows=" + ((Launcher.is32BitJVM && Launcher.isWindows) ? "true" : "false"));
        if(WorkingDirectory.getPlatform() == WorkingDirectory.OS.macos) {
            params.add("-Dapple.laf.useScreenMenuBar=false");
            params.add("-Dcom.apple.mrj.application.apple.menu.about.name=Norredex");
            params.add("-Xdock:name=Norredex");
        }
        String portable = System.getProperty("norredexPortable");
        if(portable != null) {
            // The norredexPortable launcher property is forwarded under a different property name.
            params.add("-DcraftlandPortable=" + portable);
        }
        params.add("-Dorg.norredex.mod.serverName=" + VersionHandler.serverName);
        params.add("-Dorg.norredex.mod.serverAddress=" + VersionHandler.serverAddr);
        params.add("-Dorg.norredex.mod.skinURL=" + VersionHandler.skinURL);

        if(preferIPV4) {
            params.add("-Djava.net.preferIPv4Stack=true");
            params.add("-Djava.net.preferIPv6Addresses=false");
        }

        params.add("-classpath");

        // The separator is ":" or ";" by platform; two files give "/w/bin/a.jar:/w/bin/b.jar", and
        // each absolute path is also kept in classpath.
        String separator = System.getProperty("path.separator");
        ArrayList<File> classPathFiles = getClasspathEntries();
        StringBuilder classPath = new StringBuilder();
        for(int i = 0; i < classPathFiles.size(); i++) {
            File f = classPathFiles.get(i);
            if(i > 0)
                classPath.append(separator);
            String filePath = f.getAbsolutePath();
            classPath.append(filePath);
            classpath.add(filePath);
        }
        params.add(classPath.toString());

        // Everything added after the main class reaches the game's main method rather than the
        // JVM.
        params.add("net.minecraft.client.Minecraft");

        args.addAll(getArgs(username, accessToken, userId, wasUpdating));

        params.addAll(args);
    }

    public void startProcess() throws Exception {
        if(dialog != null) dialog.appendLine("Game is starting");
        this.buildProcess();

        // Merging stderr into stdout lets run read all output, including JVM startup errors, from
        // one stream.
        final ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
        pb.directory(WorkingDirectory.getWorkingDirectory());

        process = pb.start();

        // The watcher thread starts only after the process exists, because run reads process
        // immediately.
        if(process != null) start();
    }

    /**
     * Order is fixed: -session with name, token and id, then optional flags, then the size. useFBO
     * and useGUIAnimations default to true, so their flags appear only when they are turned off.
     * With default sizes the tail is "-w 854 -h 480".
     */
    private static ArrayList<String> getArgs(String username, String accessToken, String userId, boolean wasUpdating) {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-session");
        args.add(username);
        args.add(accessToken);
        args.add(userId);

        if(LauncherSettings.getInstance().getBoolean("fullscreen", false)) args.add("-fullscreen");
        if(LauncherSettings.getInstance().getBoolean("restorewindow", false)) args.add("-restorewindow");
        if(!LauncherSettings.getInstance().getBoolean("useFBO", true)) args.add("-disablefbo");
        if(!LauncherSettings.getInstance().getBoolean("useGUIAnimations", true)) args.add("-disableguianimations");
        if(LauncherSettings.getInstance().getBoolean("controllerInput", false)) args.add("-controllerInput");
        if(LauncherSettings.getInstance().getBoolean("acceptedPrivacy", false)) args.add("-acceptedPrivacy");
        if(wasUpdating) args.add("-clearcache");
        if(autoConnect) args.add("-autoconnect");

        args.add("-w");
        args.add(String.valueOf(sizeX));
        args.add("-h");
        args.add(String.valueOf(sizeY));

        return args;
    }

    /**
     * Classpath order decides which copy of a class the JVM loads first. In a development layout
     * the libraries are listed from libs and again from bin. The xuggler jar comes from
     * updateFolder, not bin, and NativeBass is included unless basslibrary is set to false.
     */
    public static ArrayList<File> getClasspathEntries() {
        ArrayList<File> files = new ArrayList<File>();
        File mcBinFolder = new File(WorkingDirectory.getWorkingDirectory(), "bin");


        if (launcherClassPath == null || !new File(launcherClassPath).isDirectory()) {
            files.add(GameUpdater.getGameJar());
        } else {
            files.add(new File(launcherClassPath, "bin"));
            files.add(new File(launcherClassPath, "resources"));

            for (String str : UpdateFileLibraries.libraries) {
                files.add(new File(launcherClassPath, "libs"+File.separator+str));
            }

        }

        for (String str : UpdateFileLibraries.libraries) {
            files.add(new File(mcBinFolder, str));
        }

        files.add(new File(mcBinFolder, "jinput.jar"));
        files.add(new File(mcBinFolder, "lwjgl.jar"));
        files.add(new File(mcBinFolder, "lwjgl_util.jar"));

        if(LauncherSettings.getInstance().getBoolean("videorecorder", false)) {
            File mcUpdateFolder = new File(WorkingDirectory.getWorkingDirectory(), "updateFolder");
            files.add(new File(mcUpdateFolder, "xuggler.jar"));
        }
        if(LauncherSettings.getInstance().getBoolean("basslibrary", true)) {
            files.add(new File(mcBinFolder, "NativeBass.jar"));
        }

        return files;
    }

    @Override
    public void run(){
        InputStreamReader reader = new InputStreamReader(process.getInputStream());
        BufferedReader buf = new BufferedReader(reader);
        String line = null;
        boolean isAlive = false;
        // readLine blocks until a line or end of stream; the outer loop re-checks whether the
        // process has exited after the stream ends.
        while(isRunning()) {
            try {
                while ((line = buf.readLine()) != null){
                    // Only the first "START" line counts, so onGameAlive runs at most once.
                    if(!isAlive && line.equals("START")) {
                        isAlive = true;
                        onGameAlive();
                    }
                    stdout.add(line);
                    if(dialog != null) dialog.appendLine(line);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        IOUtils.closeQuietly(reader);
        processEnded();
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running.
     */
    public boolean isRunning() {
        try {
            process.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Truncates to mLen characters, e.g. a 1500-character line keeps its first 1024.
     */
    static String limit(String s, int mLen) {
        return s.length() > mLen ? s.substring(0, mLen) : s;
    }

    public String getLogAsString(){
        StringBuilder s = new StringBuilder();
        int len = stdout.size();
        List<String> l;
        if(len > 1000) {
            l = stdout.subList(0, 500);
            for(String s2 : l)
                s.append(limit(s2, 1024)).append("\n");
            s.append("--- LOG FILE STRIPPED (skipping ").append(len-1000).append(" lines)\n");
            l = stdout.subList(len-500, len);
            for(String s2 : l)
                s.append(limit(s2, 1024)).append("\n");
        } else {
            for(String s2 : stdout)
                s.append(limit(s2, 1024)).append("\n");
        }
        return s.toString();
    }
    /**
     * Shared by all instances and counts launch failures with a positive exit code, so the first
     * does a soft reset and later ones a full reset as well.
     */
    static int fails = 0;
    public void processEnded(){
        // Stays -1 if the exit value cannot be read.
        int code = -1;
        try{
            code = process.exitValue();
        }catch(Exception e) {
            e.printStackTrace();
        }
        final int exitCode = code;

        boolean showsError = false;
        // An array lets the Runnable below read a flag that the loop assigns after creation of the
        // reference.
        boolean maxMemoryError[] = {false};

        String log = getLogAsString();
        // No START line means the game never got running. The log is uploaded, echoed to the
        // console, and scanned for the JVM's message that the heap could not be reserved.
        if (!calledMain){
            showsError = true;
            Launcher.uploadText(Launcher.getInstance().getLastSelectedUsername(),
                    "Launcher failed to start game\n\n" + log, Launcher.debugPostURL);
            for (int i = 0; i < stdout.size(); i++) {
                String line = stdout.get(i);
                System.out.println(line);
                if(line.startsWith("Could not reserve enough space")){
                    maxMemoryError[0] = true;
                }
            }
            // The error dialog is shown only if the login window is visible, but showsError is
            // already true, which blocks the exit below either way.
            if (loginForm.loginPane.getScene().getWindow().isShowing()){
                try {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if(maxMemoryError[0]){
                                LoginController.showErrorDialog("Failed starting Minecraft", new Exception("Could not start java with " + memory + " MB memory"));
                            }else{
                                if (exitCode > 0){
                                    GameUpdater.resetStateSoft();
                                    if (fails > 0)
                                        GameUpdater.resetState();
                                    fails++;
                                }
                                LoginController.showErrorDialog("Failed starting Minecraft", new Exception(log + "\n\n Forcing update. Please try again"));
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The game reached START, so any nonzero code is treated as a crash and uploaded to
            // the second debug URL with jvmcrash.log appended when readAndRename returns it.
            if(dialog != null) dialog.appendLine("Game exited. Return code " + code);

            if(code != 0) {
                System.err.println("Game seems to have crashed. Uploading logfile");

                try{
                    String data = "Full crash log\n\n" + log;
                    String jvmcrashlog = Launcher.getInstance().readAndRename(new File(WorkingDirectory.getWorkingDirectory(), "jvmcrash.log"));
                    if(jvmcrashlog != null)  {
                        data += "\n\n------- JVM CRASH LOG --------\n" + jvmcrashlog;
                    }
                    Launcher.uploadText(Launcher.getInstance().getLastSelectedUsername(), data, Launcher.debugPostURL2);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }


        loginForm.setLoginThread(null);

        // Exits with the game's own return code, but never after a launch failure, so its error
        // dialog stays open.
        if (exitAfter && !showsError){
            System.exit(code);
        }
    }

    /**
     * Called on the reader thread, so the window changes are posted to the JavaFX thread. With
     * exitAfter set, implicit exit is turned off so hiding the last window does not stop JavaFX;
     * processEnded later ends the launcher with System.exit. Otherwise the window stays open and
     * only the status label is hidden.
     */
    public void onGameAlive() {
        calledMain = true;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Stage window = (Stage) loginForm.loginPane.getScene().getWindow();
                Platform.setImplicitExit(!GameProcess.this.exitAfter); // keep running until the game exits
                if (GameProcess.this.exitAfter && window.isShowing())
                    window.hide();
                else
                    loginForm.labelStatus.setVisible(false);
            }
        });
    }
}
