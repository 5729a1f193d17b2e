/*
 * Keeps one named zip package of the launcher in step with the server. It compares a locally
 * stored version number with the remote one, downloads the zip into the update directory unless
 * its MD5 already matches the remote hash, and unpacks selected entries into the resources or
 * working directory. update runs loadVersions, download and extract in that order. localVersion is
 * a lazily filled cache of the version text file; deleteVersion clears it and updateLocalVersion
 * overwrites it with the remote version.
 */
package org.norredex.launcher.updater;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.norredex.launcher.LoginState;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.VersionHandler;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.exception.UpdateFailedException;
import org.norredex.util.UpdateUtils;

/**
 * This file represents a single zip file on the server, and contains logic for
 * downloading, extracting, and validation of the file. 
 *
 */
public class UpdateFile {
	/**
	 * Key passed to VersionHandler for the URL, hash and remote version; subclasses may reassign
	 * it after the constructor has built the paths below.
	 */
	String name;
	String fileLocationLocal;
	private final String versionLocationLocal;
	/**
	 * Null until loaded, and also when the version file is absent or its first line is not a
	 * number.
	 */
	private Double localVersion;
	/**
	 * Entry-name prefixes left out of extraction, matched with startsWith in skipFile.
	 */
	ArrayList<String> filesToSkip = new ArrayList<String>();

	// For rewriting. 
	private String in = null, out = null;

	/**
	 * Size in bytes of both the copy buffer and the output stream buffer in extract.
	 */
	static final int BUFFERSIZE = 16384;

	/*
	 * Create a new UpdateFile with a name and list of files that should not be extracted
	 */
	public UpdateFile(String name, String[] strings) {
		this.name = name;
		if(strings != null) {
			for(String s:strings)
				filesToSkip.add(s);
		}
		// Both paths are fixed here from the name at construction time, so a later change of name
		// does not move them.
		fileLocationLocal = GameUpdater.updateDir + File.separator + name + ".zip";
		versionLocationLocal = WorkingDirectory.getWorkingDirectory().getPath() + File.separator + "version_" + name + ".txt";
	}

	/*
	 * Loads the local version, downloads and extracts the zip file.
	 */
	public void update(GameUpdater gu, LoginThread loginThread) throws Exception {
		loginThread.setLoginState(LoginState.UPDATING_MOD, "Checking versions");
		loadVersions();
		loginThread.setLoginState(LoginState.UPDATING_MOD, "Loading files");
		// Download must come before extract because extract reads the zip from fileLocationLocal.
		download(gu, loginThread);
		loginThread.setLoginState(LoginState.UPDATING_MOD, "Extracting files");
		extract(loginThread);
	}

	/*
	 * Deletes the version track version .txt from disk and local cache
	 */
	public void deleteVersion() {
		File versionFile = new File(versionLocationLocal);
		if(versionFile.exists())
			versionFile.delete();
		// Clearing the cache makes the next needsUpdate or getLocalVersion reread the disk, which
		// then finds no file and reports an update as needed.
		localVersion = null; // Also delete local cache
	}

	/*
	 * Returns true if the filename should not be extracted from the zip file into the game directory
	 */
	protected boolean skipFile(String entry){
		for(String skipName: filesToSkip) {
			// Plain prefix test: a skip entry "bin/config" also skips "bin/config.txt" and
			// anything under "bin/config/".
			if(entry.startsWith(skipName)) {
			   return true;
			}
		}
		return false;
	}

	/*
	 * Extracts the zip file.
	 */
	
	public void extract( LoginThread loginThread) throws IOException, UpdateFailedException {
		File modFile = new File(fileLocationLocal);
		loginThread.setLoginState(LoginState.UPDATING_MOD, "Unzipping " + modFile);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(modFile);
			ZipFile zip = null;
			InputStream lastZipIs = null;
			int i = 0;
			try {
				zip = new ZipFile(modFile);
				Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();

				byte[] data = new byte[BUFFERSIZE];
				while (zipEntries.hasMoreElements()) {
					ZipArchiveEntry entry = zipEntries.nextElement();
					if (entry.isDirectory() || skipFile(entry.getName()))
						continue;
					File writeTo = null;
					
					// Routing is by top-level prefix. "Resources..." goes to the resources
					// directory with the first "Resources" removed, so "Resources/img/a.png"
					// becomes resourcesDir + "/img/a.png". "Jar..." is skipped. "bin..." keeps its
					// full name under the working directory. Anything else gets no target and is
					// skipped below.
					if (entry.getName().startsWith("Resources")) {
						writeTo = new File(GameUpdater.resourcesDir.getPath() + File.separator + entry.getName().replaceFirst("Resources", ""));
					} else {
						if (entry.getName().startsWith("Jar")) {
							// Jar entries are not extracted.
							continue;
						} else {
							if (entry.getName().startsWith("bin")) {
								writeTo = new File(WorkingDirectory.getWorkingDirectory().getPath() + File.separator + entry.getName());
							}
						}
					}
					if (writeTo == null)
						continue;
					// Renaming compares only the final name component, so every entry with that
					// file name, in any folder, is written as out in the same folder.
					if (in != null && out != null) {
						if (writeTo.getName().equals(in)) {
							File newFile = new File(writeTo.getParentFile(), out);
							System.out.println("Rewriting " + writeTo + " -> " + newFile);
							writeTo = newFile;
						}
					}
					// The containment check runs on the final target, after any rename. An entry
					// whose path leaves its base directory fails the whole extraction.
					File baseDir = entry.getName().startsWith("Resources") ? GameUpdater.resourcesDir : WorkingDirectory.getWorkingDirectory();
					if (!UpdateUtils.isInside(baseDir, writeTo))
						throw new UpdateFailedException("Invalid zip file: " + modFile, new Exception("Entry " + entry.getName() + " lies outside " + baseDir), true);
					writeTo.getParentFile().mkdirs();
					// i counts entries that reach this point. Because i is tested before the
					// increment, progress is shown for the 1st, 5th, 9th entry and so on.
					if (i++ % 4 == 0) {
						loginThread.setLoginState(LoginState.UPDATING_MOD, "Unzipping " + entry.getName());
					}
					// Entries the library reports it cannot read, such as those with an
					// unsupported compression method or encryption, abort the update with the
					// configured download URL in the message.
					if (!zip.canReadEntryData(entry)) {
						String updateURL = VersionHandler.getURL(name);
						throw new UpdateFailedException("Invalid zip file: " + modFile, new Exception("Expected non-empty zip file loaded from " + updateURL), true);
					}
					lastZipIs = zip.getInputStream(entry);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(writeTo);

						BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFERSIZE);
						int count = 0;
						// Copies in chunks of up to BUFFERSIZE bytes until read returns -1 at the
						// end of the entry.
						while ((count = lastZipIs.read(data, 0, BUFFERSIZE)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					} catch(FileNotFoundException ex) {
						// A FileNotFoundException here means the destination could not be opened
						// for writing. It becomes an UpdateFailedException that advises closing
						// the game or rebooting.
						throw new UpdateFailedException("Failed updating " + name + "\nFailed extracting " + writeTo + "\n\nMake sure you close the game before running an update.\nIf the message appears again try rebooting your computer", ex, true);
					} finally {
						if (fos != null)
							fos.close();
					}
					lastZipIs.close();
				}

			} catch(ZipException zex) {
				// A malformed archive is reported as an invalid zip file, together with the URL it
				// was loaded from.
				String updateURL = VersionHandler.getURL(name);
				throw new UpdateFailedException("Invalid zip file: " + modFile, new Exception("Loaded invalid zip-file from " + updateURL), true);
			} finally {
				// Closing in finally releases the archive and the last entry stream even when an
				// exception ends the loop early.
				if (zip != null)
					zip.close();
				if (lastZipIs != null)
					lastZipIs.close();
			}
			// Zero means no entry passed the filters; this is logged but not treated as a failure.
			if (i == 0) {
				System.err.println("Did not extract any files from " + modFile);
			}
		} finally {
			if(fis != null)
				fis.close();
		}
	}


	/*
	 * Downloads the zip file, retrying when the hash does not match the remote one
	 */
	public void download(GameUpdater gu, LoginThread loginThread) throws Exception {
		File to = new File(fileLocationLocal);
		// An existing local zip whose MD5 equals the remote hash is reused without downloading.
		if(to.exists()){
			String hash = VersionHandler.getHash(name);
			String localHash = UpdateUtils.getFileMD5(to);
			if(localHash != null && localHash.equals(hash)) {
				System.out.println("skipping download of " + name + ". Local hash matches remote");
				return;
			}
			System.err.println(name + ": hash mismatch. Local: " + localHash + ", Remote: " + hash);
		}
		String updateURL = getURL();
		if(updateURL == null || updateURL.isEmpty())
			throw new Exception("Did not find URL for " + name + " download");
		// Start time of the first download; after the second download, lTook holds the total
		// elapsed milliseconds of both.
		long lTook = System.currentTimeMillis();
		gu.downloadFile(updateURL, fileLocationLocal, loginThread);
		String hash = VersionHandler.getHash(name);
		String localHash = UpdateUtils.getFileMD5(to);
		if(localHash != null && !localHash.equals(hash)) {
			System.err.println(name + ": hash mismatch. Local: " + localHash + ", Remote: " + hash + ". Downloading one more time");
			gu.downloadFile(updateURL, fileLocationLocal, loginThread);
			// Example: if the first two downloads take 300000 ms, that is under 720000, so a third
			// attempt is allowed. At 900000 ms the code goes straight to a final rehash and
			// comparison.
			lTook= System.currentTimeMillis() - lTook;
			// Only try a third time if the downloads so far took less than 12 minutes.
			if (lTook < 720000) {
				// The remote hash is fetched again before comparing.
				hash = VersionHandler.getHash(name);
				localHash = UpdateUtils.getFileMD5(to);
				if(localHash != null && !localHash.equals(hash)) {
					System.err.println(name + ": hash still not matching. Local: " + localHash + ", Remote: " + hash+ ". Downloading a third time");
					gu.downloadFile(updateURL, fileLocationLocal, loginThread);
					localHash = UpdateUtils.getFileMD5(to);
				} else {
					System.out.println("successful download of " + name + ". Local hash:" + localHash + ", remote: " + hash+  ". matches remote");
					return; 
				}
			} else {
				// Without a third attempt, only the second download's hash is checked again
				// against the remote one.
				localHash = UpdateUtils.getFileMD5(to);
			}
			// the last download is not extracted unless it matches the remote hash
			if(localHash != null && !localHash.equals(hash))
				throw new UpdateFailedException("Failed updating " + name + "\nThe download from " + updateURL + " does not match its hash", null, true);
		} else{
			// Reached when the first download already matches the remote hash.
			System.out.println("successful download of " + name + ". Local hash:" + localHash + ", remote: " + hash+  ". matches remote");
		}
	}

	/*
	 * Returns the URL to fetch the download from. 
	 */
	protected String getURL() {
		return VersionHandler.getURL(name);
	}

	/*
	 * Returns true if the file needs updating
	 */
	public boolean needsUpdate() throws Exception {
		if (localVersion == null) {
			loadVersions();
		}
		// localVersion is unboxed here, so the versions are compared numerically. An update is due
		// when there is no local version or it differs from VersionHandler's value.
		if (localVersion == null || localVersion != getRemoteVersion()) {
			return true;
		}
		return false;
	}

	/*
	 * Returns the local version
	 */
	public double getLocalVersion() throws Exception {
		if (localVersion == null) {
			loadVersions();
		}
		// Zero stands for no readable local version.
		return localVersion == null ? 0 : localVersion;
		
	}

	/*
	 * Returns the remote version
	 */
	public double getRemoteVersion() {
		return VersionHandler.getVersion(name);
	}

	/*
	 * Reads versions to local cache
	 */
	private void loadVersions() throws Exception {
		File localVersionFile = new File(versionLocationLocal);
		if (!localVersionFile.exists()) {
			// With no version file, only the parent directory is created and localVersion keeps
			// its current value.
			localVersionFile.getParentFile().mkdirs();
		} else {
			FileReader fr = null;
			try {
				fr = new FileReader(localVersionFile);
				BufferedReader br = new BufferedReader(fr);
				String line = br.readLine();
				// Only the first line is read; an empty file leaves localVersion unchanged.
				if (line != null)
					localVersion = Double.parseDouble(line);
	
			} catch (NumberFormatException ex) {
				System.err.println("Could not read version file " + versionLocationLocal);
				localVersion = null;
			} finally {
				if (fr != null)
					fr.close();
			}
		}
	}


	/*
	 * Returns true if this file has not been download before on this installation.
	 */
	public boolean isFirstUpdate() {
		// Reads the cache as it is without loading it, so it returns true before any call that
		// runs loadVersions, even if a version file exists.
		return localVersion == null;
	}

	/*
	 * Writes the local version.
	 */
	public void updateLocalVersion() throws IOException {
		// The cache is set first. The file is then replaced with the number as written by
		// String.valueOf, which loadVersions parses back with Double.parseDouble.
		localVersion = getRemoteVersion();
		File writeVersionTo = new File(versionLocationLocal);
		if (writeVersionTo.exists()) {
			writeVersionTo.delete();
		} else {
			writeVersionTo.getParentFile().mkdirs();
		}
		UpdateUtils.writeTextFile(writeVersionTo, String.valueOf(localVersion));
		
	}

	/*
	 * Set an alternate extraction file name
	 */
	public UpdateFile rewriteOutput(String inName, String outName) {
		this.in = inName;
		this.out = outName;
		// Returning this lets the call be chained onto the constructor.
		return this;
	}


}
