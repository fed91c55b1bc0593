/*
 * Captures the application and license key from a LicenseStore at construction, so every subclass
 * instance keeps both in final fields.
 */
package com.alvizo.imagesdk;

import android.app.Application;
import android.support.annotation.Keep;

/** Base instance of SDK classes. */
class ImageSdkInstance {

    @Keep final Application application;
    @Keep final String licenseKey;

    ImageSdkInstance(final LicenseStore config) {
        super();
        this.application = config.getApplication();
        this.licenseKey = config.getLicenseKey();
    }
}
