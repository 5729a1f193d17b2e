package org.norredex.launcher.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.norredex.launcher.WorkingDirectory;

public class UpdateFilePreview extends UpdateFile {
	/*
	 * Create a new UpdateFile with a name and list of files that should not
	 * be extracted
	 */
	public UpdateFilePreview(String name, String[] strings) {
		super(name, strings);
	}

	static String cookie = null;

	/**
	 * Takes the first six bytes of version.dat as twelve lowercase hex digits. A shorter file
	 * leaves zero bytes at the end, and read errors are only printed.
	 */
	private static String getCookie() {
		String norredexDir = WorkingDirectory.getWorkingDirectory().getPath();
		File f = new File(norredexDir, "version.dat");
		byte[] data = null;
		if (f.exists()) {
			try (FileInputStream fis = new FileInputStream(f)) {
				byte[] tdata = new byte[6];
				fis.read(tdata);
				data = tdata;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If no cookie was generated, we return an empty cookie
		return data == null ? "" : hexify(data);
	}

	private static String hexify(byte[] cookie) {
		StringBuilder s = new StringBuilder();
		for (byte b : cookie) {
			// "%02x" keeps two digits for negative bytes too, e.g. -1 gives "ff".
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}

	@Override
	protected String getURL() {
		// The cookie is sent as query parameter h of the download URL.
		return super.getURL() + "?h=" + getCookie();
	}

}
