// Stand-in for the rater library's RaterModel: what the exit/rate popup needs, set with chained
// setters.
package org.ringtone.apprater.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the context, more-apps address and preferences that AppRater's exit popup reads;
 * requestAppUrl and storeData keep nothing.
 */
public class RaterModel {
    private Context context;
    private String moreAppUrl;
    private SharedPreferences sharedPreferences;

    private RaterModel() {
    }

    public static RaterModel newRaterModel() {
        return new RaterModel();
    }

    public RaterModel context(Context context) {
        this.context = context;
        return this;
    }

    public RaterModel moreAppUrl(String moreAppUrl) {
        this.moreAppUrl = moreAppUrl;
        return this;
    }

    public RaterModel requestAppUrl(String requestAppUrl) {
        return this;
    }

    public RaterModel sharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        return this;
    }

    public RaterModel storeData(String storeData) {
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getMoreAppUrl() {
        return moreAppUrl;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
