/*
 * ScanDocRoot is the top of the document tree. It owns the root folder, where each document has
 * its own subfolder, and a cache folder for temporary pictures. It also runs two
 * ProcessPagesThread workers. Imports arrive through addPage or through saveImages, which hands
 * off to importPages. Both look up or create the target document while holding a lock, add or
 * replace pages, and queue the new pages on the worker for rendering. Navigation to
 * DocumentActivity is posted as a task instead of being started inline. Loading walks the
 * subfolders through nestedRefs, loadNested and finishLoading, and the root's header XML also
 * stores the paper size list.
 */
package com.alvizo.sharpscan.doc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.camera.DocumentStorage;
import com.alvizo.sharpscan.ui.DocumentActivity;
import com.alvizo.sharpscan.util.UriImage;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.util.XmlReader;
import com.alvizo.sharpscan.util.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class ScanDocRoot extends ScanDocContainer<ScanDocument> implements DocumentStorage {

    private final File rootDir;

    /**
     * Directory to store temporary files used by camera functions
     */
    private final File cacheDir;

    private final ScanDocContext environment;

    /**
     * The root has no parent, so null is passed to the superclass, and the root folder's own name
     * becomes its name.
     */
    public ScanDocRoot(final ScanDocContext context, final File rootDir, final File cacheDir) {
        super(null, rootDir.getName());
        this.environment = context;
        this.rootDir = rootDir;
        this.cacheDir = cacheDir;
        // Start workers
        this.notifier.start();
        // worker and notifier are field initializers, so they already exist when this body runs
        // even though they are declared further down. Starting both here means pages and tasks can
        // be queued as soon as the root is constructed.
        this.worker.start();
    }

    @Override
    public File getCacheDirectory() {
        return this.cacheDir;
    }

    /**
     * Worker thread for notifications and asynchronous processing of ScanDocPage's
     */
    private final ProcessPagesThread worker = new ProcessPagesThread();
    /**
     * notifier only receives first-phase page work from enqueueWrite. worker receives rendering,
     * document refresh and posted tasks.
     */
    private final ProcessPagesThread notifier = new ProcessPagesThread();

    /**
     * Process page: first phase
     */
    public void enqueueWrite(ScanDocPage page) {
        // Runs on the notifier thread, apart from the worker that renders pages and runs posted
        // tasks.
        this.notifier.processPage(page);
    }

    /**
     * Queue for further processing
     */
    public void enqueueSave(final ScanDocPage page, final boolean uiCallback) {
        // uiCallback is passed through unchanged; importPages sets it only when exactly one page
        // was imported.
        this.worker.renderPage(page, uiCallback);
    }

    /**
     * Queue ScanDocument for processing
     * This method is typically used to refresh defective documents
     *
     * @param doc ScanDocument to refresh
     */
    public void enqueueDocument(final ScanDocument doc, final boolean force) {
        // force is handed to the worker without checks.
        this.worker.refreshDocument(doc, force);
    }

	/**
	 * Queues user task
	 */
	public void postTask(Runnable task)
	{
		// importPages uses this to start DocumentActivity through the worker, so the activity is
		// launched outside its synchronized block.
		this.worker.postTask(task);
	}

    /**
     * Add page to the root.
     * If document specified by uuid does not exist, it is created
     *
     * @throws IOException
     */
    public void addPage(final ScanDocPage page, final boolean isCopyFile, final UUID docUuid, final long dbId) throws IOException {
        // The whole sequence from lookup to addDoc runs under this.lock, so a second addPage call
        // for the same new docUuid waits until the first has registered the document.
        synchronized (this.lock) {
            boolean doCreate = false;
            ScanDocument document = findByUuid(docUuid);
            if (document == null) {
                document = createDocument(docUuid);
                doCreate = true;
            }
            // The third argument is the copy flag and dbId is passed in the slot that importPages
            // fills with the order.
            final ScanDocPage docPage = document.addPage(page.getPictureFile(256), 0, isCopyFile, dbId);

            // Copy page into document page
            File docDirectory2 = docPage.getDirectory();
            // The doc page's UUID is copied before being handed to the source page.
            UUID docDirectoryGuid = Utils.copyUuid(docPage.getUuid());
            try {
                // setCustomStorage makes page.save write into the doc page's folder under the doc
                // page's UUID. The finally block clears it even when save throws, so the source
                // page does not keep pointing at the document.
                page.setCustomStorage(docDirectory2, docDirectoryGuid);
                page.save();
            } finally {
                page.setCustomStorage(null, null);
            }
            // Copy all pictures of custom page into storage of doc page
            page.copyPictures(docDirectory2, ScanDocPage.allPictureTypes, isCopyFile);

            // Create resources based on doc page pictures
            boolean renderRequired = docPage.reset();

            // The title is built only after the first page exists because buildDocumentName takes
            // the page's date. addDoc runs after setTitle, so the document is listed with its
            // title already set.
            if (doCreate) {
                // Set title and append to list
                document.setTitle(buildDocumentName(document, docPage));
                addDoc(document);
            }
            document.touchModified();

            // reset reports whether the copied pictures still need rendering; only then is the
            // page queued, without a UI callback.
            if (renderRequired) {
                enqueueSave(docPage, false);
            }
        }
        // This runs after the lock is released. When isCopyFile is true, the source page is left
        // untouched.
        if (!isCopyFile) {
            // Make copy-source pictures invalid
            page.commit();
        }
    }

    /**
     * A null imageUris means the camera path: no pages are built and importPages is called with
     * null. Each URI is used as a file when UriImage exposes one; otherwise it is decoded to a
     * bitmap and written as a JPEG into the cache. URIs that yield neither are dropped, so three
     * URIs with one unreadable produce two PageSources.
     */
    @Override
    public UUID[] saveImages(Context context, Uri[] imageUris, boolean erase, final long order, final UUID docUuid, final UUID replacePage, final AtomicReference<UUID> afterPage, boolean isShowScanDoc) throws IOException {
        if (imageUris != null) {
            // Import image or images to document root
            ArrayList<ScanDocRoot.PageSource> pages = new ArrayList<>(imageUris.length);

            for (Uri imageUri : imageUris) {
                // Files are copied unless erase is set. A JPEG written here from a bitmap is
                // never copied.
                boolean isCopyFile = !erase;
                final UriImage img = new UriImage(context, imageUri);
                File srcFile = img.getFile();
                if (srcFile == null) {
                    final Bitmap bitmap = img.getBitmap();
                    if (bitmap != null) {
                        final String baseName = "I";
                        // A random UUID is appended to the fixed prefix, so repeated imports never
                        // reuse a cache file name.
                        final String imageFileName = Utils.appendUuidBase32(baseName, UUID.randomUUID()) + ".jpg";
                        final File imageFile = new File(getCacheDirectory(), imageFileName);
                        srcFile = Utils.savePicture(bitmap, img.getOrientation(), imageFile, 1, false);
                        // The JPEG was written here into the cache, so it is handed over rather
                        // than copied.
                        isCopyFile = false;
                    }
                }
                if (srcFile != null) {
                    // The copy flag is stored in the createdFromBitmap slot and later reaches
                    // ScanDocument.addPage as its third argument.
                    pages.add(new ScanDocRoot.PageSource(srcFile, img.getOrientation(), isCopyFile));
                }
            }

            // Import image of pages
            return importPages(context, pages.toArray(new ScanDocRoot.PageSource[pages.size()]), order, docUuid, replacePage, afterPage, isShowScanDoc);
        } else {
            // Processed by camera: send imported pages to the UI
            return importPages(context, null, order, docUuid, replacePage, afterPage, isShowScanDoc);
        }
    }

    /**
     * Imports picture or pictures of single image to new or existing
     * documents
     *
     * @return Array of imported pages or null if failed to import
     * @throws IOException
     */
    public UUID[] importPages(final Context context, final PageSource[] newPages, final long order,
                              final UUID docUuid, final UUID replacePageUuid, final AtomicReference<UUID> afterPageUuid, final boolean isShowScanDoc) throws IOException {
        // getListLock is also taken inside buildDocumentName. Java monitors are reentrant, so that
        // nested use from this block does not block.
        synchronized (this.getListLock()) {
            // Getting document
            boolean doCreate = false;
            ScanDocument document = findByUuid(docUuid);
            if (document == null) {
                // Create a new document
                document = createDocument(docUuid);
                doCreate = true;
            }

            // No new pages: the document viewer opens only if order is positive and isShowScanDoc
            // is set, and null is returned.
            if (newPages == null) {
                // Example: order 0 with isShowScanDoc set opens nothing.
                if (order > 0 && isShowScanDoc) {
                    final ScanDocument docForIntent = document;
                    this.postTask(new Runnable() {

                        @Override
                        public void run() {
                            // Navigate to document
                            final Context ctx = context;
                            final Intent intent = DocumentActivity.newIntent(ctx, docForIntent, replacePageUuid);
                            ctx.startActivity(intent);
                        }
                    });
                }
                return null;
            }

            final ArrayList<ScanDocPage> pages = new ArrayList<ScanDocPage>(newPages.length);

            // If replacePageUuid names an existing page, its picture is replaced instead of adding
            // pages.
            final ScanDocPage weakPage = document.findByUuid(replacePageUuid);
            // weakPage is null when replacePageUuid matches no page of the document, and every
            // source then becomes a new page.
            if (weakPage == null) {
                // Import any picture as separate page
                for (PageSource newPage : newPages) {
                    final ScanDocPage page = document.addPage(newPage.file, newPage.rotation, newPage.createdFromBitmap, order);
                    pages.add(page);
                    // Only the first new page of a created document sets the title and registers
                    // it. doCreate is then cleared, so later pages of the same import go through
                    // the afterPageUuid branch.
                    if (doCreate) {
                        // Set title and append to list
                        document.setTitle(buildDocumentName(document, page));
                        addDoc(document);
                        doCreate = false;
                    } else if (afterPageUuid != null && afterPageUuid.get() != null) {
                        // Place the page after the previously imported one
                        final ScanDocPage prevPage = document.findByUuid(afterPageUuid.get());
                        if (prevPage != null) {
                            document.movePageAfter(page, prevPage);
                            // The reference advances to the page just placed, which keeps import
                            // order. Example: with afterPage A and sources P1 and P2, P1 goes
                            // after A, then P2 goes after P1, and the caller is left holding P2.
                            afterPageUuid.set(page.getUuid());
                        }
                    }
                }
            } else {
                // Update page with one file ONLY
                if (newPages.length != 1) {
                    // The replace path needs exactly one source; any other count returns null
                    // before anything is saved.
                    Log.w("SharpScan", "Cannot update page with many files"); //$NON-NLS-1$
                    return null;
                }
                // When a picture is replaced, pages stays empty, so the result is an empty array
                // and no page is queued for saving.
                weakPage.importPicture(256, newPages[0].file, newPages[0].rotation, newPages[0].createdFromBitmap);
            }

            // Save document
            document.save();
            // The document is saved before listeners are notified.
            document.notifyChanged();

            // Exactly one new page lets the viewer open directly at that page and asks its save
            // job for a UI callback. With two or more pages, the viewer opens without a page and
            // no callbacks are requested.
            final boolean requireFirst = pages.size() == 1;

            if (isShowScanDoc) {
                final UUID firstPageUuid = requireFirst ? pages.get(0).getUuid() : null;
                final ScanDocument docForIntent = document;
                this.postTask(new Runnable() {

                    @Override
                    public void run() {
                        // Navigate to document
                        final Intent intent = DocumentActivity.newIntent(context, docForIntent, firstPageUuid);
                        context.startActivity(intent);
                    }
                });
            }

            // Close/Notify document
            final ArrayList<UUID> uuidList = new ArrayList<UUID>();
            for (ScanDocPage docPage : pages) {
                // Each page is prepared before it is queued, and its UUID is collected in import
                // order for the result.
                docPage.prepareForSave();
                enqueueSave(docPage, requireFirst);
                uuidList.add(docPage.getUuid());
            }

            return uuidList.toArray(new UUID[uuidList.size()]);
        }
    }

    public ScanDocument createDocument(UUID documentUuid) throws IOException {
        // A null UUID gets a random one, so the folder name is always prefix plus base32 UUID.
        if (documentUuid == null)
            documentUuid = UUID.randomUUID();
        final String directory = Utils.appendUuidBase32(getContext().getString(R.string.document_dir_prefix), documentUuid);
        final ScanDocument document = new ScanDocument(this, directory);
        document.setUuid(documentUuid);
        final File docDirectory = getChildDir(document);
        // mkdir fails if the folder already exists, and the IOException stops the import. The new
        // document is not added to the list here; callers do that after titling.
        if (!docDirectory.mkdir()) {
            throw new IOException("Unable to create a new document folder " + docDirectory.toString()); //$NON-NLS-1$
        }
        return document;
    }

    /**
     * The title is built from the page's date, formatted by the device's medium date and time
     * formats.
     */
    private String buildDocumentName(ScanDocument document, ScanDocPage page) {

        final Date date = page.getDate();

        final DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext().getAppContext());
        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext().getAppContext());

        final String dateString = dateFormat.format(date);
        final String timeString = timeFormat.format(date);

        final String formatString = getContext().getString(R.string.document_new_format);
        final String docTitle = String.format(formatString, dateString, timeString);
        int matchCount = 0;
        // Count similar titles for alternate format
        synchronized (getListLock()) {
            for (ScanDocument item : getDocs()) {
                final String title = item.getTitle();
                // startsWith also counts titles that already used the alternate format. Example:
                // two existing titles starting with the base title give matchCount 2, and the
                // alternate format receives 2.
                if (title != null && title.startsWith(docTitle)) {
                    ++matchCount;
                }
            }
        }
        if (matchCount > 0) {
            // Same time
            final String altTitle = String.format(getContext().getString(R.string.document_new_format_alt), dateString, timeString, matchCount);
            return altTitle;
        }

        return docTitle;
    }

    @Override
    public File getDirectory() {
        return rootDir;
    }

    public ScanDocObject findByDirectory(String folderName) {
        // The lookup is a linear scan by folder name under the list lock, and null is rejected up
        // front.
        if (folderName == null) {
            throw new IllegalArgumentException("Null directory to find a document in the root"); //$NON-NLS-1$
        }
        synchronized (this.getListLock()) {
            for (ScanDocument item : getDocs()) {
                if (folderName.equals(item.getFolderName())) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public boolean loadHeader() {
        final String title = getContext().getString(R.string.doc_root_default_title);
        // The default title is set before the superclass reads the header. The method returns true
        // whatever super.loadHeader returns.
        this.setTitle(title);

        super.loadHeader();

        return true;
    }

    @Override
    protected boolean readField(XmlReader.Element element) throws IOException {
        // Superclass fields are tried first. paperSizeList is delegated to the app's paper sizes,
        // and any other element reports false.
        if (super.readField(element)) {
            return true;
        }
        if (element.isNamed("paperSizeList")) {
            SharpScanApp.getInstance().getPaperSizes().loadPapers(element);
            return true;
        }
        // unknown
        return false;
    }

    @Override
    protected void writeField(XmlWriter.TagWriter item) throws IOException {
        super.writeField(item);
        final XmlWriter.TagWriter list = item.startChild("paperSizeList");
        try {
            SharpScanApp.getInstance().getPaperSizes().writePapers(list);
        } finally {
            // The child tag is ended in finally, so the list element is closed even when
            // writePapers throws.
            list.end();
        }
    }

    @Override
    protected void markDirty(boolean isClosing) {
        // Nothing to do for the root
    }

    @Override
    protected boolean canCreate() {
        return true;
    }

    @Override
    public Iterator<Object> nestedRefs() {
        final ArrayList<Object> dirs = new ArrayList<Object>();
        // Entries accepted by checkFile are skipped. Of the rest, only directories become refs,
        // and plain files are ignored.
        for (File item : rootDir.listFiles()) {
            if (getContext().checkFile(item)) {
                continue;
            } else if (item.isDirectory()) {
                dirs.add(item);
            }
        }
        return dirs.iterator();
    }

    @Override
    public Loadable loadNested(Object object) {
        // Any ref that is not a File is rejected, null included.
        if (!(object instanceof File)) {
            throw new IllegalArgumentException("ScanDocRoot.loadNested() ref is null"); //$NON-NLS-1$
        }
        final File dir = (File) object;
        // An already listed document is reloaded in place. A new one is added only after its
        // header loads, and a failed load removes it from the list whether it was new or not.
        ScanDocument doc = (ScanDocument) this.findByDirectory(dir.getName());
        boolean isNew = false;
        if (doc == null) {
            doc = new ScanDocument(this, dir.getName());
            isNew = true;
        }
        if (doc.loadHeader()) {
            if (isNew) {
                this.addDoc(doc);
            }
            return doc;
        }
        Log.d("SharpScan", String.format(
                "Cannot load document %s from location %s", doc.getTitle(), //$NON-NLS-1$
                doc.getDirectory().toString()));
        this.removeDoc(doc);
        return null;
    }

    @Override
    public void finishLoading(boolean cancelled) {
        // Reports the document count only when loading was not cancelled.
        if (!cancelled) {
            // The startup helper receives the count of documents loaded.
            getContext().getApp().startupHelper.onDocumentsCount(this.getDocCount());
        }
    }

    @Override
    protected File getChildDir(ScanDocObject item) {
        assert item != null;
        final ScanDocument document = (ScanDocument) item;
        // Children are always ScanDocuments, whose folders sit directly under rootDir.
        return new File(this.rootDir, document.getFolderName());
    }

    @Override
    protected ScanDocContext getContext() {
        return this.environment;
    }

    @Override
    protected String getFileName() {
        return getContext().getString(R.string.doc_root_header_file);
    }

    @Override
    protected String getXmlTag() {
        return getContext().getString(R.string.doc_root_header_tag);
    }

    /**
     * PageSource holds one picture file to import, with its rotation and the flag passed on to
     * ScanDocument.addPage.
     */
    public static class PageSource {
        public final File file;
        public final int rotation;
        public final boolean createdFromBitmap;

        public PageSource(final File file, final int rotation, final boolean fromBitmap) {
            this.file = file;
            this.rotation = rotation;
            this.createdFromBitmap = fromBitmap;
        }
    }
}
