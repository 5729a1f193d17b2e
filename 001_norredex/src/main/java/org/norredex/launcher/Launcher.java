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

@SuppressWarnings("Duplicates")
public class Launcher extends Application {

    static final Launcher instance = new Launcher();

    public static Launcher getInstance() {
        return instance;
    }

    public static boolean is64bit = false;
    public static boolean is32BitJVM = true;
    public static boolean isWindows = true;
    public static boolean shouldUpgradeJava = false;
    public static boolean isOldAppleJAVA = false;
    static final String Boundary = "--7d021a37605f0";
    public static final String debugPostURL = "https://launcher.example/debug/post.php?type=1";
    public static final String debugPostURL2 = "https://launcher.example/debug/post.php?type=2";

    public void loadAccounts() {
        Accounts accs = Accounts.getInstance();
        AccountLogins logins = AccountLogins.getInstance();
        try {
            boolean save;

            try {
                accs.load();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            save = logins.readAndDeleteLastloginFile(accs);

            logins.load();

            Iterator<UserLogin> it = logins.getLogins().iterator();
            while (it.hasNext()) {
                UserLogin l = it.next();
                if (accs.getAccountID(l.getID()) == null) {
                    System.out.println("removed " + l.getLogin());
                    it.remove();
                    save = true;
                }

            }
            if (save) {
                logins.write();
                accs.write();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoginController.showErrorDialog("Failed loading accounts\n" + e.getClass() + ": " + e.getMessage(), e);
        }
    }

    public void show() {

        launch();
        System.exit(0);
    }

    public void initSettings() {
        try {
            is32BitJVM = "x86".equals(System.getProperty("os.arch"));
            isWindows = System.getProperty("os.name").contains("Windows");
            if (isWindows) {
                is64bit = (System.getenv("ProgramFiles(x86)") != null);
            } else {
                is64bit = System.getProperty("os.arch").contains("64");
            }
            shouldUpgradeJava = (is32BitJVM && isWindows && is64bit);
            if (WorkingDirectory.getPlatform() == WorkingDirectory.OS.macos) {
                ArrayList<String> params = new ArrayList<>();
                JVMHelper.getJavaBin(params);

                String response = JVMHelper.getJavaVersionResponse(params);
                if (response != null && response.startsWith("java version \"1.6.")) {
                    isOldAppleJAVA = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        LauncherSettings.getInstance().load();
        int current = getMemorySetting();

        // raise the memory setting based on the physical memory of the machine
        if (current == 0 || (is64bit && isWindows && current == 1)) {
            int newM = current;
            if (is32BitJVM) {
                newM = 2;
            } else {
                try {
                    Class.forName("com.sun.management.OperatingSystemMXBean");
                    Class.forName("java.lang.management.ManagementFactory");
                    com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                    long physicalMemorySize = os.getTotalPhysicalMemorySize() / 1048576L;
                    int setting = 2;
                    if (physicalMemorySize > 6000L) {
                        setting = 3;
                    }
                    newM = setting;
                } catch (Throwable exception) {
                    exception.printStackTrace();
                }
            }
            if (newM > current) {
                LauncherSettings.getInstance().setInteger("memory", newM);
            }
        }

        InputStream is = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            File file = new File(System.getProperty("java.home"), "lib/security/cacerts");
            is = new FileInputStream(file);
            keyStore.load(is, "changeit".toCharArray());
            // add Let's Encrypt certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try {
                InputStream caInput = Launcher.class.getResourceAsStream("ca_letsencyrpt.cer");
                Certificate crt = cf.generateCertificate(caInput);
                System.out.println("Added Cert for " + ((X509Certificate) crt).getSubjectDN());
                keyStore.setCertificateEntry("DSTRootCAX3", crt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(sslContext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                IOUtils.closeQuietly(is);
            }
        }
    }

    public static void uploadText(final String user, final String data, final String sturl) {
        Runnable upload = new Runnable() {

            @Override
            public void run() {
                OutputStream os = null;
                InputStream is = null;
                try {
                    URL url = new URL(sturl);
                    HttpsURLConnection theUrlConnection = (HttpsURLConnection) url.openConnection();
                    theUrlConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
                    theUrlConnection.setReadTimeout(HTTP_TIMEOUT);
                    theUrlConnection.setDoOutput(true);
                    theUrlConnection.setDoInput(true);
                    theUrlConnection.setUseCaches(false);

                    theUrlConnection.setChunkedStreamingMode(1024);
                    theUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
                    os = theUrlConnection.getOutputStream();
                    DataOutputStream httpOut = new DataOutputStream(os);

                    String str = "--" + Boundary + "\r\n"
                            + "Content-Disposition: form-data;name=\"message\"\r\n\r\n"
                            + data + "\r\n";
                    httpOut.write(str.getBytes());
                    httpOut.flush();
                    str = "--" + Boundary + "\r\n"
                            + "Content-Disposition: form-data;name=\"name\"\r\n\r\n"
                            + user + "\r\n";
                    httpOut.write(str.getBytes());
                    httpOut.flush();
                    str = "--" + Boundary + "\r\n";
                    httpOut.write(str.getBytes());
                    httpOut.write(str.getBytes());

                    httpOut.close();

                    is = theUrlConnection.getInputStream();
                    StringBuilder response = new StringBuilder();
                    byte[] respBuffer = new byte[4096];
                    while (is.read(respBuffer) >= 0) {
                        response.append(new String(respBuffer).trim());
                    }
                    is.close();
                    System.out.println(response.toString());

                } catch (IOException e) {
                    // Upload failed
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(is);
                }
            }
        };
        Thread uploadTexture = new Thread(upload);
        uploadTexture.setDaemon(true);
        uploadTexture.setPriority(Thread.MIN_PRIORITY);
        uploadTexture.start();
    }

    private static int getMemorySetting() {
        return LauncherSettings.getInstance().getInt("memory", 0);
    }

    public static final int HTTP_TIMEOUT = 30000;
    public static final int HTTP_CONNECT_TIMEOUT = 20000;

    public static int getHTTPTimeout() {
        return HTTP_TIMEOUT;
    }

    public String getLastSelectedUsername() {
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

    public String readAndRename(File logfile) {
        String s = null;
        if (logfile.exists() && logfile.canRead()) {

            long l = logfile.length();

            s = "";
            s += logfile.getName();
            s += " - length: ";
            s += l;
            s += " - age: ";
            s += (System.currentTimeMillis() - logfile.lastModified()) / 1000L;
            s += "\n";
            FileReader reader = null;
            try {
                reader = new FileReader(logfile);
                BufferedReader breader = new BufferedReader(reader);
                String line;
                int nLines = 0;
                while ((line = breader.readLine()) != null) {
                    s += line + "\n";
                    if (++nLines >= 1000 || s.length() > 1024 * 1024 * 2) {
                        s += "\n\n\n--------  File too big -------";
                        break;
                    }
                }
                reader.close();
                File f2 = new File(logfile.getAbsolutePath() + ".1");
                if (f2.exists()) {
                    f2.delete();
                }
                logfile.renameTo(f2);
                return s;
            } catch (Throwable exception) {
                exception.printStackTrace();
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
        return s;
    }

    private LoginController form;

    @Override
    public void start(Stage primaryStage)
            throws Exception {
        final Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("Norredex Launcher - Loading");
        Parent root = FXMLLoader.load(getClass().getResource("guifx/splash.fxml"));
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        final Image[] icons = {new Image(getClass().getResource("/img/cube16.png").toExternalForm()),
                new Image(getClass().getResource("/img/cube32.png").toExternalForm()),
                new Image(getClass().getResource("/img/cube128.png").toExternalForm()),
                new Image(getClass().getResource("/img/favicon.png").toExternalForm())
        };
        stage.getIcons().addAll(icons);

        stage.centerOnScreen();
        stage.show();


        Task<Void> load = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                initSettings();
                GameUpdater.init();
                VersionHandler.loadVersions(getHTTPTimeout());
                loadAccounts();
                return null;
            }

            protected void succeeded() {
                try {
                    Parent root = FXMLLoader.load(getClass().getResource("guifx/login.fxml"));
                    Scene mainScene = new Scene(root);
                    double version = GameUpdater.getGameUpdateFile().getLocalVersion();
                    if (version > 0) {
                        primaryStage.setTitle("Norredex Launcher " + VersionHandler.getLauncherVersion() + " - Mod Version: " + version);
                    } else {
                        primaryStage.setTitle("Norredex Launcher " + VersionHandler.getLauncherVersion());
                    }
                    primaryStage.setScene(mainScene);
                    primaryStage.show();
                    stage.close();
                    primaryStage.getIcons().addAll(icons);

                    Main.checkLoaderVersion();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        Thread th = new Thread(load);
        th.start();
    }
}
