/*
 * Counts AppMeasurement log lines to check that the connector is expected to pass on the first
 * three calls and drop the six after them.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.alvizo.sharpscan.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ConnectorTest extends AppTestBase {

    /**
     * The AppMeasurement stub writes one line under this tag per event or property. The count is
     * cumulative, so expecting 3 again at the end means none of the six wrote.
     */
    private static int measured() {
        return ShadowLog.getLogsForTag("AppMeasurement").size();
    }

    @Test
    public void checkedEventsAndPropertiesReachMeasurementOthersAreDropped() {
        final a connector = b.a(RuntimeEnvironment.getApplication());
        final Bundle params = new Bundle();
        params.putString("item_id", "page");
        connector.a("fcm", "_cmp", params);
        connector.a("fiam", "open_doc", params);
        connector.a("fcm", "_ce1", (Object) "x");
        assertEquals(3, measured());

        // The six differ from accepted calls by: an origin outside fcm, frc and fiam; an
        // underscore event from fiam; a name led by a digit; a key with a space; an underscore
        // property from fiam; a property name over 24 characters.
        connector.a("somebody", "open_doc", params);
        connector.a("fiam", "_cmp", params);
        connector.a("fiam", "9lives", params);
        final Bundle bad = new Bundle();
        bad.putString("bad key", "x");
        connector.a("fcm", "open_doc", bad);
        connector.a("fiam", "_ce1", (Object) "x");
        connector.a("fcm", "a_property_name_over_24_chars", (Object) "x");
        assertEquals(3, measured());
    }
}
