/*
 * Keeps saved login names and passwords per user ID in one shared instance, and stores them as a
 * JSON array in logins.json in the working directory. load merges the file into memory. setLogin,
 * removeLogin and readAndDeleteLastloginFile change only memory, and write replaces the file with
 * the current entries. Any change is therefore lost unless write follows.
 */
package org.norredex.launcher.accounts;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;

public class AccountLogins {

	private static final AccountLogins instance = new AccountLogins();

	public static AccountLogins getInstance() {
		return instance;
	}

	/**
	 * Ordered by when each user ID was first added, and write keeps that order. A later put for
	 * the same ID replaces the entry in its old place.
	 */
	private final LinkedHashMap<String, UserLogin> logins = new LinkedHashMap<>();

	private static File getLoginsFile() {
		return new File(WorkingDirectory.getWorkingDirectory(), "logins.json");
	}

	/** Adds the saved logins to those already taken in (e.g. from the lastlogin file). */
	public void load() {
		File loginsFile = getLoginsFile();

		if (loginsFile.isFile()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(loginsFile))) {
				UserLogin[] saved = new Gson().fromJson(reader, UserLogin[].class);

				if (saved != null) {
					for (UserLogin login : saved) {
						// Null entries and entries without an ID are skipped. A saved entry
						// replaces one already in memory with the same ID.
						if (login != null && login.getID() != null) {
							logins.put(login.getID(), login);
						}
					}
				}
			} catch (Exception e) {
				// A broken file is only printed and adds nothing, because the array is parsed
				// whole before any entry is taken.
				e.printStackTrace();
			}
		}
	}

	public void write() {
		File loginsFile = getLoginsFile();

		// An existing file that cannot be written is skipped without any message. Otherwise the
		// whole file is rewritten.
		if (!loginsFile.exists() || loginsFile.canWrite()) {
			try (BufferedWriter wr = new BufferedWriter(new FileWriter(loginsFile))) {
				new Gson().toJson(logins.values().toArray(new UserLogin[0]), wr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Collection<UserLogin> getLogins() {
		return logins.values();
	}

	public UserLogin getLogin(String userID) {
		return logins.get(userID);
	}

	public void setLogin(YggdrasilResponseAuth auth, String login, String password) {
		logins.put(auth.getUserID(), new UserLogin(auth.getUserID(), login, password));
	}

	public void removeLogin(String userID) {
		logins.remove(userID);
	}

	/**
	 * Takes the login of the older "lastlogin" file (first line the login name, second line the password)
	 * for the account of that name, then deletes the file.
	 *
	 * @return whether a login was taken in
	 */
	public boolean readAndDeleteLastloginFile(Accounts accs) {
		File lastLogin = new File(WorkingDirectory.getWorkingDirectory(), "lastlogin");

		if (!lastLogin.isFile()) {
			return false;
		}

		boolean changed = false;
		try {
			List<String> lines = Files.readAllLines(lastLogin.toPath(), StandardCharsets.UTF_8);

			if (lines.size() >= 2) {
				for (Account account : accs.getAccounts()) {
					// Names are compared ignoring case, and every account with that name gets the
					// entry.
					if (lines.get(0).equalsIgnoreCase(account.getUsername())) {
						logins.put(account.getUserID(), new UserLogin(account.getUserID(), lines.get(0), lines.get(1)));
						changed = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The file is deleted even when it had fewer than two lines or could not be read.
		lastLogin.delete();
		return changed;
	}
}
