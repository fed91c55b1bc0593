/*
 * Worker thread that runs page and document jobs against one image SDK processing instance,
 * created when the thread starts and destroyed when it finishes. Public methods post numbered
 * commands through sendCommand, and processCommand dispatches each by number on the worker.
 */
package com.alvizo.sharpscan.doc;

import android.util.Log;

import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.sharpscan.util.WorkerThread;

public class ProcessPagesThread extends WorkerThread {
    private ImageProcessing processing;

    public ProcessPagesThread() {
        super("ProcessPagesThread");
    }

    @Override
    protected void onThreadStarted() {
        // On failure, processing stays null, and command 2 then passes null to
        // processInBackground.
        try {
            this.processing = new ImageSdkLibrary().newProcessingInstance();
        } catch (Exception e) {
            Log.e("SharpScan", "Cannot create SDK processing instance");
        }
    }

    @Override
    protected void onThreadFinished() {
        if (this.processing != null) {
            this.processing.destroy();
            // Nulling the field keeps a repeated finish from destroying the instance twice.
            this.processing = null;
        }
    }

    // Commands: 1 - update page preview, 2 - process page, 3 - reload document, 4 - run task
    @Override
    protected Runnable processCommand(int command, Object arg) {
        switch (command) {
            case 1:
                ((ScanDocPage)arg).updatePreview();
                // Only this command calls completeCommand here; the others return a Runnable or
                // nothing.
                this.completeCommand(command, arg);
                return null;

            case 2:
                return ((ScanDocPage)arg).processInBackground(this.processing);

            case 3:
                ((ScanDocument)arg).reloadIfNeeded();
                return null;

            case 4:
                return (Runnable)arg;
            }
        return null;
    }

    public void processPage(ScanDocPage page) {
        // The third sendCommand argument is 1 for immediate and 0 otherwise; processPage and
        // postTask always pass 1.
        this.sendCommand(1, page, 1, false);
    }

    public void renderPage(ScanDocPage page, boolean immediate) {
        this.sendCommand(2, page, immediate ? 1 : 0, false);
    }

    public void refreshDocument(ScanDocument pages, boolean immediate) {
        this.sendCommand(3, pages, immediate ? 1 : 0, false);
    }

    public void postTask(Runnable task) {
        this.sendCommand(4, task, 1, false);
    }
}
