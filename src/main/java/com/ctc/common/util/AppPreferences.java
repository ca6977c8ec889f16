/*
 * Wraps the default SharedPreferences with fixed keys for location sharing, track reporting,
 * continuous reporting and continuous locating, plus generic typed getters and setters. Every
 * write goes through apply. Each getInstance call wraps the same default preferences in a new
 * object.
 */
package com.ctc.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * 应用设置，保存在默认的SharedPreferences中；从未设置的频度或地址读出0
 */
public class AppPreferences {
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key) {
        // Returns a copy because the set that SharedPreferences returns must not be modified;
        // callers can edit the copy and pass it to putStringSet. A missing key gives an empty set.
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    public void put(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read that
        // follows already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
    }

    /**
     * A private int setter, used by the frequency and address setters below.
     */
    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setSharingLocation(boolean sharing) {
        put("sharing_location", sharing);
    }

    /**
     * Each key is a plain string literal repeated in its getter and its setter, so renaming a key
     * means changing both places.
     */
    public boolean isTrackReportOn() {
        return getBoolean("track_report_on", false);
    }

    public void setTrackReportOn(boolean on) {
        put("track_report_on", on);
    }

    /**
     * The int values are read with getInt, so a key stored with another type would throw
     * ClassCastException when read.
     */
    public int getTrackReportFrequency() {
        return prefs.getInt("track_report_frequency", 0);
    }

    public void setTrackReportFrequency(int frequency) {
        put("track_report_frequency", frequency);
    }

    public int getTrackReportAddress() {
        return prefs.getInt("track_report_address", 0);
    }

    public int getContinueReportAddress() {
        return prefs.getInt("continue_report_address", 0);
    }

    public void setContinueReportAddress(int address) {
        put("continue_report_address", address);
    }

    public int getContinueReportFrequency() {
        return prefs.getInt("continue_report_frequency", 0);
    }

    public void setContinueReportFrequency(int frequency) {
        put("continue_report_frequency", frequency);
    }

    public boolean isContinueLocateOn() {
        return getBoolean("continue_locate_on", false);
    }

    public void setContinueLocateOn(boolean on) {
        put("continue_locate_on", on);
    }

    public int getContinueLocateFrequency() {
        return prefs.getInt("continue_locate_frequency", 0);
    }

    public void setContinueLocateFrequency(int frequency) {
        put("continue_locate_frequency", frequency);
    }
}
