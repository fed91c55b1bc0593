/*
 * Declares saving with a force flag and task UUID, plus a busy check.
 */
package com.alvizo.sharpscan.doc;

import java.io.IOException;
import java.util.UUID;

/**
 * Interface of document store.
 */
public interface DocumentStore {

    void save(boolean force, UUID taskId) throws IOException;

    boolean isBusy();
}
