/*
 * A checked exception for image writer failures that may keep an underlying cause. Because it
 * extends IOException, callers can catch it together with other I/O errors.
 */
package com.alvizo.imagesdk;

import java.io.IOException;

/**
 * An image or document file cannot be opened, configured, written or closed.
 */
public class ImageWriterException extends IOException {
    public ImageWriterException(String message) {
        super(message);
    }

    public ImageWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
