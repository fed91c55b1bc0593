package com.google.firebase.components;

import java.util.List;

/**
 * Replacement for a Firebase library internal under its shrunk name: a registrar that lists the
 * components of one library.
 */
public interface e {
    List<a<?>> getComponents();
}
