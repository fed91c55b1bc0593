/*
 * Connector that forwards events and user properties to AppMeasurement after checks, built lazily
 * once and shared through a static field. Event logging runs three internal.b checks in order and
 * returns silently at the first false. User properties check the origin and the name, then
 * restrict two specific names to two origins. Rejected calls produce no error and no return value.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a {
  private static volatile a instance = null;

  @VisibleForTesting
  private final Map<String, Object> c;
  private final AppMeasurement a;

  private b(AppMeasurement appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    a = appMeasurement;
    c = new ConcurrentHashMap();
  }

  @KeepForSdk
  public static a a(Context context) {
    // A null context, or one whose getApplicationContext returns null, fails here before any
    // locking.
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking; instance is volatile so a thread that skips the lock sees a fully
    // built instance. Only the first caller's context is used.
    if (instance == null) {
      synchronized (a.class) {
        if (instance == null) {
          instance = new b(AppMeasurement.getInstance(context));
        }
      }
    }
    return instance;
  }

  @Override
  @KeepForSdk
  public void a(String clientOrigin, String name, Bundle bundle) {
    // A null bundle becomes an empty one, so the checks and logEventInternal always receive a
    // Bundle.
    if (bundle == null) {
      bundle = new Bundle();
    }
    if (!(com.google.firebase.analytics.connector.internal.b.a(clientOrigin))) {
      return;
    }

    if (!(com.google.firebase.analytics.connector.internal.b.a(name, bundle))) {
      return;
    }

    if (!(com.google.firebase.analytics.connector.internal.b.a(clientOrigin, name, bundle))) {
      return;
    }
    a.logEventInternal(clientOrigin, name, bundle);
  }

  @Override
  @KeepForSdk
  public void a(String clientOrigin, String propertyName, Object propertyValue) {
    if (!(com.google.firebase.analytics.connector.internal.b.a(clientOrigin))) {
      return;
    }

    if (!(com.google.firebase.analytics.connector.internal.b.b(propertyName))) {
      return;
    }

    // Property names _ce1 and _ce2 are passed on only from origins fcm or frc; for example, origin
    // app with _ce1 returns without setting anything.
    if (((propertyName.equals("_ce1")) || (propertyName.equals("_ce2"))) && ((!(clientOrigin.equals("fcm"))) && (!(clientOrigin.equals("frc"))))) {
        return;
    }
    a.setUserPropertyInternal(clientOrigin, propertyName, propertyValue);
  }
}
