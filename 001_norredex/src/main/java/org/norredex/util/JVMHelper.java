package org.norredex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.VersionHandler;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.download.Download;

/**
 * 
 * Helper utils for Java Versions and Detection/allocating.
 *
 */
public class JVMHelper {
	
	/**
	 * Get JVM Version
	 * @return the major version, or 10000 if it can't be parsed
	 */
    public static int getVersion()
    {
        String versionStr = System.getProperty("java.version");
        try {
            String version = versionStr;
            if (version.startsWith("1.")) {
                version = version.substring(2, 3);
            } else {
                int dot = version.indexOf(".");
                if (dot != -1) {
                    version = version.substring(0, dot);
                }
            }
            version = version.replaceAll("[^\\d.]", "");
            return Integer.parseInt(version);
        } catch (Exception e) {
        	System.err.println("failed parsing java version " + versionStr + " defaulting to 10000");
            return 10000;
        }
    }
    
	/**
	 * Get the java bin dir and append it to the ArrayList
	 * @param params
	 * @return true if the JNI.exe loader and jvm.dll were added instead of a java binary
	 */
    public static boolean getJavaBin(ArrayList<String> params)
    {
    	if(LauncherSettings.getInstance().getBoolean("intel_nvidia_gpu_fix", false) && Launcher.is64bit && Launcher.isWindows)
    	{
	    	//check for jni 
	        File parent = new File("../bin");
	        if(System.getProperty("launcher.jredir") != null)
	        {
	        	File f = new File(System.getProperty("launcher.jredir")); 
	        	parent = f;
	        }
	        
	        if(!parent.exists())
	        	parent = new File(System.getProperty("java.home"));
	        
	
	        boolean foundDLL = false;
	        
	        if (parent.exists())
	        {
	            if ((parent.isDirectory()) && (parent.getName().startsWith("jdk")))
	            {
	                parent = new File(parent, "jre");
	                if (!parent.exists()) {
	                    parent = parent.getParentFile();
	                }
	            }
	            if (parent.isDirectory())
	            {
	                File f2 = new File(parent, "bin" + File.separator + "server");
	                if (f2.isDirectory())
	                {
	                    File f3 = new File(f2, "jvm.dll");
	                    if (f3.isFile()) {
	                        foundDLL = true;
	                        
	                        File loaderFile = new File(WorkingDirectory.getWorkingDirectory(), "JNI.exe");
	                        if(!loaderFile.exists() || !UpdateUtils.getFileMD5(loaderFile).equals(VersionHandler.getHash("jni_exe")))
	                        {
	                        	String loader = VersionHandler.getURL("jni_exe");
	                        	
	                        	if(!loader.isEmpty())
	                        	{
	                        		if(loaderFile.exists()) loaderFile.delete();
	                        		try
	                        		{
	                        			Download download = new Download(loader, loaderFile.getAbsolutePath());
	                        			download.load();
	                        			if(!loaderFile.exists() || !UpdateUtils.getFileMD5(loaderFile).equals(VersionHandler.getHash("jni_exe")))
	                        			{
	                        				throw new Exception("Checksum mismatch for JNI.exe");
	                        			}
	                        		}catch(Exception e)
	                        		{
	                        			if(loaderFile.exists()) loaderFile.delete();
	                        			JOptionPane.showMessageDialog(null, "Failed downloading JNI.exe\nThe game can still start, but cannot make sure you get the best performance", "An error occured", JOptionPane.ERROR_MESSAGE);
	                        		}
	                        	}else
	                        	{
	                        		System.err.println("Missing URL for JNI.exe");
	                        	}
	                        }
	                        
	                        if(loaderFile.exists())
	                        {
		                        params.add(loaderFile.getAbsolutePath());
		                        params.add(f3.getAbsolutePath());
		                        
		                        return true;
	                        }else
	                        {
	                        	System.err.println("Couldn't locate JNI.exe in " + f2.getAbsolutePath());
	                        	JOptionPane.showMessageDialog(null, "Couldn't locate JNI.exe in " + f2.getAbsolutePath() + "\n Cannot start JNI.exe (GPU FIX)");
	                        }
	                    }
	                }
	            }
	            if (!foundDLL)
	            	JOptionPane.showMessageDialog(null, "Couldn't locate jvm.dll. Cannot start JNI.exe (GPU FIX)");
	        }
    	}
    	
    	File f = new File("../bin");
    	if (f.isDirectory() && (new File(f,"java")).exists())
        {
            params.add(f.getAbsolutePath() + File.separator + "java");
            System.out.print("Using java from Norredex Runtime");
            return false;
        }        
        if (f.isDirectory() && (new File(f,"java.exe")).exists())
        {
            params.add(f.getAbsolutePath() + File.separator + "java");
            System.out.print("Using java.exe from Norredex Runtime");
            return false;
        }
        params.add("java");
        System.out.print("Using java from path");
        
        return false;
    }
    
    /**
     * Get the first line when calling java -version
     * @param params The base params
     * @return the first output line, or null on failure
     */
    public static String getJavaVersionResponse(ArrayList<String> params)
    {
    	params.add("-version");
    	
    	ProcessBuilder pb = new ProcessBuilder(params).redirectErrorStream(true);
        pb.directory(WorkingDirectory.getWorkingDirectory());
        InputStream stream = null;
        try
        {
        	Process p = pb.start();
        	stream = p.getInputStream();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String firstLine = reader.readLine();
            return firstLine;
        } catch (Exception e){
        	e.printStackTrace();
        }finally{
        	if(stream != null)
        	{
	        	try {
	        		stream.close();
	        	}catch(Exception e){e.printStackTrace();}
        	}
        }
        return null;
    }
    
    /**
     * Check to see if we can allocate this much memory
     * @param mem MB to allocate
     * @return if it worked or not.
     */
    public static boolean checkMemorySetting(int mem)
    {
    	ArrayList<String> params = new ArrayList<String>();    	
    	
    	File memTestClass = new File(WorkingDirectory.getWorkingDirectory(), "memtest.jar");
    	if(!memTestClass.exists() || !UpdateUtils.getFileMD5(memTestClass).equals(VersionHandler.getHash("memtest")))
        {
        	String loader = VersionHandler.getURL("memtest");
        	
        	if(!loader.isEmpty())
        	{
        		if(memTestClass.exists()) memTestClass.delete();
        		try
        		{
        			Download download = new Download(loader, memTestClass.getAbsolutePath());
        			download.load();
        			if(!memTestClass.exists() || !UpdateUtils.getFileMD5(memTestClass).equals(VersionHandler.getHash("memtest")))
        			{
        				throw new Exception("Checksum mismatch for memtest.jar");
        			}
        		}catch(Exception e)
        		{
        			if(memTestClass.exists()) memTestClass.delete();
        			JOptionPane.showMessageDialog(null, "Failed downloading memtest.jar\nThe game can still start, but cannot make sure it has enough memory allocated", "An error occured", JOptionPane.ERROR_MESSAGE);
        		}
        	}else
        	{
        		System.err.println("Missing URL for memtest.jar");
        	}
        }
    	
        getJavaBin(params);
        params.add("-Xmx" + mem + "m");
    	params.add("-cp");
    	params.add(memTestClass.getAbsolutePath());
    	params.add("TestMemSetting");
    	
    	System.out.println("testing memory setting " + params);
    	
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
            String notEnoughMem = "Could not reserve enough space";
    		String couldNotCreate = "Could not create the Java virtual machine";
            while ((s = reader.readLine()) != null)
            {
              System.out.println(s);
              s = s.trim();
              
              if(s.startsWith(notEnoughMem))
              {
            	  return false;
              }
              
              if(s.startsWith(couldNotCreate))
              {
            	  return false;
              }
            }
            
            // wait up to 10 seconds for the test process to exit
            long lTimeOut = System.currentTimeMillis() + 10 * 1000;
			int exit = 1;
			while (System.currentTimeMillis() < lTimeOut)
			{
				try
				{
					Thread.sleep(50);
					exit = p.exitValue();
					System.out.println("exit val: " + exit);
					return exit == 0;
				}
				catch (Exception ignored) {}
			}
			System.out.println("process timed out");
    		return false;
        } catch (Exception e){
        	e.printStackTrace();
        }finally{
        	if(stream != null)
        	{
	        	try {
	        		stream.close();
	        	}catch(Exception e){e.printStackTrace();}
        	}
        	
        	try {
				if (p != null) {
					try {
						p.destroy();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
        }
        return true;
    }
}
