/*
 * Stores a license key string together with a weak reference to the Application, and keeps one
 * process-wide store in an enum singleton that holds whichever store was created first. The key
 * can be passed directly, taken from a string resource, or read by loadLicenseKey as the first
 * line of a UTF-16 text asset. Callers that need the Application go through getApplication, which
 * fails once it has been garbage collected.
 */
package com.alvizo.imagesdk;

import android.app.Application;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

class LicenseStore {
    /**
     * A weak reference does not keep the Application reachable; once it is collected,
     * getApplication throws IllegalStateException instead of returning null.
     */
    private final WeakReference<Application> applicationRef;
    private final String licenseKey;

    LicenseStore(@NonNull Application application, String licenseKey) {
        this.applicationRef = new WeakReference<>(application);
        this.licenseKey = licenseKey;
    }

    LicenseStore(@NonNull Application application, @StringRes int licenseResId) {
        this(application, application.getString(licenseResId));
    }

    @NonNull
    Application getApplication() {
        Application application = applicationRef.get();
        if (application == null) {
            throw new IllegalStateException("License has null Application reference");
        }
        return application;
    }

    String getLicenseKey() {
        return licenseKey;
    }

    /*package*/ /*internal*/ enum LicenseHolder {
        INSTANCE;

        private LicenseStore license;
        LicenseHolder() { }

        public void initialize(@NonNull Application application, String licenseKey) {
            // Only the first call stores a license; later calls while one is set are ignored, even
            // when they pass a different key.
            if (license == null) {
                synchronized (this) {
                    license = new LicenseStore(application, licenseKey);
                }
            }
        }

        synchronized public LicenseStore getLicense() {
            return license;
        }
    }

    /* package */ static @Nullable
    String loadLicenseKey(@NonNull Application application){
        final AssetManager assets = application.getAssets();
        // try-with-resources closes the stream on every path; a missing asset or read error is
        // logged and yields null, and an empty file also yields null from readLine.
        try (InputStream licenseStream = assets.open("alvizo/scanning/key.txt")) {
            // Read first line
            BufferedReader reader = new BufferedReader(new InputStreamReader(licenseStream, "UTF-16"));
            return reader.readLine();
        } catch (IOException e) {
            Log.e("ImageSDK", "Cannot read license file from assets");
            return null;
        }
    }
}
