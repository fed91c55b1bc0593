package com.alvizo.sharpscan.camera;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A callback to interact with the application storage
 */
public interface DocumentStorage {
    /**
     * afterPage holds the page that new pages go after, and the implementation moves it to each
     * page it adds. Failures surface as IOException.
     */
    UUID[] saveImages(Context context, Uri[] imageUris, boolean erase, long order,
                      UUID documentId, UUID replacePage, AtomicReference<UUID> afterPage, boolean showDocument)
            throws IOException;

    File getCacheDirectory();
}
