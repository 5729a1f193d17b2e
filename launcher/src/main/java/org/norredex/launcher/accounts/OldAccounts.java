/*
 * Keeps saved login sessions in an insertion-ordered map keyed by user ID, serves them to a Swing
 * combo box, and stores them as pretty-printed JSON in accounts.json under the working directory.
 * load replaces the map from that file and selects its first entry. putOrUpdate, removeID and
 * reorder each change the map and then rewrite the file. Index-based methods copy the key set into
 * a list on every call, so positions follow the map's iteration order. The listener methods are
 * empty, so no view is told about changes.
 */
package org.norredex.launcher.accounts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

import org.apache.commons.io.IOUtils;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;

public class OldAccounts implements ComboBoxModel {

	/**
	 * Single shared instance created at class load; Gson skips static fields, so it is not written
	 * to the JSON.
	 */
	static final OldAccounts instance = new OldAccounts();

	public static OldAccounts getInstance() {
		return instance;
	}

	/**
	 * Iteration order of this map is the display order used by getElementAt, getAccountName and
	 * reorder.
	 */
	LinkedHashMap<String, YggdrasilResponseAuth> accounts = new LinkedHashMap<>();
	/**
	 * Holds a user ID, not an account object; getSelectedItem resolves it through the map, so an
	 * ID with no matching key yields null.
	 */
	private String selected;

	public void write() {
		try {
			File accountsFile = new File(WorkingDirectory.getWorkingDirectory(), "accounts.json");
			// When the file exists but is not writable, nothing is written and no error is
			// reported; every exception is printed rather than thrown.
			if (!accountsFile.exists() || accountsFile.canWrite()) {
				BufferedWriter wr = null;
				try {
					wr = new BufferedWriter(new FileWriter(accountsFile));
					new GsonBuilder().setPrettyPrinting().create().toJson(this, wr);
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
		// With no file the current map is left as it is; despite the throws clause, read and parse
		// errors are caught and printed.
		if (accountsFile.isFile()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(accountsFile));
				OldAccounts accs = new Gson().fromJson(reader, OldAccounts.class);
				if (accs != null) {
					// Only the map is taken from the parsed object; the stored selection is
					// ignored and reset to the first entry.
					accounts = accs.accounts;
					if (!accounts.isEmpty()) {
						selected = ((YggdrasilResponseAuth) getElementAt(0)).getUserID();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
	}

	public void putOrUpdate(YggdrasilResponseAuth auth) {
		// putIfAbsent keeps the existing object and its position, so callers holding that object
		// see the merged values from update.
		YggdrasilResponseAuth old = accounts.putIfAbsent(auth.getUserID(), auth);
		if (old != null) {
			old.update(auth);
		}
		write();
	}

	public void removeID(String userID) {
		// Matches on each value's user ID rather than on the key, so every entry whose account
		// carries that ID is removed; a null userID throws.
		Iterator<YggdrasilResponseAuth> it = accounts.values().iterator();
		while (it.hasNext()) {
			YggdrasilResponseAuth auth = it.next();
			if (userID.equals(auth.getUserID())) {
				it.remove();
			}
		}
		write();
	}

	public YggdrasilResponseAuth getAccountID(String userID) {
		Iterator<YggdrasilResponseAuth> it = accounts.values().iterator();
		while (it.hasNext()) {
			YggdrasilResponseAuth auth = it.next();
			if (userID.equals(auth.getUserID())) {
				return auth;
			}
		}
		return null;
	}

	public Collection<YggdrasilResponseAuth> getAccounts() {
		return accounts.values();
	}

	/**
	 * Linear scan by username, returning the first match in map order or null.
	 */
	public YggdrasilResponseAuth getAccount(String name) {
		Iterator<YggdrasilResponseAuth> it = accounts.values().iterator();
		while (it.hasNext()) {
			YggdrasilResponseAuth auth = it.next();
			if (name.equals(auth.getUsername())) {
				return auth;
			}
		}
		return null;
	}

	@Override
	public void addListDataListener(ListDataListener listener) {
	}

	@Override
	public Object getElementAt(int index) {
		ArrayList<String> l = new ArrayList<>(accounts.keySet());
		// An index at or past the size returns null, while a negative index throws from the list
		// lookup.
		if (index >= l.size()) {
			return null;
		}
		return accounts.get(l.get(index));
	}

	public String getAccountName(int i) {
		ArrayList<String> l = new ArrayList<>(accounts.keySet());
		if (i >= l.size()) {
			return null;
		}
		return l.get(i);
	}

	@Override
	public int getSize() {
		return accounts.size();
	}

	@Override
	public void removeListDataListener(ListDataListener listener) {
	}

	@Override
	public Object getSelectedItem() {
		// Lazy selection: the loop does not break, so the last valid account wins; if none is
		// valid, the first entry is used. With A invalid, B valid and C valid, C is selected.
		if (selected == null && !accounts.isEmpty()) {
			for (YggdrasilResponseAuth a : accounts.values()) {
				if (a.isValid()) {
					selected = a.getUserID();
				}
			}
			if (selected == null) {
				selected = accounts.values().iterator().next().getUserID();
			}
		}
		return selected == null || accounts.isEmpty() ? null : accounts.get(selected);
	}

	@Override
	public void setSelectedItem(Object item) {
		// Any item that is not a YggdrasilResponseAuth throws a ClassCastException, and null
		// throws a NullPointerException.
		selected = ((YggdrasilResponseAuth) item).getUserID();
	}

	/**
	 * Rebuilds the map with the entry at fromIndex placed at toIndex. For A,B,C moving 0 to 2, A
	 * is skipped, B and C take positions 0 and 1, and A is appended at the end, giving B,C,A. For
	 * 2 to 0, C is placed first, then A and B, and C's later put keeps its earlier position,
	 * giving C,A,B.
	 */
	public void reorder(int fromIndex, int toIndex) {

		try {
			if (this.accounts.size() > 1) {
				YggdrasilResponseAuth movedFrom = (YggdrasilResponseAuth) getElementAt(fromIndex);

				if (movedFrom != null) {
					LinkedHashMap<String, YggdrasilResponseAuth> accounts = new LinkedHashMap<String, YggdrasilResponseAuth>();
					int idx = 0;
					Iterator<Map.Entry<String, YggdrasilResponseAuth>> it = this.accounts.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, YggdrasilResponseAuth> entry = it.next();
						// Once the moved entry has been placed, movedFrom is null, so its original
						// slot is no longer skipped; re-putting an existing key does not move it
						// in a LinkedHashMap.
						if (movedFrom != null) {
							if (idx == toIndex) {
								accounts.put(movedFrom.getUserID(), movedFrom);
								movedFrom = null;
								idx++;
							}
						}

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

		// Runs even when nothing moved or the rebuild failed, so the file always mirrors the
		// current map.
		write();
	}

}
