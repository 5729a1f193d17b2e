/*
 * Keeps the launcher's saved accounts in an insertion-ordered map keyed by user ID, mirrors them
 * into a JavaFX observable list, and stores them as pretty-printed JSON in accounts.json in the
 * working directory. Gson tags each account with a "type" field so the right Account subtype is
 * rebuilt on reading. load fills the map from the file and falls back to an older layout of
 * YggdrasilResponseAuth entries, which it wraps as YggdrasilAccount. putOrUpdate and removeID
 * rebuild the list and rewrite the file; reorder rewrites the file.
 */
package org.norredex.launcher.accounts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.IOUtils;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.microsoft.MicrosoftAccount;
import org.norredex.launcher.mojang.YggdrasilAccount;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;

public class Accounts {

	private static final Accounts instance = new Accounts();

	public static Accounts getInstance() {
		return instance;
	}

	private LinkedHashMap<String, Account> accounts = new LinkedHashMap<>();
	private ObservableList<Account> list = FXCollections.observableArrayList();
	private Gson gson;

	public Accounts() {
		// The "type" property names the subtype, so only the two registered classes can be read or
		// written.
		RuntimeTypeAdapterFactory<Account> accountAdapter = RuntimeTypeAdapterFactory.of(Account.class, "type")
				.registerSubtype(YggdrasilAccount.class, "YggdrasilAccount")
				.registerSubtype(MicrosoftAccount.class, "MicrosoftAccount");
		gson = new GsonBuilder().registerTypeAdapterFactory(accountAdapter).setPrettyPrinting().create();
	}

	public void write() {
		try {
			File accountsFile = new File(WorkingDirectory.getWorkingDirectory(), "accounts.json");

			// A file that exists but is not writable is skipped; errors are printed rather than
			// thrown.
			if (!accountsFile.exists() || accountsFile.canWrite()) {
				BufferedWriter wr = null;
				try {
					wr = new BufferedWriter(new FileWriter(accountsFile));
					gson.toJson(new LinkedHashMap<String, Account>(accounts), new TypeToken<Map<String, Account>>() {
					}.getType(), wr);
				} finally {
					if (wr != null)
						wr.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void load() throws FileNotFoundException {

		File accountsFile = new File(WorkingDirectory.getWorkingDirectory(), "accounts.json");

		if (accountsFile.isFile()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(accountsFile));
				Map<String, Account> accs = gson.fromJson(reader, new TypeToken<Map<String, Account>>() {
				}.getType());

				// Entries without a user ID are dropped; loaded entries are added to whatever is
				// already in the map, replacing equal keys.
				if (accs != null) {
					for (Map.Entry<String, Account> entry : accs.entrySet()) {
						Account value = entry.getValue();
						if (value.getUserID() != null) {
							accounts.put(entry.getKey(), value);
						}
					}
				}
				list.clear();
				list.addAll(accounts.values());
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				IOUtils.closeQuietly(reader);

				// Reached when the typed parse fails, for example on the old layout; the same file
				// is read again as OldAccounts with a plain Gson.
				try {
					// Loading from old accounts file
					reader = new BufferedReader(new FileReader(accountsFile));
					OldAccounts accs = new Gson().fromJson(reader, OldAccounts.class);

					if (accs != null) {
						for (Map.Entry<String, YggdrasilResponseAuth> entry : accs.accounts.entrySet()) {
							YggdrasilResponseAuth value = entry.getValue();
							if (value.getUserID() != null) {
								accounts.put(entry.getKey(), new YggdrasilAccount(value));
							}
						}
					}
					list.clear();
					list.addAll(accounts.values());
					reader.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					IOUtils.closeQuietly(reader);
				}
			}
		}
	}

	public void putOrUpdate(Account auth) {
		// removeID drops any entry with this user ID, whatever its key, and also writes, so this
		// call writes the file twice.
		removeID(auth.getUserID());
		accounts.put(auth.getUserID(), auth);

		list.clear();
		list.addAll(accounts.values());
		write();
	}

	public void removeID(String userID) {
		// userID must not be null.
		accounts.values().removeIf(auth -> userID.equals(auth.getUserID()));

		list.clear();
		list.addAll(accounts.values());
		write();
	}

	public Account getAccountID(String userID) {
		for (Account auth : accounts.values()) {
			if (userID.equals(auth.getUserID())) {
				return auth;
			}
		}

		return null;
	}

	public ObservableList<Account> getAccounts() {
		return list;
	}

	/**
	 * Position follows key order; a negative index throws.
	 */
	public String getAccountName(int i) {
		ArrayList<String> l = new ArrayList<>(accounts.keySet());

		if (i >= l.size()) {
			return null;
		}

		return l.get(i);
	}

	/**
	 * Moves one account to a new position. Keys A,B,C with from 0 and to 2: A is skipped, B and C
	 * are copied, and A is appended, giving B,C,A.
	 */
	public void reorder(int fromIndex, int toIndex) {

		try {
			if (this.accounts.size() > 1) {
				Account movedFrom = getModelItem(fromIndex);

				if (movedFrom != null) {
					LinkedHashMap<String, Account> accounts = new LinkedHashMap<String, Account>();
					int idx = 0;
					Iterator<Map.Entry<String, Account>> it = this.accounts.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Account> entry = it.next();
						if (movedFrom != null) {
							// With from 2 and to 0, C is put first; when C is met again, putting
							// its key leaves it in place, giving C,A,B.
							if (idx == toIndex) {
								accounts.put(movedFrom.getUserID(), movedFrom);
								movedFrom = null;
								idx++;
							}
						}

						// Skips the moved account's old slot without counting it, so later slots
						// keep their target positions.
						if (entry.getValue() == movedFrom)
							continue;
						accounts.put(entry.getKey(), entry.getValue());
						idx++;
					}
					// Accounts added at the end
					if (movedFrom != null) {
						accounts.put(movedFrom.getUserID(), movedFrom);
					}
					this.accounts = accounts;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		write();
	}

	public Account getModelItem(int index) {
		ArrayList<String> l = new ArrayList<>(accounts.keySet());

		if (index >= l.size()) {
			return null;
		}

		return accounts.get(l.get(index));
	}

	public int getItemCount() {
		return accounts.size();
	}

}
