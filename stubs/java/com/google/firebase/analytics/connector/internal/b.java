package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Replacement for a Firebase library internal under its shrunk name: the checks an event or a user
 * property must pass before the analytics connector hands it on.
 */
public final class b {
    private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList("fcm", "frc", "fiam"));
    // A name starts with a letter, or an underscore for the libraries' own names, and holds at
    // most 40 letters, digits and underscores.
    private static final Pattern NAME = Pattern.compile("_?[A-Za-z][A-Za-z0-9_]{0,39}");
    private static final Pattern PARAM = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");

    private b() {
    }

    /** Only the Firebase libraries may log through the connector. */
    public static boolean a(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    public static boolean a(String name, Bundle params) {
        if (name == null || !NAME.matcher(name).matches()) {
            return false;
        }
        for (String key : params.keySet()) {
            if (!PARAM.matcher(key).matches()) {
                return false;
            }
        }
        return true;
    }

    /** The libraries' own events (a leading underscore) come from messaging only. */
    public static boolean a(String origin, String name, Bundle params) {
        return !name.startsWith("_") || origin.equals("fcm");
    }

    public static boolean b(String propertyName) {
        return propertyName != null && propertyName.length() <= 24 && NAME.matcher(propertyName).matches();
    }
}
