/*
 * Models one scanned document as a folder whose subfolders each hold one page, with a header file
 * for aggregate fields and a preview image file. Opening reads only the header and preview
 * (loadHeader), so the list can show counts, dates, size and preview before any page is read; a
 * full load then goes nestedRefs, loadNested for each subfolder, and finishLoading, which sorts
 * the pages and sets pagesLoaded. Page changes flow back through markDirty, which recomputes the
 * aggregates and preview and saves and notifies only when something changed. Export builds a PDF
 * of the pages or hands out per-page image formats, answering generically until the pages are
 * loaded. Two locks are in use: `lock` for the preview, paper ID and PDF checksum, and the docs
 * lock for the page list.
 */
package com.alvizo.sharpscan.doc;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.alvizo.sharpscan.ShareContentProvider;
import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.util.ExifOrientation;
import com.alvizo.sharpscan.util.GuardedValue;
import com.alvizo.sharpscan.util.MimeType;
import com.alvizo.sharpscan.util.PdfWriter;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.util.XmlReader;
import com.alvizo.sharpscan.util.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * Pages are kept in the inherited `docs` list, ordered by each page's order value; renumberPages
 * keeps those values equal to the list indexes.
 */
public class ScanDocument
        extends ScanDocContainer<ScanDocPage>
        implements IScanDocExport, PageObserver, DocumentStore
{
    private String description;
    /**
     * True only after a full page load finishes through finishLoading(false). nestedRefs() and
     * finishLoading(true) reset it. Guarded by the docs lock. The export methods use it to choose
     * between per-page results and generic ones.
     */
    private boolean pagesLoaded;
    /**
     * These guarded aggregates are written to the header and read back by readDocumentField, so
     * the getters below give values even when only the header has been loaded; markDirty
     * recomputes them from the pages.
     */
    private final GuardedValue<Integer> pagesCount = new GuardedValue<>(lock, 0);
    /**
     * Counts pages whose state is not exportable, as computed in markDirty.
     */
    private final GuardedValue<Integer> processingCount/*in waiting queue*/ = new GuardedValue<>(lock, 0);
    private final GuardedValue<Date> date /*date title*/ = new GuardedValue<>(lock, new Date());
    private final GuardedValue<Date> dateModified = new GuardedValue<>(lock, new Date());
    private final GuardedValue<Long> size = new GuardedValue<>(lock, 0L);
    private final GuardedValue<Boolean> hasWaitingPages = new GuardedValue<>(lock, false);
    /**
     * The preview is the first page's preview with its orientation applied; previewChecksum lets
     * updatePreview tell a real change from the same image set again.
     */
    private Bitmap previewBitmap;
    private long previewChecksum;
    /**
     * Checksum of the last PDF written without errors; null means the PDF file must be built
     * again. Changing the paper ID, any change seen by markDirty, or a PDF export request clears
     * it.
     */
    private Long exportPdfChecksum = null;
    /**
     * Paper ID given to new pages and returned by getDescription when no page has a description.
     */
    private String paperId = "auto";

    public ScanDocument(ScanDocRoot catalog, String docFolder){
        super(catalog, docFolder);
    }

    public ScanDocRoot getCatalog(){
        return (ScanDocRoot) getOwner();
    }

    @Override
    public String toString() {
        // Builds the title followed by a space and the date in the app's medium date format, for
        // example "Receipts" plus the formatted date; the date part is dropped only when the date
        // is null.
        final StringBuilder sb = new StringBuilder();
        // title
        sb.append(getTitle());
        // date postfix
        final Date dateValue = getDocumentDate();
        if (dateValue != null){
            sb.append(" ")
                    .append(DateFormat.getMediumDateFormat(getContext().getAppContext()).format(dateValue));
        }
        return sb.toString();
    }

    /**
     * Returns document description.
     * In fact independent description field not implemented for ScanDocument
     * @return Single non-mixed value or "mixed" if children pages have different values.
     * If no page has a description, returns the document paper ID
     */
    @Override
    public String getDescription() {
        // Only the first page sets the reference value; every later page is compared against it.
        // Pages "A", "A" give "A", pages "A", "B" give "mixed", and no pages, or pages whose
        // descriptions are all null, fall back to paperId.
        String description = null;
        String detectedpaperSize = null;
        boolean mixedDescription = false;
        boolean mixedDetected = false;
        {
            boolean first = true;
            synchronized (docs.getLock()){
                for(ScanDocPage page: docs){
                    if (first){
                        description = page.getDescription();
                        detectedpaperSize = page.getDetectedPaperId();
                        first = false;
                        continue;
                    }

                    if (!mixedDescription && !TextUtils.equals(description, page.getDescription())){
                        mixedDescription = true;
                    }

                    if (!mixedDetected && !TextUtils.equals(detectedpaperSize, page.getDetectedPaperId())){
                        mixedDetected = true;
                    }

                    // Once both values are known to differ nothing more can change, so the scan
                    // stops early.
                    if (mixedDescription && mixedDetected) {
                        break;
                    }
                }
            }
        }
        if (mixedDescription) {
            return "mixed";
        }
        if (description != null){
            return description;
        }
        return paperId;
    }

    /**
     * Sets paper ID for the document and all its pages.
     * @param paperId can not be null. The "mixed" value is ignored
     */
    public void setPaperId(final String paperId){
        // A null ID is rejected before any state changes, so the document and its pages keep their
        // old paper ID.
        if (paperId == null){
            throw new IllegalArgumentException("paperID is null");
        }
        if ("mixed".equals(paperId)){
            // Requested value is mixed
            return;
        }
        // The paper ID and checksum are changed under the document lock, and the pages are then
        // updated under the list lock, so the two locks are never held together here.
        synchronized (lock){
            this.paperId = paperId;
            // PDF checksum created for current paperID
            exportPdfChecksum = null;
        }
        // Apply paperID to child pages
        synchronized (docs.getLock()){
            for(ScanDocPage page: docs){
                page.setPaperId(paperId);
            }
        }
    }

    /** Commits every page, marks the document removed and enqueues it to the catalog */
    public void touch(){
        // Make copy of the pages
        ArrayList<ScanDocPage> copy;
        // The copy lets page.commit() run without holding the lock, so a commit that changes the
        // list cannot disturb this iteration.
        synchronized (lock){
            copy = new ArrayList<>(docs.size());
            for(ScanDocPage page: docs){
                copy.add(page);
            }
        }
        // Commit every page and update catalog
        for(ScanDocPage page: copy){
            page.commit();
        }
        markRemoved();
        getCatalog().enqueueDocument(this, true);
    }

    /** If the document is removed, deletes its folder and notifies, otherwise enqueues it to the catalog */
    public void reloadIfNeeded(){
        // Only a document already marked removed is acted on; for any other document the method
        // does nothing.
        if (isRemoved()){
            if (Utils.deleteRecursively(getDirectory())){
                notifyRemoved();
            }
            else {
                getCatalog().enqueueDocument(this, false);
            }
        }
    }

    @Override
    protected void markDirty(boolean save) {
        // Passing save=true forces a save and notify even when no aggregate changes, which is what
        // touchModified relies on.
        boolean changed = save;
        synchronized (docs.getLock()){
            // Update pages count
            if (pagesCount.setIfChanged(docs.size(), 2)){
                changed = true;
            }
            if (docs.isEmpty()) {
                // With no pages nothing is processing, so the count is reset; dateModified is left
                // as it was.
                processingCount.setIfChanged(0, 2);
            }
            else {
                // Update page dates
                // 1. Update set date modified and find out the last modified date
                Date lastDateModified = dateModified.get();
                int pendingCount = 0;
                for(ScanDocPage page: docs){
                    // Check if last date modified changed
                    if (lastDateModified.before(page.getDateModified())){
                        lastDateModified = page.getDateModified();
                    }
                    // Check if page is still waited
                    if (!ScanDocPage.isExportable(page.getPageState())){
                        // Non-exportable pages are counted here as processing, while
                        // hasWaitingPages below uses the separate isPending test, so the two
                        // fields can differ.
                        pendingCount ++;
                    }
                }
                if (dateModified.setIfChanged(lastDateModified, 2)){
                    changed = true;
                }
                if (processingCount.setIfChanged(pendingCount, 2)){
                    changed = true;
                }
            }

            // Update total size
            long totalSize = computeTotalSize();
            if (totalSize != -1 && size.setIfChanged(totalSize, 2)) {
                changed = true;
            }

            // Look for the pending pages
            boolean hasPendings = anyPageWaiting();
            if (hasWaitingPages.setIfChanged(hasPendings, 2)){
                changed = true;
            }

            // Check if preview changed
            if (!docs.isEmpty()){
                ScanDocPage fp = getFirstPage();
                if (updatePreview(fp.getPreviewBitmap(), fp.getPreviewOrientation())){
                    changed = true;
                }
            }
            else {
                if (updatePreview(null, ExifInterface.ORIENTATION_UNDEFINED)){
                    changed = true;
                }
            }
        }

        // On any change the stored PDF no longer matches the pages, so its checksum is dropped
        // before the header is saved and listeners are told.
        if (changed){
            exportPdfChecksum = null;
            save();
            notifyChanged();
        }
    }

    /**
     * Always saves and notifies, because markDirty(true) treats the call as a change.
     */
    public void touchModified(){
        // Important for search by date
        dateModified.setIfChanged(new Date(), 2);
        markDirty(true);
    }

    /**
     * Returns true only when the oriented bitmap's checksum differs from the stored one. When both
     * the old and new previews are null it resets the checksum and returns false, so an empty
     * document is not saved again on every pass.
     */
    protected boolean updatePreview(final Bitmap bitmap, final int orientation){

        final Bitmap applied = ExifOrientation.applyOrientation(bitmap, orientation);
        final long checksum = Utils.bitmapChecksum(applied);

        // The bitmap is replaced even when the checksum is equal, so the newest object is kept
        // without reporting a change.
        synchronized (lock){
            if (previewBitmap == null && applied == null){
                // Avoid mark dirty or notify changed
                previewChecksum = 0;
                return false;
            }
            previewBitmap = applied;
            if (previewChecksum != checksum){
                previewChecksum = checksum;
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the stored preview file and its checksum together, so a later updatePreview with the
     * same image reports no change.
     */
    private void loadPreview(){
        final Bitmap loaded = Utils.loadBitmap(new File(getDirectory(), getContext().getString(R.string.document_preview)));
        final long checksum = Utils.bitmapChecksum(loaded);
        synchronized (lock){
            previewBitmap = loaded;
            previewChecksum  = checksum;
        }
    }

    /**
     * Writes the current preview next to the header, or deletes the file when there is no preview,
     * so loadPreview never reads a stale image.
     */
    private void savePreview(){
        File file = new File(getDirectory(), getContext().getString(R.string.document_preview));
        synchronized (lock) {
            if (previewBitmap != null) {
                Utils.savePicture(previewBitmap, 0, file, 0, false);
                Utils.savePicture(previewBitmap, 0, file, 0, false);
            }
            else {
                file.delete();
            }
        }
    }

    @Override
    protected void notifyChildAdded(ScanDocObject child) {
        super.notifyChildAdded(child);
        // Recomputing the aggregates also refreshes the preview from the first page.
        markDirty(false);   // We need preview
        // A new first page changes what the document shows, so listeners are told even if
        // markDirty found nothing else changed.
        if (child == getFirstPage()){
            // Added object is first page of the document
            notifyChanged();
        }
    }

    @Override
    protected void onPageInserted(ScanDocPage inserted, boolean executed) {
        super.onPageInserted(inserted, executed);
        // A page insert that completes after the document was marked removed deletes the folder
        // again, so the inserted page folder does not remain.
        if (executed && isRemoved()){
            // Document already removed, delete its folder
            Utils.deleteRecursively(getDirectory());
        }
        renumberPages(false);
        // Also saves and notifies, so pending and processing counts reflect the new page.
        touchModified();    // Update "pending documents"
    }

    @Override
    protected void onDocRemoved(ScanDocPage removed, boolean isListEmpty) {
        super.onDocRemoved(removed, isListEmpty);
        renumberPages(false);
    }

    /**
     * Suffix 0 gives the bare base name; later suffixes go through the doc_page_dir_base_format
     * resource with base and suffix.
     */
    private String makePageDirName(String base, int suffix){
        return suffix == 0 ? base : String.format(getContext().getString(R.string.doc_page_dir_base_format), base, suffix);
    }

    /**
     * Tries the base name, then suffix 1, 2 and so on, until a name that does not exist is found
     * and created. An existing name moves on to the next suffix; a failed mkdir on a free name
     * throws IOException instead of trying further.
     */
    private String createPageDir(UUID pageUuid) throws IOException {
        final File folder = getDirectory();
        // Create subdirectory with random name
        String base = Utils.appendUuidBase32(getContext().getString(R.string.doc_page_dir_prefix), pageUuid);
        int suffix = 0;
        while(true){
            String dirName = makePageDirName(base, suffix ++);
            File dir = new File(folder, dirName);
            if (!dir.exists()) {
                if (dir.mkdir()) {
                    return dirName;
                } else {
                    throw new IOException("Cannot create page directory " + dir.toString());
                }
            }
        }
    }

    /**
     * The whole insert runs under the list lock, so the chosen index stays valid until the page is
     * added. Throws IOException when the page folder cannot be created, before anything is added
     * to the list.
     */
    public ScanDocPage addPage(File input, int orientationValue, boolean isOriginal, long sequence) throws IOException {
        synchronized (docs.getLock()) {

            int insertIndex = docs.size();
            // Positive sequences insert before the first page with a greater sequence counter:
            // counters 1, 3, 5 with sequence 4 give index 2. Zero or negative sequences, or no
            // greater counter, append at the end.
            if (sequence > 0) { // Looking for position
                for(int index = 0; index < docs.size(); index ++ ){
                    if (docs.get(index).getSequenceCounter() > sequence){
                        insertIndex = index;
                        break;
                    }
                }
            }

            final UUID pageUuid = UUID.randomUUID();
            final String childDir = createPageDir(pageUuid);

            // Add child to ScanDocument
            final ScanDocPage page = new ScanDocPage(this, childDir);
            page.setUuid(pageUuid);
            page.setOrder(insertIndex);
            page.setSequenceCounter(sequence);
            page.importPicture(256, input, orientationValue, isOriginal);
            // Extract date
            Date date = page.getPictureDate(256);
            // The picture's own date is used when one can be read; otherwise the current time.
            page.setDate(date != null? date : new Date());
            // Paper size
            page.setPaperId(paperId);
            // Insert and resave
            docs.add(insertIndex, page);
            // Inserting in the middle shifts later pages, so their order values are rewritten and
            // saved before the new page's header is saved.
            renumberPages(false);   // save resort-ed order
            page.save();

            return page;
        }
    }

    /**
     * Move page after another page.
     */
    public void movePageAfter(ScanDocPage who, ScanDocPage after){
        synchronized (docs.getLock()) {
            int index = docs.indexOf(after);
            // If the anchor page is not in the list nothing moves. The page being moved is removed
            // first; if it was not in the list, the remove does nothing and it is simply inserted
            // after the anchor.
            if (index >= 0){
                docs.remove(who);
                // Looked up again: removing a page before the anchor shifts it down.
                docs.add(docs.indexOf(after)+1, who);
                renumberPages(true);
            }
        }
    }

    /**
     * Renumber pages and saves to disk.
     * Must be called after adding, moving or deleting page.
     * @param touch If true then executes {@link #touchModified()} only of order was really changed
     * @return true is order of pages changed.
     */
    public boolean renumberPages(boolean touch) {
        boolean changed = false;
        synchronized (docs.getLock()) {
            // Sets each page's order to its list index and saves only pages whose value differed.
            // Orders 0, 2, 3 become 0, 1, 2, saving the second and third pages only.
            for (int i = docs.size() -1 ; i >= 0; i--) {
                final ScanDocPage page = docs.get(i);
                if (page.getOrder() != i) {
                    changed = true;
                    // Renumbered page
                    page.setOrder(i);
                    page.save();
                }
            }
        }

        if (touch && changed){
            touchModified();    // Update preview and modifiedDate for reorder pages
        }

        return changed;
    }

    /**
     * Returns true when the orders already strictly increase, and false after a sort was needed.
     * Equal neighbouring orders, such as 0, 1, 1, count as unsorted. With touch set, touchModified
     * runs exactly once in either case.
     */
    public boolean sortPages(boolean touch){
        synchronized (docs.getLock()) {
            // Check if sort needed
            boolean sorted = true;
            for(int i = 1; i < docs.size(); i ++){
                if (docs.get(i).getOrder() <= docs.get(i-1).getOrder()){
                    // docs[i] <= docs[i-1]
                    sorted = false;
                    break;
                }
            }

            if (sorted){
                if (touch){
                    touchModified();
                }
                return true;
            }

            // Uses ScanDocPage's natural ordering. The orders changed in memory (a dragged page),
            // so every page header is written again; renumberPages then closes any gaps.
            Collections.sort(docs);
            for (ScanDocPage page : docs) {
                page.save();
            }
            // renumberPages(touch) already called touchModified if it changed anything, so the
            // call here covers only the case where it did not.
            if (!renumberPages(touch) && touch){
                // If renumbering not done then do touch here
                touchModified();
            }
            return false;
        }
    }

    /**
     * Sums the page sizes, or returns -1 when there are no pages so callers can tell "no pages"
     * from a real zero total.
     */
    private long computeTotalSize(){
        long totalSize = 0;
        synchronized (docs.getLock()) {
            if (docs.isEmpty()){
                return -1;
            }

            for(ScanDocPage page: docs){
                totalSize += page.getSizeBytes();
            }
        }
        return totalSize;
    }

    /**
     * True as soon as any page state is pending; an empty document gives false.
     */
    private boolean anyPageWaiting(){
        synchronized (docs.getLock()){
            for(ScanDocPage page: docs){
                if (ScanDocPage.isPending(page.getPageState())){
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public ScanDocContext getContext(){
        return getOwner().getContext();
    }

    @Override
    protected String getFileName() {
        return getContext().getString(R.string.document_header_file);
    }

    @Override
    protected String getXmlTag() {
        return getContext().getString(R.string.document_header_tag);
    }

    /**
     * Finds page of the document by directory.
     * @param dir Non-null page directory.
     * @return If document not loaded then returns null.
     */
    public ScanDocObject findPageByDir(final String dir){
        if (dir == null){
            throw new IllegalArgumentException("Null directory to find a page in the document");
        }

        synchronized (docs.getLock()) {
            for (ScanDocPage page : docs) {
                if (dir.equals(page.getFolderName())) {
                    return page;
                }
            }
        }

        return null;
    }

    @Override
    public void beforeLoad() {
        // The default title is set before the header is read, so it stays only when the header
        // gives no title.
        super.beforeLoad();
        // Set default title
        setTitle(getContext().getString(R.string.document_default_title));
    }

    @Override
    public Iterator<Object> nestedRefs() {
        // Clearing the flag first makes export and isBusy treat the document as not loaded for the
        // whole load.
        synchronized (docs.getLock()) {
            // A new load starts, so the document counts as not loaded until finishLoading(false)
            // runs.
            pagesLoaded = false;
        }
        // Any folder is accepted as a page
        final File docDir = getDirectory();
        ArrayList<Object> values = new ArrayList<>();
        // Every subfolder becomes a page candidate; loadNested decides which ones are kept.
        for(File file: docDir.listFiles()){
            if (file.isDirectory()){
                values.add(file);
            }
        }
        return values.iterator();   // May be empty if document has no pages
    }

    @Override
    public boolean loadHeader() {
        // Base call
        boolean result = super.loadHeader();
        if (!result){
            return false;
        }

        // Load preview immediately
        loadPreview();
        // A nonzero processing count read from the header starts a background full load with no
        // listener, so processing pages are tracked without waiting for the user to open the
        // document.
        if (processingCount.get() != 0){
            // Load full document in background while pages are processing
            getContext().getApp().loadDocument(this, null);
        }

        return true;
    }

    @Override
    public boolean readField(XmlReader.Element input) throws IOException {
        // Base fields are tried first; only the "document" element is handled here, reading its
        // children through readDocumentField and skipping unknown child tags so newer headers can
        // still be read.
        if (super.readField(input)){
            return true;
        }
        if (input.isNamed("document")){
            XmlReader.Element child;
            while((child = input.nextChild())!= null){
                if (!readDocumentField(child)){
                    // Skip unknown tags
                    child.skip();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each known tag reads its value with the current value as the default, so a tag that cannot
     * be parsed leaves the field as it was. Returns false for an unknown tag so the caller can
     * skip it.
     */
    private boolean readDocumentField(XmlReader.Element input) throws IOException {
        if (input.isNamed("description")){
            description = input.readString(description);
            return true;
        }

        if (input.isNamed("pages-count")){
            pagesCount.setIfTagMatches(input.readInt(pagesCount.get()), 1);
            return true;
        }

        if (input.isNamed("processing-count")){
            processingCount.setIfTagMatches(input.readInt(processingCount.get()), 1);
            return true;
        }

        if (input.isNamed("date")){
            date.setIfTagMatches(input.readDate(date.get()), 1);
            return true;
        }

        if (input.isNamed("date-modified")){
            dateModified.setIfTagMatches(input.readDate(dateModified.get()), 1);
            return true;
        }

        if (input.isNamed("size")){
            size.setIfTagMatches(input.readLong(size.getOr(0L)), 1);
            return true;
        }

        if (input.isNamed("has-waiting-pages")){
            hasWaitingPages.setIfTagMatches(input.readBoolean(hasWaitingPages.getOr(false)), 1);
            return true;
        }

        if (input.isNamed("export-pdf-checksum")){
            exportPdfChecksum = input.readLongOrNull(exportPdfChecksum);
            return true;
        }

        if (input.isNamed("paper-size")) {
            paperId = input.readString(paperId);
            return true;
        }

        return false;
    }

    @Override
    public Loadable loadNested(final Object from) {
        // Only File references, as produced by nestedRefs, are accepted; anything else, including
        // null, throws.
        if (from instanceof File == false){
            throw new IllegalArgumentException("ScanDocRoot.loadNested() ref is null");
        }
        File file = (File) from;

        // An existing page that is already loaded is returned unchanged; an existing but unloaded
        // page is loaded in place; a folder with no page gets a new page object.
        ScanDocPage page = (ScanDocPage) findPageByDir(file.getName());
        boolean edited = false;
        if (page == null) {
            edited = true;
            page = new ScanDocPage(this, file.getName());
        }else {
            // Already loaded page is returned as is
            if (page.isLoaded()) {
                return page;
            }
        }

        // If page.loadHeader() returns true, the page is kept and inserted by order if new.
        // Otherwise it is dropped from the list, detached, and null is returned.
        if (page.loadHeader()){
            if (edited){
                // Add to docs list
                insertSorted(page);
            }
            page.finishLoading(false);
        }
        else {
            // The page is removed from the list even if it was never added, then detached, and
            // null tells the caller this folder is not a page.
            docs.remove(page);
            page.detach();
            page = null;
        }

        return page;
    }

    /**
     * Adds page to the document list keeping the pages order.
     */
    protected void insertSorted(final ScanDocPage page){
        final long order = page.getOrder();
        synchronized (docs.getLock()) {
            final int level = docs.size();
            int backIndex;
            for (backIndex = 0; backIndex < level && docs.get(backIndex).getOrder() <= order; backIndex++) ;
            docs.add(backIndex, page);  // May be added to end
        }
    }

    @Override
    public void finishLoading(boolean cancelled) {
        synchronized (docs.getLock()) {
            // A cancelled load drops every page from memory; a finished one sorts and renumbers
            // without touching the modified date, and only then marks the document loaded.
            if (cancelled) {
                docs.clear();
                pagesLoaded = false;
            } else {
                sortPages(false);

                pagesLoaded = true;
            }
        }
    }

    @Override
    public void save() {
        // The preview file is saved after the header on every save.
        super.save();
        savePreview();
    }

    @Override
    protected void writeField(XmlWriter.TagWriter output) throws IOException {
        super.writeField(output);
        // The tags are written in the same names that readDocumentField reads, all nested inside
        // one "document" element.
        XmlWriter.TagWriter nested = output.startChild("document");

        nested.startChild("description").writeText(description).end();
        nested.startChild("pages-count").writeInt(pagesCount.get()).end();
        nested.startChild("processing-count").writeInt(processingCount.get()).end();
        nested.startChild("date").writeDate(date.get()).end();
        nested.startChild("date-modified").writeDate(dateModified.get()).end();
        nested.startChild("size").writeLong(size.get()).end();
        nested.startChild("has-waiting-pages").writeBoolean(hasWaitingPages.get()).end();
        nested.startChild("export-pdf-checksum").writeLongOrNull(exportPdfChecksum).end();
        // paper size
        nested.startChild("paper-size").writeText(paperId).end();

        nested.end();
    }

    @Override
    public File getChildDir(ScanDocObject child) {
        // Builds the page path from the folder the owner reports for this document plus the page's
        // folder name.
        assert(child != null);
        ScanDocPage page = (ScanDocPage) child;
        final File docDir = getOwner().getChildDir(this);
        return new File(docDir, page.getFolderName());
    }

    // ----------- Aux fields ------------------
    public int getPagesCount(){
        // The count comes from the cached header value, so it is available before the pages are
        // loaded.
        return pagesCount.getOr(0);
    }

    public int getProcessingCount(){
        return processingCount.getOr(0);
    }

    public Date getDocumentDate(){
        return date.get();
    }

    public Date getDateModified(){
        return dateModified.get();
    }

    public long getSize(){
        return size.getOr(0L);
    }

    public boolean hasWaitingPages(){
        return hasWaitingPages.getOr(false);
    }

    /**
     * Picks the page with the smallest order rather than index 0, so it is correct even before the
     * list is sorted; null when there are no pages.
     */
    public ScanDocPage getFirstPage(){
        synchronized (docs.getLock()){
            if (!docs.isEmpty()){
                int firstIndex = docs.size();
                long minOrder = Integer.MAX_VALUE;
                for(int i = 0; i < docs.size(); i ++ ){
                    final long order = docs.get(i).getOrder();
                    if (order < minOrder){
                        minOrder = order;
                        firstIndex = i;
                    }
                }
                return docs.get(firstIndex);
            }
        }
        return null;
    }

    public Bitmap getPreview(){
        synchronized (lock){
            return previewBitmap;
        }
    }

    /**
     * Returns a snapshot array, so callers can iterate without holding the list lock.
     */
    public ScanDocPage[] getPageArray(){
        synchronized (docs.getLock()) {
            return docs.toArray(new ScanDocPage[docs.size()]);
        }
    }

    //---------- Implements IScanDocExport
    @Override
    public String getName() {
        // The title is passed through sanitizeFileName so it can serve as a file name.
        return Utils.sanitizeFileName(getTitle());
    }

    /**
     * A null filter matches every page; an empty array matches none; otherwise the page's UUID
     * must equal one entry.
     */
    private boolean matchesFilter(ScanDocPage page, UUID[] filter) {
        if (filter == null) {
            return true;
        }
        final UUID pageUUID = page.getUuid();
        for (UUID u: filter) {
            if (u.equals(pageUUID))
                return true;
        }
        return false;
    }

    @Override
    public ExportFormat[] getFormats(String[] acceptMimeTypes, long acceptSize, UUID[] supportedIds) {
        if (acceptMimeTypes == null){
            throw new IllegalArgumentException("types is null");
        }

        final MimeType IMAGE_ANY = MimeType.parse("image/*");
        final MimeType PDF = MimeType.parse("application/pdf");

        ArrayList<ExportFormat> formats = new ArrayList<>();
        synchronized (docs.getLock()) {
            if (pagesLoaded){
                if (docs.isEmpty()) {
                    return null;
                }
                // 1. Add PDF
                if (PDF.matchesAny(acceptMimeTypes)) {
                    formats.add(new ExportFormat("application/pdf", acceptSize, getUuid(), supportedIds));
                }

                // 2. Add formats for filtered pages
                if (IMAGE_ANY.matchesAny(acceptMimeTypes)) {
                    for (IScanDocExport page : docs) {
                        if (!matchesFilter((ScanDocPage) page, supportedIds)) {
                            continue;
                        }

                        final ExportFormat[] pageFormats = page.getFormats(acceptMimeTypes, acceptSize, null);
                        if (pageFormats != null) {
                            formats.addAll(Arrays.asList(pageFormats));
                        }
                    }
                }
            }
            else {
                // Document not loaded: return generic formats
                if (PDF.matchesAny(acceptMimeTypes)){
                    formats.add(new ExportFormat("application/pdf", acceptSize, getUuid(), supportedIds));
                }

                if (IMAGE_ANY.matchesAny(acceptMimeTypes)){
                    formats.add(new ExportFormat("image/*", acceptSize, getUuid(), supportedIds));
                }
            }
        }

        if (formats.isEmpty()) {
            return null;
        }
        ExportFormat[] exports = new ExportFormat[formats.size()];
        formats.toArray(exports);
        return exports;
    }

    @Override
    public void setExportListener(final ExportListener listener) {
        if (listener == null){
            throw new IllegalArgumentException("exportListener is null");
        }

        final MimeType IMAGE_ANY = MimeType.parse("image/*");
        final MimeType PDF = MimeType.parse("application/pdf");
        // A listener format such as "image/jpeg" selects page images and "application/pdf" selects
        // the PDF.
        final boolean exportImages = IMAGE_ANY.isMatchedBy(listener.getFormat().mimeType);
        final boolean exportPDF = PDF.isMatchedBy(listener.getFormat().mimeType);

        if (exportPDF){
            // The PDF URI is handed out at once, whether or not the pages are loaded; the file
            // itself is built later by export.
            Uri pdfUri = ShareContentProvider.buildUri(this, "pdf",
                    listener.getFormat().sizeBytes, listener.getFormat().supportedIds);
            if (pdfUri != null) {
                listener.onDataReady(new ExportData(listener.getFormat(), pdfUri));
            }
        }

        synchronized (docs.getLock()) {
            // When loaded, every filtered page is offered at once and the listener is marked busy;
            // otherwise the document is loaded and each page is offered as it finishes, with the
            // busy flag taken from the load result.
            if (pagesLoaded) {
                if (exportPDF) {
                    // Force create PDF for current formats
                    exportPdfChecksum = null;
                }

                if (exportImages) {
                    for (ScanDocPage page : docs) {
                        if (!matchesFilter(page, listener.getFormat().supportedIds))
                            continue;
                        listener.onFormatSelected(new ExportFormat(listener.getFormat().mimeType,
                                listener.getFormat().sizeBytes, page.getUuid(), null), page);
                    }
                }

                listener.setBusy(true);
            } else {
                // Request load document
                SharpScanApp.getInstance().loadDocument(this, new ScanDocLoadTask.ListenerAdapter(){
                    @Override
                    public void onNestedItemComplete(ScanDocLoadTask task, Loadable parent, Loadable child) {
                        if (exportImages && child != null) {
                            ScanDocPage page = (ScanDocPage) child;
                            if (matchesFilter(page, listener.getFormat().supportedIds)) {
                                IScanDocExport.ExportFormat pageListener = new ExportFormat(listener.getFormat().mimeType,
                                        listener.getFormat().sizeBytes, page.getUuid(), null);
                                listener.onFormatSelected(pageListener, page);
                            }
                        }
                    }

                    @Override
                    public void onLoadFinished(ScanDocLoadTask task, Loadable[] failed, boolean isBusy) {
                        // Also Update isBusy state
                        listener.setBusy(isBusy);
                    }
                });
            }
        }
    }

    @Override
    public ExportFile export(String mimeType, long sizeRestriction, UUID[] supportedIds){
        synchronized (lock) {
            // No data to export
            if (docs.isEmpty()){
                return null;
            }

            final boolean prorate = SharpScanApp.getInstance().isLaunchResultOk();

            final MimeType PDF = MimeType.parse(mimeType);
            if (!PDF.matchesType("application/pdf")){
                return null;
            }

            // Avoid recreation if the PDF file is unchanged
            File pdffile = new File(getDirectory(), "scandoc.pdf");
            if (exportPdfChecksum != null && Utils.checksumMatches(pdffile, exportPdfChecksum)){
                // Export not required
                return new ExportFile(pdffile);
            }

            PdfWriter writer = null;
            boolean failed = false;
            try {
                // Create PDF
                writer = new PdfWriter();
                writer.open(pdffile);

                // The footer is added only when the app reports isLaunchResultOk.
                if (prorate) {
                    writer.setFooter(getContext().getString(R.string.share_pdf_footer_title), getContext().getString(R.string.share_pdf_footer_url), 2);
                }

                // Each filtered page contributes its image sized to the restriction, placed on a
                // page size taken from its resolved paper ID and image size; an unknown size
                // aborts the whole PDF.
                for(ScanDocPage page: docs){
                    if (!matchesFilter(page, supportedIds))
                        continue;
                    final ExportFile jpegFile = page.exportImageFile(sizeRestriction);
                    final String detectedPaperId = page.getResolvedPaperId();
                    final PointF pageSize = SharpScanApp.getInstance().getPaperSizes().getSizeForImage(detectedPaperId, jpegFile.previewSize, jpegFile.orientation);
                    if (pageSize == null) {
                        throw new IllegalStateException("Cannot define PDF page size");
                    }
                    page.writeExportTo(writer, jpegFile, pageSize, sizeRestriction);
                }
            }
            catch(Throwable e) {
                Log.e("SharpScan", "Cannot create PDF", e);
                failed = true;
            }
            finally {
                // A failed PDF is closed too, but only one written without errors counts
                if (writer != null && writer.close() && !failed) {
                    // The checksum is saved in the header so later exports can reuse this file
                    // until the pages change.
                    exportPdfChecksum = Utils.fileChecksum(pdffile);
                    save();
                }
                else {
                    exportPdfChecksum = null;
                }
            }

            if (exportPdfChecksum == null){
                return null;
            }

            return new ExportFile(pdffile);
        }
    }

    @Override
    public void setExportListener(final ChangeFlags listener) {
        synchronized (docs.getLock()) {
            if (pagesLoaded) {
                for (final ScanDocPage page : docs) {
                    page.setExportListener(listener);
                }
                return;
            }
        }

        // Request to load document to notice with isBusy pending pages
        SharpScanApp.getInstance().loadDocument(this, new ScanDocLoadTask.ListenerAdapter(){
            @Override
            public void onNestedItemComplete(ScanDocLoadTask task, Loadable parent, Loadable child) {
                if (child != null) {
                    ScanDocPage page = (ScanDocPage) child;
                    page.setExportListener(listener);
                }
            }
        });
    }

    @Override
    public boolean isBusy(){
        synchronized (docs.getLock()){
            return !pagesLoaded;
        }
    }

    // ------------ Implements DocumentStore
    @Override
    public void save(boolean copy, UUID sessionId) throws IOException {
        // Fix nested pages to avoid concurrent modification in Iterator
        final ScanDocPage[] pages;
        // The array snapshot lets catalog calls change the list without disturbing this loop.
        synchronized (docs.getLock()) {
            if (!pagesLoaded){
                Log.d("SharpScan", "ScanDocument.movePages but not loaded!");
            }
            pages = new ScanDocPage[docs.size()];
            docs.toArray(pages);
        }

        // Add each page to the catalog
        for(final ScanDocPage page: pages){
            // Passes -1 as the last argument to the catalog for each page.
            getCatalog().addPage(page, copy, sessionId, -1);
        }
    }

    // ----- Events -----------
    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    protected boolean canCreate() {
        return false;
    }
}
