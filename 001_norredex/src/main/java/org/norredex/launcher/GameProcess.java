package org.norredex.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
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

	public static String launcherClassPath;

	public static boolean preferIPV4;

	public static int sizeX = 854;
	public static int sizeY = 480;
	public static boolean autoConnect = false;
	public static boolean acceptedPrivacy = false;

	private LoginController loginForm;
	boolean wasUpdating = false;
	boolean exitAfter = false;
	String username = "";
	String accessToken = "-";
	String userId = "-";
	String jvmArgs = null;
	String checksum = "null";
	private int memory = 0; // mb
	ArrayList<String> params = new ArrayList<String>();
	ArrayList<String> args = new ArrayList<String>();
	ArrayList<String> classpath = new ArrayList<String>();

	private Process process;

	ArrayList<String> stdout = new ArrayList<String>();
	TextDialog dialog = null;
	private boolean calledMain;
	static final int BUFFERSIZE = 16384;

	public GameProcess() {
		super("ProcessWaiter"); //$NON-NLS-1$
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
		wasUpdating = update;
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
		File mcBinFolder = new File(WorkingDirectory.getWorkingDirectory(), "bin"); //$NON-NLS-1$
		File mcJar = GameUpdater.getGameJar();
		checksum = "null"; //$NON-NLS-1$

		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			ZipFile zip = null;
			try {
				// Open archive
				zip = new ZipFile(mcJar);
				Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();
				while (zipEntries.hasMoreElements()) {
					ZipArchiveEntry entry = zipEntries.nextElement();
					// Only care about class files
					if (entry.isDirectory() || !entry.getName().endsWith(".class")) { //$NON-NLS-1$
						continue;
					}
					ByteBuffer buffer = ByteBuffer.allocate(8);
					buffer.putLong(entry.getCrc());
					md.update(buffer.array(), 0, 8);
				}
			} finally {
				// Cleanly close zip file
				if (zip != null) {
					zip.close();
				}
			}
			BigInteger bi = new BigInteger(1, md.digest());
			checksum = bi.toString(16).toLowerCase();
		} catch (Exception e) {
			checksum = e.getMessage();
		}
		if (JVMHelper.getJavaBin(params))
			System.out.println("Using JNI launcher"); //$NON-NLS-1$
		if (memory > 0) {
			params.add("-Xmx" + memory + "m"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (jvmArgs != null) {
			params.add(jvmArgs);
		}
		params.add("-XX:ErrorFile=jvmcrash.log");
		String nativesPath = new File(mcBinFolder, "natives").getAbsolutePath(); //$NON-NLS-1$
		params.add("-Dorg.lwjgl.librarypath=" + nativesPath); //$NON-NLS-1$
		params.add("-Djava.library.path=" + nativesPath); //$NON-NLS-1$
		params.add("-Dnet.java.games.input.librarypath=" + nativesPath); //$NON-NLS-1$
		params.add("-Dorg.norredex.jarchecksum=" + checksum); //$NON-NLS-1$
		params.add("-Dorg.norredex.mod.debug=" + (LauncherSettings.getInstance().getBoolean("debugmode", false) ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		params.add("-Dorg.norredex.mod.32bitWindows=" + ((Launcher.is32BitJVM && Launcher.isWindows) ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (WorkingDirectory.getPlatform() == WorkingDirectory.OS.macos) {
			params.add("-Dapple.laf.useScreenMenuBar=false"); //$NON-NLS-1$
			params.add("-Dcom.apple.mrj.application.apple.menu.about.name=Norredex"); //$NON-NLS-1$
			params.add("-Xdock:name=Norredex"); //$NON-NLS-1$
		}
		String portable = System.getProperty("norredexPortable"); //$NON-NLS-1$
		if (portable != null) {
			params.add("-DcraftlandPortable=" + portable); //$NON-NLS-1$
		}
		params.add("-Dorg.norredex.mod.serverName=" + VersionHandler.serverName); //$NON-NLS-1$
		params.add("-Dorg.norredex.mod.serverAddress=" + VersionHandler.serverAddr); //$NON-NLS-1$
		params.add("-Dorg.norredex.mod.skinURL=" + VersionHandler.skinURL); //$NON-NLS-1$

		if (preferIPV4) {
			params.add("-Djava.net.preferIPv4Stack=true"); //$NON-NLS-1$
			params.add("-Djava.net.preferIPv6Addresses=false"); //$NON-NLS-1$
		}

		params.add("-classpath"); //$NON-NLS-1$

		String separator = System.getProperty("path.separator"); //$NON-NLS-1$

		ArrayList<File> classPathFiles = getClasspathEntries();
		String classPath = "";
		for (int i = 0; i < classPathFiles.size(); i++) {
			File f = classPathFiles.get(i);
			if (i > 0)
				classPath += separator;
			String filePath = f.getAbsolutePath();
			classPath += filePath;
			classpath.add(filePath);
		}
		params.add(classPath);
		params.add("net.minecraft.client.Minecraft"); //$NON-NLS-1$

		args.addAll(getArgs(username, accessToken, userId, wasUpdating));
		params.addAll(args);
	}

	public void startProcess() throws Exception {
		if (dialog != null) {
			dialog.appendLine("Game is starting");
		}
		buildProcess();

		ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
		pb.directory(WorkingDirectory.getWorkingDirectory());
		process = pb.start();
		if (process != null)
			this.start();
	}

	private static ArrayList<String> getArgs(String username, String accessToken, String userId, boolean wasUpdating) {
		ArrayList<String> args = new ArrayList<String>();
		args.add("-session"); //$NON-NLS-1$
		args.add(username);
		args.add(accessToken);
		args.add(userId);
		if (LauncherSettings.getInstance().getBoolean("fullscreen", false)) { //$NON-NLS-1$
			args.add("-fullscreen"); //$NON-NLS-1$
		}
		if (LauncherSettings.getInstance().getBoolean("restorewindow", false)) { //$NON-NLS-1$
			args.add("-restorewindow"); //$NON-NLS-1$
		}
		if (!LauncherSettings.getInstance().getBoolean("useFBO", true)) { //$NON-NLS-1$
			args.add("-disablefbo"); //$NON-NLS-1$
		}
		if (!LauncherSettings.getInstance().getBoolean("useGUIAnimations", true)) { //$NON-NLS-1$
			args.add("-disableguianimations"); //$NON-NLS-1$
		}
		if (LauncherSettings.getInstance().getBoolean("controllerInput", false)) { //$NON-NLS-1$
			args.add("-controllerInput"); //$NON-NLS-1$
		}
		if (wasUpdating) {
			args.add("-clearcache"); //$NON-NLS-1$
		}
		if (autoConnect) {
			args.add("-autoconnect"); //$NON-NLS-1$
		}
		args.add("-w"); //$NON-NLS-1$
		args.add(String.valueOf(sizeX));
		args.add("-h"); //$NON-NLS-1$
		args.add(String.valueOf(sizeY));

		return args;
	}

	public static ArrayList<File> getClasspathEntries() {
		ArrayList<File> files = new ArrayList<File>();

		File mcBinFolder = new File(WorkingDirectory.getWorkingDirectory(), "bin"); //$NON-NLS-1$
		if (launcherClassPath != null && new File(launcherClassPath).isDirectory()) {
			files.add(new File(launcherClassPath, "bin")); //$NON-NLS-1$
			files.add(new File(launcherClassPath, "resources")); //$NON-NLS-1$
			for (String str : UpdateFileLibraries.libararies) {
				files.add(new File(launcherClassPath, "libs" + File.separator + str));
			}
		} else {
			files.add(GameUpdater.getGameJar());
		}
		for (String str : UpdateFileLibraries.libararies) {
			files.add(new File(mcBinFolder, str));
		}
		files.add(new File(mcBinFolder, "jinput.jar")); //$NON-NLS-1$
		files.add(new File(mcBinFolder, "lwjgl.jar")); //$NON-NLS-1$
		files.add(new File(mcBinFolder, "lwjgl_util.jar")); //$NON-NLS-1$
		if (LauncherSettings.getInstance().getBoolean("videorecorder", false)) { //$NON-NLS-1$
			File mcUpdateFolder = new File(WorkingDirectory.getWorkingDirectory(), "updateFolder"); //$NON-NLS-1$
			files.add(new File(mcUpdateFolder, "xuggler.jar")); //$NON-NLS-1$
		}
		if (LauncherSettings.getInstance().getBoolean("basslibrary", true)) { //$NON-NLS-1$
			files.add(new File(mcBinFolder, "NativeBass.jar")); //$NON-NLS-1$
		}

		return files;
	}

	@Override
	public void run() {
		InputStreamReader reader = new InputStreamReader(process.getInputStream());
		BufferedReader buf = new BufferedReader(reader);
		String line = null;
		boolean isAlive = false;
		while (isRunning()) {
			try {
				while ((line = buf.readLine()) != null) {
					if (!isAlive) {
						isAlive = true;
						if (line.equals("START")) {
							onGameAlive();
						}
					}
					stdout.add(line);
					if (dialog != null) {
						dialog.appendLine(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		IOUtils.closeQuietly(reader);
		processEnded();
	}

	public boolean isRunning() {
		try {
			// the method throws an exception if the process is still running
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	static String limit(String s, int mLen) {
		return s.length() > mLen ? s.substring(0, mLen) : s;
	}

	public String getLogAsString() {
		String s = "";
		int len = stdout.size();
		if (len > 1000) {
			List<String> l = stdout.subList(0, 500);
			for (String s2 : l) {
				s += limit(s2, 1024) + "\n";
			}
			s += "--- LOG FILE STRIPPED (skipping " + (len - 1000) + " lines)\n";
			l = stdout.subList(len - 500, len);
			for (String s2 : l) {
				s += limit(s2, 1024) + "\n";
			}
		} else {
			for (String s2 : stdout) {
				s += limit(s2, 1024) + "\n";
			}
		}
		return s;
	}

	static int fails = 0;

	public void processEnded() {
		int code = -1;
		try {
			code = process.exitValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int exitCode = code;
		boolean showsError = false;
		final boolean[] maxMemoryError = { false };
		String log = getLogAsString();
		if (!calledMain) {
			showsError = true;
			Launcher.uploadText(Launcher.getInstance().getLastSelectedUsername(), "Launcher failed to start game\n\n" + log,
					"https://launcher.example/debug/post.php?type=1"); //$NON-NLS-2$
			for (int i = 0; i < stdout.size(); i++) {
				String line = stdout.get(i);
				System.out.println(line);
				if (line.startsWith("Could not reserve enough space")) { //$NON-NLS-1$
					maxMemoryError[0] = true;
				}
			}
			if (loginForm.loginPane.getScene().getWindow().isShowing())
				try {
					Platform.runLater(new Runnable() {
						int mem = memory;

						public void run() {
							if (maxMemoryError[0]) {
								LoginController.showErrorDialog("Failed starting Minecraft", new Exception("Could not start java with " + mem + " MB memory"));
							} else {
								if (exitCode > 0) {
									// force an update; a repeated failure resets the full state
									GameUpdater.resetStateSoft();
									if (fails > 0) {
										GameUpdater.resetState();
									}
									fails++;
								}
								LoginController.showErrorDialog("Failed starting Minecraft", new Exception(log + "\n\n Forcing update. Please try again"));
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else {
			if (dialog != null) {
				dialog.appendLine("Game exited. Return code " + code);
			}
			if (code != 0) {
				System.err.println("Game seems to have crashed. Uploading logfile");
				try {
					String data = "Full crash log\n\n" + log;
					File jvmcrashlog = new File(WorkingDirectory.getWorkingDirectory(), "jvmcrash.log");
					String jvmlog = Launcher.getInstance().readAndRename(jvmcrashlog);
					if (jvmlog != null) {
						data += "\n\n------- JVM CRASH LOG --------\n" + jvmlog;
					}
					Launcher.uploadText(Launcher.getInstance().getLastSelectedUsername(), data, "https://launcher.example/debug/post.php?type=2"); //$NON-NLS-2$
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		loginForm.setLoginThread(null);
		if (exitAfter && !showsError)
			System.exit(code);
	}

	public void onGameAlive() {
		calledMain = true;
		Platform.runLater(new Runnable() {
			public void run() {
				Stage window = ((Stage) loginForm.loginPane.getScene().getWindow());
				if (exitAfter && window.isShowing()) {
					window.hide();
				} else {
					loginForm.labelStatus.setVisible(false);
				}
			}
		});
	}
}
