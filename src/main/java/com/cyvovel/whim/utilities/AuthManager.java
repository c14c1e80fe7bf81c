/*
 * Keeps one process-wide current user. The first sharedManager call creates the manager, and its
 * constructor loads the user saved as JSON under "user" in the "preferences" file. save only swaps
 * the in-memory user, so saveCurrentUser must follow it to persist the change.
 */
package com.cyvovel.whim.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvovel.whim.models.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User management for the current user
 */
public class AuthManager {
    private static AuthManager sharedMyManager = null;
    public User currentUser = new User();

    public static AuthManager sharedManager() {
        if (sharedMyManager == null) {
            sharedMyManager = new AuthManager();
        }
        return sharedMyManager;
    }

    private AuthManager() {
        getSavedCurrentUser();
    }

    public void save(User user) {
        this.currentUser = user;
    }

    /**
     * Persists the current user to shared preferences.
     */
    public void saveCurrentUser() {
        Context c = StaticContext.getAppContext();
        SharedPreferences prefs = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the fields that User.toJSON writes survive a reload, so location and favorite come
        // back cleared.
        editor.putString("user", this.currentUser.toJSON().toString());
        editor.apply();
    }

    public User getSavedCurrentUser() {
        Context c = StaticContext.getAppContext();
        SharedPreferences prefs = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        try {
            // With nothing saved, the empty string fails to parse and the blank default user is
            // kept.
            JSONObject userInfo = new JSONObject(prefs.getString("user", ""));
            this.currentUser.importJSON(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.currentUser;
    }

    public boolean isAuthenticated() {
        // toJSON does not write a null accessToken, so a user saved without one reloads
        // unauthenticated.
        return this.currentUser != null && this.currentUser.accessToken != null;
    }

}
