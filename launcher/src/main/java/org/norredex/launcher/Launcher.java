/*
 * Starts the launcher as a JavaFX application: a transparent splash stage is shown while a
 * background task detects the platform and JVM, loads settings, raises the memory setting,
 * installs a default SSL context and loads updater data, versions and accounts. When that task
 * finishes, the login scene replaces the splash, or an error dialog is shown. The public static
 * platform flags are written by initSettings and read by other code, so they hold their defaults
 * until it has run. uploadText and readAndRename are helpers for sending text and log files to a
 * server as multipart posts.
 */
package org.norredex.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.norredex.launcher.accounts.Account;
import org.norredex.launcher.accounts.AccountLogins;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.accounts.UserLogin;
import org.norredex.launcher.guifx.LoginController;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.JVMHelper;

public class Launcher extends Application {

    /**
     * Application.launch builds its own Launcher to call start on, so instance fields set during
     * start are not visible through this singleton.
     */
    static final Launcher instance = new Launcher();

    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Both timeouts are in milliseconds: 30 s to read and 20 s to connect.
     */
    public static final int HTTP_TIMEOUT = 30000;
    public static final int HTTP_CONNECT_TIMEOUT = 20000;

    /**
     * These defaults describe a 32-bit JVM on Windows until initSettings replaces them.
     */
    public static boolean is64bit = false;
    public static boolean is32BitJVM = true;
    public static boolean isWindows = true;
    public static boolean shouldUpgradeJava = false;
    public static boolean isOldAppleJAVA = false;
    static final String Boundary = "--7d021a37605f0";

    public static final String debugPostURL = "https://launcher.example/debug/post.php?type=1";
    public static final String debugPostURL2 = "https://launcher.example/debug/post.php?type=2";

    /**
     * Problems with single accounts are logged and loading goes on, while any other failure shows
     * an error dialog and leaves the data unsaved.
     */
    public void loadAccounts() {
        Accounts accs = Accounts.getInstance();
        AccountLogins logins = AccountLogins.getInstance();
        try {
            try {
                accs.load();
            }catch (Exception e){
                e.printStackTrace();
            }
            // The returned flag starts the save decision, so data taken from the last-login file
            // is persisted even if no login is pruned below.
            boolean save = logins.readAndDeleteLastloginFile(accs);

            logins.load();
            Iterator<UserLogin> it = logins.getLogins().iterator();
            // Logins whose ID has no account are dropped through the iterator, because removing
            // from the list while iterating it would throw ConcurrentModificationException.
            while (it.hasNext()){
                UserLogin login = it.next();
                if (accs.getAccountID(login.getID()) == null){
                    System.out.println("removed " + login.getLogin());
                    it.remove();
                    save = true;
                }
            }
            if (save){
                logins.write();
                accs.write();
            }
        }catch (Exception e){
            e.printStackTrace();
            LoginController.showErrorDialog("Failed loading accounts\n" +e.getClass()+ ": " + e.getMessage(), e);
        }
    }

    public void show() {

        // launch blocks until the JavaFX application exits and can only be called once per JVM;
        // System.exit then ends the process even if non-daemon threads remain.
        Application.launch(new String[0]);
        System.exit(0);
    }

    public void initSettings(){
        try {
            // os.arch reports the JVM's architecture, not the OS, so only a JVM reporting exactly
            // "x86" counts as 32-bit.
            is32BitJVM = "x86".equals(System.getProperty("os.arch"));
            isWindows = System.getProperty("os.name").contains("Windows");
            if (isWindows) {
                // On Windows the OS width comes from this environment variable, which a 64-bit OS
                // also sets for a 32-bit JVM, so os.arch would not give it.
                is64bit = System.getenv("ProgramFiles(x86)") != null;
            } else {
                is64bit = System.getProperty("os.arch").contains("64");
            }

            // True only for a 32-bit JVM running on 64-bit Windows.
            shouldUpgradeJava = is32BitJVM && isWindows && is64bit;
            if (WorkingDirectory.getPlatform() == WorkingDirectory.OS.macos) {
                ArrayList<String> params = new ArrayList<String>();
                JVMHelper.getJavaBin(params);
                String response = JVMHelper.getJavaVersionResponse(params);
                if (response != null && response.startsWith("java version \"1.6.")) {
                    isOldAppleJAVA = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        LauncherSettings.getInstance().load();

        int current = getMemorySetting();
        // A stored 0 means unset, because getMemorySetting defaults to 0; 64-bit Windows also gets
        // another chance when the setting is 1.
        if (current == 0 || is64bit && isWindows && current == 1) {
            int newM = current;
            if (is32BitJVM){
                newM = 2;
            }else {
                try {
                    Class.forName("com.sun.management.OperatingSystemMXBean");
                    Class.forName("java.lang.management.ManagementFactory");
                    OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
                    // Total physical memory in MiB; for example 16 GiB is 16384, which is above
                    // 6000 and gives setting 3, while 4 GiB gives 4096 and setting 2.
                    long physicalMemorySize = os.getTotalMemorySize() / 1048576; // mb
                    int setting = 2;
                    if (physicalMemorySize > 6000){
                        setting = 3;
                    }
                    newM = setting;
                }catch (Throwable exception){
                    exception.printStackTrace();
                }
            }
            // The setting is only raised, never lowered, and setInteger saves the file at once.
            if (newM > current){
                LauncherSettings.getInstance().setInteger("memory", newM);
            }
        }

        try {
            // Add the bundled Let's Encrypt root to the default trust store
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            File file = new File(System.getProperty("java.home"), "lib/security/cacerts");
            // This loads the JVM's stock cacerts keystore, so the bundled certificate below is
            // added to the existing roots rather than replacing them.
            try (InputStream is = new FileInputStream(file)) {
                keyStore.load(is, "changeit".toCharArray());
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            try {
                // The relative resource name resolves against this class's package directory.
                InputStream caInput = Launcher.class.getResourceAsStream("ca_letsencyrpt.cer");
                final Certificate crt = cf.generateCertificate(caInput);
                System.out.println("Added Cert for " + ((X509Certificate) crt).getSubjectDN());
                keyStore.setCertificateEntry("DSTRootCAX3", crt);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            // Later code that uses the default SSLContext trusts the extra root; any other failure
            // in this block is rethrown and ends the load task through failed().
            SSLContext.setDefault(sslContext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void uploadText(String user, String data, String sturl) {
        // The body is streamed in 1024-byte chunks, so no Content-Length is needed. It holds a
        // "message" part with data, then a "name" part with user, then the closing boundary that
        // ends in "--".
        Runnable upload = new Runnable(){
            @Override
            public void run() {
                OutputStream os = null;
                InputStream is = null;
                try{
                    URL url = new URL(sturl);
                    HttpsURLConnection theUrlConnection = (HttpsURLConnection)url.openConnection();
                    theUrlConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
                    theUrlConnection.setReadTimeout(HTTP_TIMEOUT);
                    theUrlConnection.setDoOutput(true);
                    theUrlConnection.setDoInput(true);
                    theUrlConnection.setUseCaches(false);
                    theUrlConnection.setChunkedStreamingMode(1024);
                    theUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
                    os = theUrlConnection.getOutputStream();
                    DataOutputStream httpOut = new DataOutputStream(os);
                    String str = "--" + Boundary +  "\r\n" + "Content-Disposition: form-data;name=\"message\"" + "\r\n" + "\r\n" + data + "\r\n";
                    httpOut.write(str.getBytes());
                    httpOut.flush();

                    str = "--" + Boundary + "\r\n" + "Content-Disposition: form-data;name=\"name\"" + "\r\n" + "\r\n" + user + "\r\n";
                    httpOut.write(str.getBytes());
                    httpOut.flush();

                    str = "--" + Boundary + "--\r\n";
                    httpOut.write(str.getBytes());
                    // Closing the stream finishes the request body, and only after that is the
                    // response read.
                    httpOut.close();

                    is = theUrlConnection.getInputStream();
                    StringBuilder response = new StringBuilder();
                    byte[] respBuffer = new byte[4096];
                    int read;
                    while ((read = is.read(respBuffer)) >= 0) {
                        // Each chunk is trimmed on its own, so whitespace at chunk borders is lost
                        // from the printed response.
                        response.append(new String(respBuffer, 0, read).trim());
                    }
                    is.close();
                    System.out.println(response.toString());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }finally {
                    // closeQuietly accepts null and streams that are already closed, so this
                    // cleanup is harmless after an early failure or after the closes above.
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(is);
                }
            }
        };

        Thread uploadThread = new Thread(upload);
        // A daemon thread at minimum priority sends the upload in the background, so a slow upload
        // can't keep the JVM alive or hold up the caller.
        uploadThread.setDaemon(true);
        uploadThread.setPriority(Thread.MIN_PRIORITY);
        uploadThread.start();
    }

    private static int getMemorySetting() {
        return LauncherSettings.getInstance().getInt("memory", 0);
    }

    public static int getHTTPTimeout() {
        return HTTP_TIMEOUT;
    }

    public String getLastSelectedUsername() {
        // The first account in the model is treated as the last one selected; with no account or
        // no username, "Unknown" is returned.
        Account auth = Accounts.getInstance().getModelItem(0);
        String username = null;
        if (auth != null) {
            username = auth.getUsername();
        }
        if (username == null) {
            username = "Unknown";
        }
        return username;
    }

    /**
     * Reads the log into one string and returns it. It returns null when the file is missing or
     * unreadable.
     */
    public String readAndRename(File logfile) {
        StringBuilder s = new StringBuilder();
        if (logfile.exists() && logfile.canRead()) {
            long l = logfile.length();
            // The header gives length in bytes and age in whole seconds; for example, a file
            // modified 90,500 ms ago shows age 90.
            s.append(logfile.getName()).append(" - length: ").append(l).append(" - age: ").append((System.currentTimeMillis() - logfile.lastModified()) / 1000L).append("\n");

            try {
                try (FileReader reader = new FileReader(logfile)) {

                    BufferedReader breader = new BufferedReader(reader);
                    int nLines = 0;
                    String line;
                    while ((line = breader.readLine()) != null) {
                        s.append(line).append("\n");
                        // The 1000th line is still appended before stopping, and the buffer may
                        // pass 2,097,152 chars by up to one line before the marker is added.
                        if (++nLines >= 1000 || s.length() > 2097152) {
                            s.append("\n\n\n--------  File too big -------");
                            break;
                        }
                    }
                    // The reader is closed before renaming, because on some platforms an open file
                    // can't be renamed.
                    reader.close();
                    File backup = new File(logfile.getAbsolutePath() + ".1");
                    if (backup.exists()) {
                        backup.delete();
                    }
                    // Rotating the log to ".1" means each log is sent only once; if reading
                    // throws, no rename happens, but the header is still returned.
                    logfile.renameTo(backup);
                }
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
        }
        return s.length() > 0 ? s.toString() : null;
    }

    private LoginController form;

    @Override
    public void start(Stage primaryStage) throws Exception {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("Norredex Launcher - Loading");
        Parent root = FXMLLoader.load(getClass().getResource("guifx/splash.fxml"));
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        // The same icon array is used for the splash and the main stage.
        final Image[] icons = new Image[] {new Image(getClass().getResource("/img/cube16.png").toExternalForm()),
                new Image(getClass().getResource("/img/cube32.png").toExternalForm()),
                new Image(getClass().getResource("/img/cube128.png").toExternalForm()),
                new Image(getClass().getResource("/img/favicon.png").toExternalForm())};

        stage.getIcons().addAll(icons);
        stage.centerOnScreen();
        stage.show();

        Task load = new Task<Void>() {
            @Override protected Void call() throws Exception {
                // initSettings runs first, so settings, platform flags and the default SSL context
                // exist before the updater, version and account steps.
                initSettings();

                GameUpdater.init();
                VersionHandler.loadVersions(getHTTPTimeout());
                loadAccounts();

                return null;
            }

            @Override
            protected void succeeded() {

                try {
                    Parent root = FXMLLoader.load(getClass().getResource("guifx/login.fxml"));
                    Scene mainScene = new Scene(root);
                    double version = GameUpdater.getGameUpdateFile().getLocalVersion();
                    // The mod version is shown in the title only when a local version above 0
                    // exists.
                    if (version > 0) {
                        primaryStage.setTitle("Norredex Launcher " + VersionHandler.getLauncherVersion() + " - Mod Version: " + version);
                    } else {
                        primaryStage.setTitle("Norredex Launcher " + VersionHandler.getLauncherVersion());
                    }
                    primaryStage.setScene(mainScene);
                    primaryStage.show();
                    // The primary stage is shown before the splash closes, so at least one window
                    // stays open and JavaFX does not exit by default.
                    stage.close();
                    primaryStage.getIcons().addAll(icons);
                    Main.checkLoaderVersion();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void failed() {
                // without its settings, versions and accounts the main window cannot open: say why and close the splash, which ends the launcher
                getException().printStackTrace();
                LoginController.showErrorDialog("Failed starting the launcher\n" + getException(), getException());
                stage.close();
            }
        };
        Thread th = new Thread(load);
        th.start();
    }
}
