/*
 * Requests runtime permissions one at a time and routes each system result to the callback of the
 * request that caused it. requestPermission gives each request a code and stores the permission
 * and callback under it, and it may show a rationale dialog before asking. The activity must
 * forward its onRequestPermissionsResult arguments to the method of the same name here, which
 * looks up the code, removes it and calls back. Permissions that were asked for are remembered, so
 * getPermissionStatus can spot a lasting refusal.
 */
package com.alvizo.sharpscan.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.AppCompatActivity;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.widget.AlertDialogFragmentBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionHelper {
    /**
     * Codes start at 101, because incrementAndGet runs before first use. They return to 101
     * whenever no request is pending.
     */
    private final AtomicInteger requestCodes = new AtomicInteger(100);
    private final SparseArrayCompat<PendingRequest> pendingRequests = new SparseArrayCompat<>();
    /**
     * Permissions asked for in this process.
     */
    private final Set<String> askedPermissions = new HashSet<>();

    public static interface PermissionCallback {
        void onPermissionResult(String permission, boolean granted);
    }

    private class PendingRequest {
        public final String permission;
        public final PermissionCallback callback;

        public PendingRequest(String permission, PermissionCallback callback) {
            this.permission = permission;
            this.callback = callback;
        }
    };

    /**
     * Returns the new code, or -1 when the permission is already granted, in which case the
     * callback has already run with true.
     */
    public int requestPermission(final AppCompatActivity activity, final String permission, String message, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            final int requestCode = requestCodes.incrementAndGet();
            final Runnable requestTask = new Runnable() {
                @Override
                public void run() {
                    askedPermissions.add(permission);
                    ActivityCompat.requestPermissions(activity,
                            new String[] {permission}, requestCode);
                }
            };
            // Stored before the request goes out, so the result finds its entry under this code.
            pendingRequests.put(requestCode, new PendingRequest(permission, callback));
            if (message != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Show message and request after OK pressed
                final ApplicationInfo activityInfo = activity.getApplicationInfo();
                AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
                builder.setTitleId(R.string.app_name);
                builder.setIconId(activityInfo.icon);
                builder.setMessage(message);
                builder.setButton(0, R.string.button_ok, new AlertDialogFragmentBuilder.DismissListener(requestTask));
                builder.show(activity.getSupportFragmentManager(), "about");
            } else {
                requestTask.run();
            }
            return requestCode;
        } else {
            // Permission already granted
            callback.onPermissionResult(permission, true);
        }
        return -1;
    }

    public int requestPermissionWithRationaleRes(AppCompatActivity activity, String permission, int message, PermissionCallback callback) {
        return requestPermission(activity, permission, activity.getString(message), callback);
    }

    /**
     * True only when the code is pending and the arrays contain its permission. The entry is
     * removed before the lookup, so a result lacking the permission drops the request without a
     * callback. Unknown codes give false, and the caller can pass them on.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PendingRequest request = pendingRequests.get(requestCode);
        if (request != null) {
            pendingRequests.delete(requestCode);
            if (pendingRequests.size() == 0) {
                requestCodes.set(100);
            }
            final int result = resultFor(request.permission, permissions, grantResults);
            if (result != Integer.MIN_VALUE) {
                request.callback.onPermissionResult(request.permission, result == PackageManager.PERMISSION_GRANTED);
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the result at the permission's first index, or Integer.MIN_VALUE when it is absent.
     * Example: {CAMERA, RECORD_AUDIO} with {0, -1} gives -1, PERMISSION_DENIED, for RECORD_AUDIO.
     * Arrays of unequal length throw.
     */
    public static int resultFor(String permission, String[] permissions, int[] grantResults) {
        if (permissions.length != grantResults.length) {
            throw new IllegalArgumentException("Permissions and results have different length");
        }
        final int indexOf = Arrays.asList(permissions).indexOf(permission);
        if (indexOf != -1) {
            return grantResults[indexOf];
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Reads askedPermissions from the shared instance, so requests made through any other instance
     * never lead to status 2.
     */
    public static int getPermissionStatus(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // 0 means granted and 1 not granted. 2 means refused for good: asked before, and the
            // system shows no rationale for asking again, so a new request would change nothing.
            return getInstance().askedPermissions.contains(permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? 2 : 1;
        }
        return 0;
    }

    public static PermissionHelper getInstance() {
        return SingletonHolder.HOLDER.instance;
    }

    /**
     * The instance is built when the enum is first used, on the first getInstance call, and the
     * JVM creates it only once.
     */
    private enum SingletonHolder {
        HOLDER;
        final PermissionHelper instance = new PermissionHelper();
    }
}
