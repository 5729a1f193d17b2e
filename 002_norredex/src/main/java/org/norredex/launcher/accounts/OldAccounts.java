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
import java.util.LinkedHashMap;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.mojang.YggdrasilResponseAuth;

public class OldAccounts implements ComboBoxModel {

    static final OldAccounts instance = new OldAccounts();

    public static OldAccounts getInstance() {
        return instance;
    }

    LinkedHashMap<String, YggdrasilResponseAuth> accounts = new LinkedHashMap<String, YggdrasilResponseAuth>();
    private String selected;

    public void write() {
        try {
            File accountsFile = new File(WorkingDirectory.getWorkingDirectory(), "accounts.json");
            if (accountsFile.exists() && !accountsFile.canWrite()) {
                return;
            }
            try (BufferedWriter wr = new BufferedWriter(
                    new FileWriter(accountsFile))) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setPrettyPrinting();
                final Gson gson = gsonBuilder.create();
                gson.toJson(OldAccounts.this, wr);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load() throws FileNotFoundException {
        File accountsFile = new File(WorkingDirectory.getWorkingDirectory(),
                "accounts.json");

        if (!accountsFile.isFile()) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(
                new FileReader(accountsFile))) {

            OldAccounts accs = new Gson().fromJson(reader, OldAccounts.class);
            if (accs != null) {
                accounts = accs.accounts;
                if (!accounts.isEmpty()) {
                    this.selected = ((YggdrasilResponseAuth) getElementAt(0)).getUserID();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Collection<YggdrasilResponseAuth> getAccounts() {
        return accounts.values();
    }

    @Override
    public void addListDataListener(ListDataListener l) {
    }

    @Override
    public Object getElementAt(int index) {
        ArrayList<String> l = new ArrayList<String>(accounts.keySet());
        if (index >= l.size()) {
            return null;
        }
        return accounts.get(l.get(index));
    }

    @Override
    public int getSize() {
        return accounts.size();
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
    }

    @Override
    public Object getSelectedItem() {
        if ((this.selected == null) && (!this.accounts.isEmpty())) {
            for (YggdrasilResponseAuth a : this.accounts.values()) {
                if (a.isValid()) {
                    this.selected = a.getUserID();
                }
            }
            if (this.selected == null) {
                this.selected = ((YggdrasilResponseAuth) this.accounts.values().iterator().next()).getUserID();
            }
        }
        return ((this.selected != null) && (!this.accounts.isEmpty()))
                ? this.accounts.get(this.selected) : null;
    }

    @Override
    public void setSelectedItem(Object item) {
        this.selected = ((YggdrasilResponseAuth) item).getUserID();
    }
}
