package com.google.firebase.a;

/**
 * Replacement for a Firebase library internal under its shrunk name: the event subscriber
 * interface that the component container registers its event bus under.
 */
public interface d {
}
