/*
 * Builds and probes java command lines for the launcher. getJavaBin appends the executable to a
 * parameter list. On 64-bit Windows with the GPU-fix setting it may use the JNI.exe loader plus a
 * jvm.dll path; otherwise it uses a bundled runtime in ../bin or plain java from the PATH.
 * getJavaVersionResponse and checkMemorySetting append their own arguments to such a list and run
 * it in the working directory. JNI.exe and memtest.jar are downloaded again when missing or when
 * their MD5 differs from the hash VersionHandler gives.
 */
package org.norredex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.VersionHandler;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.download.Download;

public class JVMHelper
{

	/**
	 * A missing file or an unknown expected hash counts as a mismatch; this is checked after each
	 * download.
	 */
	private static boolean matchesHash(File file, String key)
	{
		if ( !file.isFile() )
		{
			return false;
		}
		String expected = VersionHandler.getHash(key);
		return expected != null && expected.equals(UpdateUtils.getFileMD5(file));
	}

	/**
	 * Reads the major version from java.version: 1.8.0_301 gives 8 through the 1.x branch, and
	 * 17.0.2 is cut at the first dot to 17. 21-ea has no dot, so stripping non-digits gives 21.
	 * Any parse failure returns 10000.
	 */
	public static int getVersion()
	{
		String versionStr = System.getProperty("java.version");
		try
		{
			String version = versionStr;
			if (version.startsWith("1."))
			{
				version = version.substring(2, 3);
			}
			else
			{
				int dot = version.indexOf(".");
				if (dot != -1) 
				{ 
					version = version.substring(0, dot);
				}
			}
			version = version.replaceAll("[^\\d.]", "");
			return Integer.parseInt(version);
		}
		catch ( Exception e )
		{
			System.err.println("failed parsing java version " + versionStr + " defaulting to 10000");
			return 10000;
		}
	}

	/**
	 * Returns true only when it appended the JNI.exe loader followed by the jvm.dll path.
	 * Otherwise it appends one java executable and returns false, including when the GPU fix was
	 * tried but JNI.exe is unavailable.
	 */
	public static boolean getJavaBin(ArrayList<String> params)
	{
		if ( LauncherSettings.getInstance().getBoolean("intel_nvidia_gpu_fix", false) && Launcher.is64bit && Launcher.isWindows )
		{
			// Candidates override each other in order: JAVA_HOME, then the launcher.jredir
			// property, then a bundled ../bin/server/jvm.dll. The first two only need a bin
			// directory; the DLL itself is checked further down.
			String jvmDll = "";
			String javaHome = System.getenv("JAVA_HOME");
			if ( javaHome != null )
			{
				File f = new File(javaHome, "bin");
				if ( f.isDirectory() )
				{
					jvmDll = f.getAbsolutePath()+File.separator+"jvm.dll";
				}
			}

			String launcherJre = System.getProperty("launcher.jredir");
			if ( launcherJre != null )
			{
				File f = new File( launcherJre, "bin");
				if ( f.isDirectory() )
				{
					jvmDll = f.getAbsolutePath()+File.separator+"jvm.dll";
				}
			}
			
			// Server jvm
			if ( Files.exists(Path.of("../bin/server/jvm.dll")))
			{
				jvmDll = Path.of("../bin/server/jvm.dll").toAbsolutePath().toString();
				System.out.println("Loader using norredex runtime");
			}

			boolean foundDLL = false;
			if ( Files.exists(Path.of(jvmDll)) )
			{
				File jvmDllFile = new File( jvmDll );
				if ( jvmDllFile.isFile() )
				{
					foundDLL = true;
					File loaderFile = new File(WorkingDirectory.getWorkingDirectory(),"JNI.exe");
					// If no URL is given, an existing copy whose hash differs is kept and still
					// used below.
					if ( !loaderFile.exists() || !UpdateUtils.getFileMD5(loaderFile).equals(VersionHandler.getHash("jni_exe")))
					{
						String loader = VersionHandler.getURL("jni_exe");
						if ( !loader.isEmpty() )
						{
							if ( loaderFile.exists() )
							{
								loaderFile.delete();
							}
							
							try
							{
								Download download = new Download(loader, loaderFile.getAbsolutePath());
								download.load();
								if ( !matchesHash(loaderFile, "jni_exe") )
								{
									throw new IOException("Checksum mismatch for JNI.exe");
								}
							}catch (Exception e) {
								// Removing the failed download makes the exists check below fall
								// through to a plain java executable.
								loaderFile.delete();
								JOptionPane.showMessageDialog(null, "Failed downloading JNI.exe\n" +
										"The game can still start, but cannot make sure you get the best performance"
										, "An error occured", JOptionPane.ERROR_MESSAGE);
							}
						}
						else
						{
							System.err.println("Missing URL for JNI.exe");
						}
					}
					
					if ( loaderFile.exists() )
					{
						params.add(loaderFile.getAbsolutePath());
						params.add(jvmDllFile.getAbsolutePath());
						return true;
					}
					else
					{
						System.err.println("Couldn't locate JNI.exe in "+WorkingDirectory.getWorkingDirectory().getAbsolutePath());
						JOptionPane.showMessageDialog(null,"Couldn't locate JNI.exe in "+WorkingDirectory.getWorkingDirectory().getAbsolutePath()+
								"\n Cannot start JNI.exe (GPU FIX)");
					}
				}

				if ( !foundDLL )
				{
					JOptionPane.showMessageDialog(null, "Couldn't locate jvm.dll. Cannot start JNI.exe (GPU FIX)");
				}
			}
		}
		
		// ../bin is resolved against the process's current directory, not the launcher working
		// directory.
		File f = new File("../bin");
		
		if(f.isDirectory() && (new File(f, "java").exists())) {
			params.add(f.getAbsolutePath() + File.separator + "java");
			System.out.print("Using java from Norredex Runtime");
			return false;
		}
		
		if(f.isDirectory() && (new File(f, "java.exe").exists())) {
			params.add(f.getAbsolutePath() + File.separator + "java");
			System.out.print("Using java.exe from Norredex Runtime");
			return false;
		}
		
		params.add("java");
		System.out.print("Using java from path");
		
		return false;
	}

	public static String getJavaVersionResponse(ArrayList<String> params)
	{
		params.add("-version");
		// Merging stderr matters because java prints its version banner there; the first line is
		// null if nothing was printed.
		ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
		pb.directory(WorkingDirectory.getWorkingDirectory());
		InputStream stream = null;
		try
		{
			Process p = pb.start();
			stream = p.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String firstLine = reader.readLine(); // only the first line of the -version output is returned
			return firstLine;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if ( stream != null )
			{
				try {
					stream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Starts a test JVM with -Xmx of mem megabytes, running TestMemSetting from memtest.jar.
	 * Returns false when the output shows the heap could not be reserved or the VM could not
	 * start, when the VM exits non-zero, or when it has not exited 10 seconds after its output
	 * ends. Returns true when memtest.jar is unavailable or the run throws, so a setting that
	 * cannot be tested is accepted.
	 */
	public static boolean checkMemorySetting(int mem)
	{
		ArrayList<String> params = new ArrayList<String>();
		File memTestClass = new File(WorkingDirectory.getWorkingDirectory(), "memtest.jar");
		if ( !memTestClass.exists() || !UpdateUtils.getFileMD5(memTestClass).equals(VersionHandler.getHash("memtest")))
		{
			String loader = VersionHandler.getURL("memtest");
			if ( !loader.isEmpty() )
			{
				if ( memTestClass.exists() )
				{
					memTestClass.delete();
				}
				try
				{
					Download download = new Download(loader, memTestClass.getAbsolutePath());
					download.load();
					if ( !matchesHash(memTestClass, "memtest") )
					{
						throw new IOException("Checksum mismatch for memtest.jar");
					}
				}catch (Exception e) {
					memTestClass.delete();
					JOptionPane.showMessageDialog(null, "Failed downloading memtest.jar\n" +
							"The game can still start, but cannot make sure it has enough memory allocated"
							, "An error occured", JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				System.err.println("Missing URL for memtest.jar");
			}
		}
		if ( !memTestClass.exists() )
		{
			return true; // without memtest.jar the setting cannot be tested, and the game still starts
		}
		// With the GPU fix active, this list begins with JNI.exe and the jvm.dll path rather than
		// a java executable.
		getJavaBin(params);

		params.add("-Xmx"+mem+"m");
		params.add("-cp");
		params.add(memTestClass.getAbsolutePath());
		params.add("TestMemSetting");
		System.out.println("testing memory setting "+params);
		ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
		pb.directory(WorkingDirectory.getWorkingDirectory());
		InputStream stream = null;
		Process p = null;
		try
		{
			p = pb.start();
			stream = p.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String s = null;
			// Reads until the child closes its output; either startup error line ends the test at
			// once with false.
			while( (s=reader.readLine()) != null )
			{
				System.out.println(s);
				s = s.trim();
				if ( s.startsWith("Could not reserve enough space") )
				{
					return false;
				}
				if ( s.startsWith("Could not create the Java virtual machine") )
				{
					return false;
				}
			}
			// exitValue throws while the process still runs, and the empty catch swallows that, so
			// this polls every 50 ms for up to 10 seconds; exit 0 yields true.
			long lTimeOut = System.currentTimeMillis() + (10 * 1000 );
			int exit = 1;
			while ( System.currentTimeMillis() < lTimeOut )
			{
				try {
					Thread.sleep(50);
					exit = p.exitValue();
					System.out.println("exit val: "+exit);
					return exit == 0;
				} catch (Exception e) {}
			}
			System.out.println("process timed out");
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if ( stream != null )
			{
				try {
					stream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			// Runs on every return above, so the child is destroyed whether it passed, failed or
			// timed out.
			try
			{
				if ( p != null )
				{
					try
					{
						p.destroy();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		// Reached only when starting or reading the process threw.
		return true;
	}
}
