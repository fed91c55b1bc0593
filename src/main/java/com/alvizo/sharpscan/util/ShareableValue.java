/*
 * Passes an object reference through a Bundle or Parcel without serialising it, by wrapping it in
 * a Binder whose owner holds the object. Senders use putShareable, writeShareable or the
 * Parcelable itself. Receivers use getShareable, readShareable or CREATOR; each recovers the owner
 * from the binder and returns its value. The object only comes back when the binder read is the
 * same local Binder instance, as within one process; otherwise the type check or cast fails.
 */
package com.alvizo.sharpscan.util;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.BundleCompat;
import android.util.Log;

public class ShareableValue implements Parcelable {
    private static final String TAG = "SharpScan";

    /**
     * Each wrapper has its own binder. While the binder is referenced, it keeps the wrapper, and
     * so the value, reachable.
     */
    private final ShareableBinder mBinder = new ShareableBinder();
    private final Object mValue;

    /**
     * As an inner class, the binder holds a reference to its wrapper, which getOwner returns.
     */
    private class ShareableBinder extends Binder {
        ShareableValue getOwner() {
            return ShareableValue.this;
        }
    }

    protected ShareableValue(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    public static Object fromParcelable(Parcelable p) {
        // p must be a ShareableValue; any other Parcelable throws ClassCastException.
        return p == null ? null : ((ShareableValue) p).getValue();
    }

    public static Parcelable toParcelable(Object value) {
        return value == null ? null : new ShareableValue(value);
    }

    public static void putShareable(Bundle bundle, String key, Object value) {
        if (value != null) {
            ShareableValue sv = new ShareableValue(value);
            // BundleCompat stores the binder on every API level. A null value clears the key so a
            // stale binder is not read later.
            BundleCompat.putBinder(bundle, key, sv.mBinder);
        } else {
            bundle.remove(key);
        }
    }

    public static Object getShareable(Bundle bundle, String key) {
        IBinder b = BundleCompat.getBinder(bundle, key);
        if (b == null) {
            return null;
        }
        // A binder from another process arrives as a proxy rather than a ShareableBinder, so the
        // value can't be recovered and null is returned.
        if (!(b instanceof ShareableBinder)) {
            Log.w(TAG, "Incompatible binder type " + b.getClass().getName());
            return null;
        }
        ShareableBinder sb = (ShareableBinder)b;
        return sb.getOwner().getValue();
    }

    public static void writeShareable(Parcel out, Object value) {
        if (value == null) {
            out.writeStrongBinder(null);
        } else {
            ShareableValue sv = new ShareableValue(value);
            out.writeStrongBinder(sv.mBinder);
        }
    }

    public static Object readShareable(Parcel in) {
        // Unlike getShareable, there is no type check here: a foreign binder throws
        // ClassCastException.
        ShareableBinder sb = (ShareableBinder) in.readStrongBinder();
        return sb == null ? null : sb.getOwner().getValue();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mBinder isn't null
        dest.writeStrongBinder(mBinder);
    }

    @Override
    public int describeContents() {
        // Only a binder is written; there are no file descriptors to flag.
        return 0;
    }

    public static final Parcelable.Creator<ShareableValue> CREATOR =
            new Parcelable.Creator<ShareableValue>() {
                @Override
                public ShareableValue createFromParcel(Parcel parcel) {
                    try {
                        // A binder that isn't a ShareableBinder makes the cast throw, which is
                        // caught and turned into null.
                        ShareableBinder sb = (ShareableBinder)parcel.readStrongBinder();
                        return sb.getOwner();
                    } catch (ClassCastException ex) {
                        Log.w(TAG, "Cannot read ShareableValue from Parcel", ex);
                        return null;
                    }
                }

                @Override
                public ShareableValue[] newArray(int size) {
                    return new ShareableValue[size];
                }
            };
}
