/*
 * Key-value store held in memory as a Properties object and saved as a file in the app's private
 * files area. The constructor notes whether the file existed and loads it once. After that,
 * getValue, setValue, remove and clear change only memory until sync or close writes the whole
 * file. Each instance keeps its own copy, so with two instances on one file the last sync wins.
 */
package com.landicorp.android.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 记录数据
 */
public class SyncedSettings {
    private Properties p = new Properties();
    private String filepath;
    private boolean isFirstUse;
    private Context context;
    private boolean isLoad;

    /**
     * filepath is a bare file name that goes to openFileInput and openFileOutput, which reject
     * names containing path separators.
     */
    public SyncedSettings(Context context, String filepath) {
        this.filepath = filepath;
        this.context = context;
        // First use: the file did not exist yet when the object was built. sync sets it to
        // false.
        isFirstUse = !context.getFileStreamPath(filepath).exists();
        load();
    }

    private void load() {
        // load runs only from the constructor, so the guard just keeps it to a single read.
        if (isLoad) return;
        try {
            FileInputStream is = context.openFileInput(filepath);
            try {
                p.load(is);
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // isLoad is set even after an IOException, so the store goes on with whatever was read
        // before the error.
        isLoad = true;
    }

    public String fileName() {
        return filepath;
    }

    public boolean isFirstUse() {
        return isFirstUse;
    }

    public boolean isEmpty() {
        return p.isEmpty();
    }

    public boolean contains(String key) {
        return p.containsKey(key);
    }

    public void setValue(String key, String value) {
        // A null value becomes a removal because Properties, being a Hashtable, throws
        // NullPointerException for null values.
        if (value == null) {
            remove(key);
        } else {
            p.setProperty(key, value);
        }
    }

    public String getValue(String key) {
        return p.getProperty(key);
    }

    public void remove(String key) {
        p.remove(key);
    }

    public void clear() {
        p.clear();
    }

    public void sync() {
        FileOutputStream os;
        try {
            // MODE_PRIVATE replaces the whole file, and store writes every key after a comment
            // header.
            os = context.openFileOutput(filepath, Context.MODE_PRIVATE);
            try {
                p.store(os, "");
            } finally {
                os.close();
            }
            // isFirstUse is cleared only when the write succeeded. On an exception it keeps its
            // earlier value, and the error is only printed.
            isFirstUse = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        sync();
    }

}
