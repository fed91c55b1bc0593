package com.google.firebase.components;

/**
 * Replacement for a Firebase library internal: a component needs an interface that no component
 * provides.
 */
public class MissingDependencyException extends RuntimeException {
    public MissingDependencyException(String message) {
        super(message);
    }
}
