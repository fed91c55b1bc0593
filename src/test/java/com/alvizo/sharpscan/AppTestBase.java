package com.alvizo.sharpscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvizo.imagesdk.ImageSdkLibrary;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Robolectric makes a new SharpScanApp for every test in one JVM, and the app refuses a second
 * instance while the static one is set: each test drops it, and the image SDK's licence, when it
 * ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static SharpScanApp app() {
        return (SharpScanApp) RuntimeEnvironment.getApplication();
    }

    /** Tests begin behind the licence, with a key of their own. */
    protected static void loadLicence() {
        ImageSdkLibrary.load(app(), "test licence");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background work posts its results there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
            idle();
        }
    }

    @After
    public void dropAppAndLicence() throws Exception {
        final Field instance = SharpScanApp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final Field license = Class.forName("com.alvizo.imagesdk.LicenseStore$LicenseHolder").getDeclaredField("license");
        license.setAccessible(true);
        license.set(Class.forName("com.alvizo.imagesdk.LicenseStore$LicenseHolder").getEnumConstants()[0], null);
    }
}
