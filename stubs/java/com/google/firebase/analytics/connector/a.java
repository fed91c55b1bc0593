package com.google.firebase.analytics.connector;

import android.os.Bundle;

/**
 * Replacement for a Firebase library internal under its shrunk name: the analytics connector that
 * other Firebase libraries log events and user properties through.
 */
public interface a {
    void a(String origin, String name, Bundle params);

    void a(String origin, String propertyName, Object value);
}
