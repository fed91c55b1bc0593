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
     * newDocumentId is a holder the implementation may set. Failures surface as IOException.
     */
    UUID[] saveImages(Context context, Uri[] imageUris, boolean erase, long order,
                      UUID documentId, UUID parentId, AtomicReference<UUID> newDocumentId, boolean gallery)
            throws IOException;

    File getCacheDirectory();
}
