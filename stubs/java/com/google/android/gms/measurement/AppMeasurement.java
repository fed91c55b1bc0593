package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Google's AppMeasurement (an analytics service, not served here): it writes what it
 * is given to the log instead of sending it.
 */
public class AppMeasurement {
    private static AppMeasurement instance;

    /**
     * The context is ignored here, while the real getInstance uses it to reach the app.
     */
    public static synchronized AppMeasurement getInstance(Context context) {
        if (instance == null) {
            instance = new AppMeasurement();
        }
        return instance;
    }

    public void logEventInternal(String origin, String name, Bundle params) {
        Log.i("AppMeasurement", "event " + origin + " " + name + " " + params);
    }

    public void setUserPropertyInternal(String origin, String name, Object value) {
        Log.i("AppMeasurement", "property " + origin + " " + name + "=" + value);
    }
}
