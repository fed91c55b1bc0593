/*
 * Keeps one scanned page: its picture files in the page directory, its settings and state saved as
 * XML, background processing of the original into product files, preview building, and export for
 * sharing. Setters change fields under lock, usually drop the state to 1 through clearPageState,
 * and then call notifyChanged outside the lock, which saves the header and informs listeners.
 * processInBackground copies the settings under lock and marks the state 2. It does the image work
 * without the lock, then writes the results back and settles the state at 3 or 0 before building
 * the PDF and the preview. export and getFormats pick a picture type from the state and processing
 * mode, and reuse PNG and PDF files whose checksum still matches productHashes. When both locks
 * are needed, previewLock is taken before lock.
 */
package com.alvizo.sharpscan.doc;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageWriterException;
import com.alvizo.imagesdk.MetaImage;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ScanDocPage extends ScanDocObject
        implements IScanDocExport, PageObserver, DocumentStore {

    /**
     * Persisted as "sequence-counter"; this class only sets it through the setter and the XML
     * loader and never reads it itself.
     */
    private long sequenceCounter;
    /**
     * Starts as the creation time. After a successful processing pass it takes the product file's
     * last-modified time, and getDateModified hands out a clone so callers cannot change it.
     */
    private Date dateModified = new Date();
    /**
     * -1 means unset. sameOrientation treats -1 as equal only to -1, so moving from unset to any
     * value counts as a change.
     */
    private int sourceOrientation = -1;
    private int targetOrientation = -1;
    private boolean smartCrop;
    private boolean cornersFound;
    private boolean expandCorners;
    /**
     * This default is replaced in the constructor by the app-wide setting. Modes 0 and 1 can copy
     * the original as the product, and modes 2, 3 and 4 go through a binarization step in
     * applyColorMode.
     */
    private int processingMode = 2;
    /**
     * Byte size of the last product written; it is set back to 0 when processing starts. The XML
     * loader applies its value through setIfTagMatches with tag 1, while processing writes through
     * setIfChanged with tag 2.
     */
    private final GuardedValue<Long> sizeBytes = new GuardedValue<>(this.lock, Long.valueOf(0));
    /**
     * "auto" until setPaperId picks a size. getResolvedPaperId combines it with detectedPaperId.
     */
    private String paperId = "auto";
    /**
     * Closest paper size that processing found for the product's pixel size. It is stored even
     * when it is null.
     */
    private String detectedPaperId = null;

    /**
     * Locks for initialization and preview
     * Must be used as: synchronized (previewLock) { synchronized(lock) {} }
     */
    private final Object previewLock = new Object();
    // Keep cache of corner detection data
    private ScanDocCorners cropCorners;
    /**
     * User corners take priority over cropCorners in getEffectiveCorners. cropCorners are only
     * handed out while cornersFound is set.
     */
    private ScanDocCorners userCorners;
    // Size of the source picture
    private Point pictureSize;
    // Size of the target picture
    private Point targetSize;

    /**
     * Cached preview bitmap, built on the same lock as the other fields. updatePreview stores it
     * together with the preview type it was built from, for example 256 | 0x1000 = 4352, and
     * getPreviewBitmap compares that type to decide whether to queue a rebuild.
     */
    private final GuardedValue<Bitmap> previewCache = new GuardedValue<>(this.lock);
    // Checksums of the product files by picture type
    private final SparseArray<Long> productHashes = new SparseArray<>(3);

    /**
     * A new page takes the current app-wide processing mode and shadow setting. Loading a saved
     * header later overwrites both with the persisted values.
     */
    public ScanDocPage(ScanDocument document, String uuid) {
        super(document, uuid);
        this.processingMode = SharpScanApp.getInstance().loadProcessingMode();
        this.strongShadows = SharpScanApp.getInstance().isStrongShadows();
    }

    public ScanDocument getDocument() {
        return(ScanDocument)getOwner();
    }

    /**
     * The catalog of the owning document; save, write and page-registration requests go through
     * it.
     */
    public ScanDocRoot getStorage() {
        return getDocument().getCatalog();
    }

    public long getSequenceCounter() {
        return this.sequenceCounter;
    }

    public void setSequenceCounter(long sequenceCounter) {
        synchronized(this.lock) {
            this.sequenceCounter = sequenceCounter;
        }
    }

    public Date getDateModified() {
        synchronized(this.lock) {
            return (Date)this.dateModified.clone();
        }
    }

    /**
     * When set, these replace the page directory and UUID in getDirectory and getUuid, so
     * getPictureFile resolves names into another directory.
     */
    private File customDir;
    private UUID customUuid;

    public void setCustomStorage(File targetDir, UUID altUuid) {
        synchronized(this.lock) {
            this.customDir = targetDir;
            this.customUuid = altUuid;
        }
    }

    /**
     * Handles each listed type whose file exists and skips the others. With a target directory,
     * the page is briefly pointed at that directory to get the matching file name, then pointed
     * back before the file is copied or moved. processInBackground passes a null directory to
     * delete old products.
     */
    public void copyPictures(File targetDir, int[] pictures, boolean move) throws IOException {
        for(int pictureType: pictures) {
            File targetFile;
            File sourceFile = this.getPictureFile(pictureType);
            if(sourceFile.exists()) {
                if(targetDir != null) {
                    // A null UUID keeps the page's own UUID, so only the directory changes. The
                    // reset on the next line makes later getPictureFile calls resolve into the
                    // page directory again.
                    this.setCustomStorage(targetDir, null);
                    targetFile = this.getPictureFile(pictureType);
                    this.setCustomStorage(null, null);
                    Utils.copyOrMoveFile(sourceFile, targetFile, move);
                }
                else {
                    // A null target directory means delete, not copy.
                    sourceFile.delete();
                }
            }
        }
    }

    /**
     * checkState throws IllegalStateException when the page header cannot be reloaded. After the
     * document renumbers its pages, a page caught in state 2 is put back to 1 with its hashes
     * cleared. The return value tells whether that happened.
     */
    public boolean reset() {
        this.checkState();

        final ScanDocument document = getDocument();
        document.renumberPages(false);

        final boolean markDirty;
        synchronized(this.lock) {
            if(isProcessing(this.pageState) ) {
                this.clearPageState();
                markDirty = true;
            }
            else {
                markDirty = false;
            }
        }

        // notifyChanged runs outside the lock, so saving and listeners do not hold it. The same
        // pattern of deciding inside the lock and notifying after appears in every setter below.
        if(markDirty) {
            notifyChanged();
        }
        return markDirty;
    }

    @Override
    protected File getDirectory() {
        synchronized(this.lock) {
            return this.customDir != null? this.customDir: super.getDirectory();
        }
    }

    @Override
    public UUID getUuid() {
        synchronized(this.lock) {
            return this.customUuid != null? this.customUuid: super.getUuid();
        }
    }

    /**
     * Dropping the state to 1 makes the page not exportable. The next processInBackground call
     * therefore does not return early and reaches the branch that deletes the removed page's
     * directory.
     */
    @Override
    protected void markRemoved() {
        super.markRemoved();
        synchronized(this.lock) {
            this.clearPageState();
        }
    }

    /**
     * The files stay on disk; deletion happens in the removal branch of processInBackground.
     */
    public void commit() {
        /// Mark page as removed, keep data
        this.markRemoved();
        this.getStorage().enqueueSave(this, true);
    }

    /**
     * The description shown for a page is its chosen paper id, not a resolved one.
     */
    @Override
    public String getDescription() {
        synchronized(this.lock) {
            return this.paperId;
        }

    }

    /**
     * null and "mixed" are rejected. A real change only drops the checksum of type 514, so the
     * next PDF export is rebuilt while the JPEG and PNG are reused. The page state is not touched.
     */
    public void setPaperId(String paperId) {
        if(paperId == null) {
            throw new IllegalArgumentException("paperID is null");
        }
        if("mixed".equals(paperId)) {
            throw new IllegalArgumentException("Page cannot accept \"mixed\" paper size");
        }
        final boolean markChanged;
        synchronized(this.lock) {
            if(!paperId.equals(this.paperId)) {
                this.paperId = paperId;
                this.productHashes.delete(514);
                markChanged = true;
            }
            else {
                markChanged = false;
            }
        }
        if(markChanged) {
            notifyChanged();
        }
    }

    public String getDetectedPaperId() {
        synchronized(this.lock) { return this.detectedPaperId; }
    }

    /**
     * Falls back to "auto" when PaperSizeList.resolveAuto returns null.
     */
    public String getResolvedPaperId() {
        synchronized(this.lock) {
            final String resolved = PaperSizeList.resolveAuto(this.paperId, this.detectedPaperId);
            return resolved != null? resolved: "auto";
        }
    }

    // Page states: -1 unknown, 0 pending, 1 cropped, 2 processing, 3 processed
    private int pageState;
    /**
     * Set by setFlipped and cleared at the end of every processing pass that reaches the
     * write-back step.
     */
    private boolean flipped;

    public int getPageState() {
        synchronized(this.lock) {
            return this.pageState;
        }
    }

    /**
     * The check and the removal share one lock hold. setExportListener's page listener therefore
     * detaches itself exactly when it sees state 3 and delivers only once.
     */
    public boolean removeListenerIfState(int baseState, PageListener listener) {
        synchronized(this.lock) {
            if(baseState == this.pageState) {
                this.removeListener(listener);
                return true;
            }
            return false;
        }
    }

    /**
     * True for any state except -1, including 1 and 2, as long as the page is not removed.
     */
    public boolean canExport() {
        synchronized(this.lock) {
            return !this.isRemoved() && !isUnset(this.pageState);
        }
    }

    /**
     * Whether the type 768 file holds a copy of the last product. While a page is reprocessed,
     * resolvePreviewType then shows that copy instead of the original.
     */
    private boolean hasIntermediate;

    /**
     * Callers hold lock. Clearing every hash forces each product type to be rebuilt on its next
     * export.
     */
    private void clearPageState() {
        this.pageState = 1;
        this.productHashes.clear();
    }

    /**
     * Maps a type to a file name taken from string resources inside getDirectory(). A type with
     * 0x1000 added is the preview of the base type: 256 | 0x1000 = 4352, 512 | 0x1000 = 4608, 768
     * | 0x1000 = 4864. Any other value throws IllegalArgumentException.
     */
    public File getPictureFile(int pictureType) {
        final String name;
        switch(pictureType) {
            case 4352:
                name = getContext().getString(R.string.doc_page_preview_original);
                break;
            case 4608:
                name = getContext().getString(R.string.doc_page_preview_product);
                break;
            case 4864:
                name = getContext().getString(R.string.doc_page_preview_intermediate);
                break;
            case 256:
                name = getContext().getString(R.string.doc_page_picture_original);
                break;
            case 512:
                name = getContext().getString(R.string.doc_page_picture_product);
                break;
            case 768:
                name = getContext().getString(R.string.doc_page_picture_intermediate);
                break;
            case 513:
                name = getContext().getString(R.string.doc_page_picture_product_png);
                break;
            case 514:
                name = getContext().getString(R.string.doc_page_picture_product_pdf);
                break;
            default:
                throw new IllegalArgumentException("Unknown picture type 0x" + Integer.toHexString(pictureType));
        }
        return new File(getDirectory(), name);
    }

    /**
     * State -1 gives 0, meaning no preview; 0 gives the original 256; 3 gives the product 512.
     * States 1 and 2 give 768 if an intermediate copy exists, else 256. Example: a page being
     * reprocessed, state 2 with hasIntermediate true, previews 768.
     */
    private static int resolvePreviewType(int state, boolean hasIntermediate) {
        if(isUnset(state)) {
            return 0;
        }
        if(isPending(state)) {
            return 256;
        }
        if(isProcessed(state)) {
            return 512;
        }
        // Show the intermediate picture while the new product is not ready
        return hasIntermediate? 768: 256;
    }

    public int getPreviewType() {
        synchronized(this.lock) {
            return resolvePreviewType(this.pageState, this.hasIntermediate);
        }
    }

    public Bitmap loadBitmap(int pictureType) {
        final File file = getPictureFile(pictureType);
        return Utils.loadBitmap(file);
    }

    /**
     * Any existing file is deleted before the copy. A valid orientation argument is kept;
     * otherwise it is read from the copied file's EXIF. setPictureOrientation accepts only 256 and
     * 512, so other types throw after the file has already been placed.
     */
    public void importPicture(int pictureType, File sourceFile, int orientation, boolean move) throws IOException {
        final File file = getPictureFile(pictureType);
        if(file.exists()) {
            file.delete();
        }
        Utils.copyOrMoveFile(sourceFile, file, move);
        // Test orientation and write it
        this.setPictureOrientation(pictureType, ExifOrientation.isValidOrientation(orientation)? orientation:  ExifOrientation.readExifOrientation(file));
        notifyChanged();
    }

    /**
     * Reads the EXIF DateTime in the default time zone; kk takes hours 1-24. An unparsable string
     * makes parse return null, which falls back to the file's last-modified time. An IOException
     * from opening the EXIF data leaves the result null.
     */
    public Date getPictureDate(int pictureType) {
        final File file = getPictureFile(pictureType);
        Date date = null;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            final String dateString = exif.getAttribute("DateTime");
            if (dateString != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");
                sdf.setTimeZone(TimeZone.getDefault());
                date = sdf.parse(dateString, new ParsePosition(0));
            }
            if(date == null) {
                date = new Date(file.lastModified());
            }
        } catch (IOException e) {
            Log.d("SharpScan", "Cannot get picture date", e);
        }
        return date;
    }

    /**
     * Previews share the orientation of their base picture. 513 reports 1 because export builds
     * the PNG from a bitmap already rotated by targetOrientation. Unknown types are logged and
     * give 0.
     */
    public int getPictureOrientation(int pictureType) {
        final int orientation;
        switch(pictureType) {
            case 256:
            case 4352:
                orientation = this.sourceOrientation;
                break;
            case 512:
            case 4608:
                orientation = this.targetOrientation;
                break;
            case 513:
                return 1;
            default:
                Log.d("SharpScan", "Unknown picture type " + Integer.toString(pictureType));
                return 0;
        }
        return ExifOrientation.normalizeOrientation(orientation);
    }

    /** Two valid orientations that turn the picture alike, such as 0 and 1; -1 is unset. */
    private static boolean sameOrientation(int a, int b) {
        return a == b || ExifOrientation.isValidOrientation(a) && ExifOrientation.isValidOrientation(b)
                && ExifOrientation.sameOrientation(a, b);
    }

    /**
     * Only 256 and 512 carry an orientation. A value that turns the picture the same way, such as
     * 0 against 1, is not a change and does not reset the state.
     */
    public void setPictureOrientation(int pictureType, int orientation) {
        final boolean changed;
        synchronized(this.lock) {
            switch(pictureType) {
                case 256:
                    if(!sameOrientation(this.sourceOrientation, orientation)) {
                        this.sourceOrientation = orientation;
                        this.clearPageState();
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    break;
                case 512:
                    if(!sameOrientation(this.targetOrientation, orientation)) {
                        this.targetOrientation = orientation;
                        this.clearPageState();
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Illegal picture type to set orientation " + Integer.toString(pictureType));
            }
        }
        if(changed) {
            notifyChanged();
        }
    }

    public long getSizeBytes() {
        return this.sizeBytes.get();
    }

    /**
     * True only for a pending page whose crop comes from detection alone, with no user adjustment.
     */
    public boolean hasAutoCornersOnly() {
        synchronized(this.lock) {
            return isPending(this.pageState) && this.userCorners == null && this.cropCorners != null;
        }
    }

    public ScanDocCorners getCropCorners() {
        synchronized(this.lock) {
            return this.cornersFound? this.cropCorners: null;
        }
    }

    /**
     * The warnings cover inconsistent data. The method still returns the crop corners, or null
     * when nothing was detected.
     */
    public ScanDocCorners getEffectiveCorners() {
        synchronized(this.lock) {
            if(this.userCorners != null) {
                return this.userCorners;
            }
            if(this.cornersFound) {
                if(this.cropCorners == null) {
                    Log.w("SharpScan", "Corners found, but no auto corners?");
                }
                return this.cropCorners;
            }
            else {
                Log.w("SharpScan", "No any corners detected?!");
            }
            return null;
        }
    }

    /**
     * The equality check only runs when user corners already exist, so any call while none are set
     * resets the state and notifies. The corners are stored as a copy, so the caller's object can
     * change afterwards without affecting the page.
     */
    public void setUserCorners(ScanDocCorners userCorners) {
        synchronized(this.lock) {
            if(this.userCorners != null && this.userCorners.equals(userCorners)) {
                return;
            }
            this.userCorners = ScanDocCorners.copyOf(userCorners);
            this.clearPageState();
        }
        notifyChanged();
    }

    public void setFlipped(boolean flipped) {
        final boolean changed;
        synchronized(this.lock) {
            changed = flipped != this.flipped;
            if(changed) {
                this.flipped = flipped;
                this.clearPageState();
            }
        }
        if(changed) {
            notifyChanged();
        }
    }

    /**
     * Rereads the source orientation from the original's EXIF and unsets the target orientation.
     * Each of the two calls may reset the state and notify on its own.
     */
    public void resetOrientation() {
        final int orientation;
        orientation = ExifOrientation.readExifOrientation(this.getPictureFile(256));
        this.setPictureOrientation(256, orientation);
        this.setPictureOrientation(512, -1);
    }

    /**
     * Any state other than 1 is dropped to 1 with the hashes cleared. A page already at 1 is left
     * as it is and no notification fires.
     */
    public void resetCrop() {
        final boolean clear;
        synchronized(this.lock) {
            if(!isCropped(this.pageState)) {
                this.clearPageState();
                clear = true;
            }
            else {
                clear = false;
            }
        }
        if(clear) {
            notifyChanged();
        }
    }

    public int getProcessingMode() {
        synchronized(this.lock) {
            return this.processingMode;
        }
    }

    /**
     * The processing mode is reported only for a processed page. Otherwise the result is -1, the
     * same value setProcessingMode ignores.
     */
    public int getColorMode() {
        synchronized(this.lock) {
            return isProcessed(this.pageState)? this.processingMode: -1;
        }
    }

    /**
     * -1 is ignored, so a value taken from getColorMode of an unprocessed page does not overwrite
     * the mode.
     */
    public void setProcessingMode(int processingMode) {
        final boolean changed;
        if(processingMode != -1) {
            synchronized(this.lock) {
                changed = this.processingMode != processingMode;
                if(changed) {
                    this.processingMode = processingMode;
                    this.clearPageState();
                }
            }
        }
        else {
            changed = false;
        }
        if(changed) {
            notifyChanged();
        }
    }


    private boolean strongShadows;

    public boolean isStrongShadows() {
        synchronized(this.lock) {
            return strongShadows;
        }
    }

    public void setStrongShadows(boolean strongShadows) {
        final boolean changed;
        synchronized(this.lock) {
            changed = this.strongShadows != strongShadows;
            if(changed) {
                this.strongShadows = strongShadows;
                this.clearPageState();
            }
        }
        if(changed) {
            notifyChanged();
        }
    }

    /**
     * Unlike setStrongShadows, the state goes straight to 0 and the hashes stay. Because
     * isExportable accepts 0, processInBackground then returns early. Listeners are notified even
     * when the value did not change.
     */
    public void forceStrongShadows(boolean strongShadows) {
        synchronized(this.lock) {
            this.strongShadows = strongShadows;
            this.pageState = 0;
        }
        notifyChanged();
    }

    ///////////////////////////////////////////////////////////////////////////
    // File IO

    @Override
    protected ScanDocContext getContext() {
        // The context comes from the owning document, so every resource string used for file names
        // depends on that owner.
        return getOwner().getContext();
    }

    @Override
    protected String getFileName() {
        // The header file name and its root XML tag both come from string resources.
        return getContext().getString(R.string.doc_page_header_file);
    }

    @Override
    protected String getXmlTag() {
        return getContext().getString(R.string.doc_page_header_tag);
    }

    @Override
    protected void beforeLoad() {
        // Resets the state and corner data before reading, so a header without these elements
        // loads as unset instead of keeping earlier values.
        super.beforeLoad();
        this.pageState = -1;
        this.cornersFound = false;
        this.expandCorners = false;
        this.cropCorners = this.userCorners = null;
    }

    @Override
    protected boolean readField(XmlReader.Element tag) throws IOException {
        // Base class fields are read first. Each child of a "page" element goes to readPageField,
        // and unknown children are skipped. A header that claims corners were found but holds no
        // crop corners is reset to unset, so the next pass detects again.
        if(super.readField(tag)) {
            return true;
        }
        else if(tag.isNamed("page")) {
            XmlReader.Element child;
            while((child = tag.nextChild()) != null) {
                if(!readPageField(child)) {
                    child.skip();
                }
            }
            if(this.cornersFound && this.cropCorners == null) {
                this.cornersFound = false;
                this.pageState = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Each reader is given the current value as its default, except the two sizes, which default
     * to null.
     */
    private boolean readPageField(XmlReader.Element child) throws IOException {
        if(child.isNamed("sequence-counter")) {
            this.sequenceCounter = child.readLong(this.sequenceCounter);
            return true;
        }

        if(child.isNamed("date-modified")) {
            this.dateModified = child.readDate(this.dateModified);
            return true;
        }

        if(child.isNamed("source-orientation")) {
            this.sourceOrientation = child.readInt(this.sourceOrientation);
            return true;
        }

        if(child.isNamed("target-orientation")) {
            this.targetOrientation = child.readInt(this.targetOrientation);
            return true;
        }

        if(child.isNamed("smart-crop")) {
            this.smartCrop = child.readBoolean(this.smartCrop);
            return true;
        }
        if(child.isNamed("corners-found")) {
            this.cornersFound = child.readBoolean(this.cornersFound);
            return true;
        }
        if(child.isNamed("expand-corners")) {
            this.expandCorners = child.readBoolean(this.expandCorners);
            return true;
        }
        if(child.isNamed("picture-size")) {
            this.pictureSize = child.readPoint(null);
            return true;
        }
        if(child.isNamed("target-size")) {
            this.targetSize = child.readPoint(null);
            return true;
        }
        if(child.isNamed("page-state")) {
            this.pageState = child.readInt(this.pageState);
            return true;
        }
        if(child.isNamed("crop-corners")) {
            this.cropCorners = ScanDocCorners.readFrom(child);
            return true;
        }
        if(child.isNamed("user-corners")) {
            this.userCorners = ScanDocCorners.readFrom(child);
            return true;
        }

        if(child.isNamed("processing-mode")) {
            this.processingMode = child.readInt(this.processingMode);
            return true;
        }
        if(child.isNamed("strong-shadows")) {
            this.strongShadows = child.readBoolean(this.strongShadows);
            return true;
        }
        if(child.isNamed("size-bytes")) {
            // The loaded size is applied only through tag 1 of the guarded value.
            this.sizeBytes.setIfTagMatches(Long.valueOf(child.readLong(this.sizeBytes.get())), 1);
            return true;
        }
        if(child.isNamed("product-hash")) {
            // Cleared first, so the saved checksums replace the table instead of merging with it.
            this.productHashes.clear();
            child.readSparseLongs(this.productHashes);
            return true;
        }
        if(child.isNamed("paper-size")) {
            this.paperId = child.readString(this.paperId);
            return true;
        }
        if(child.isNamed("detected-paper-size")) {
            this.detectedPaperId = child.readString(this.detectedPaperId);
            return true;
        }
        if(child.isNamed("has-intermediate")) {
            this.hasIntermediate = child.readBoolean(this.hasIntermediate);
            return true;
        }
        if(child.isNamed("intermediate-orienation")) {
            this.intermediateOrientation = child.readInt(this.intermediateOrientation);
            return true;
        }
        return false;
    }

    /**
     * verifyOriginal sets the state to -1 when the original file is gone. A page with an original
     * but a state other than 0 or 3 is queued to the storage save queue. The cancelled flag is not
     * consulted.
     */
    @Override
    public void finishLoading(boolean cancelled) {
        if(this.verifyOriginal() && !isExportable(this.getPageState())) {
            this.getStorage().enqueueSave(this, false);
        }
    }

    /**
     * Sizes and corners are written only when present, which matches the null defaults in
     * readPageField. The detected paper size is written even when null.
     */
    @Override
    protected void writeField(XmlWriter.TagWriter writer) throws IOException {
        super.writeField(writer);
        final XmlWriter.TagWriter twPage = writer.startChild("page");
        twPage.startChild("sequence-counter").writeLong(this.sequenceCounter).end();
        twPage.startChild("date-modified").writeDate(this.dateModified).end();
        twPage.startChild("source-orientation").writeInt(this.sourceOrientation).end();
        twPage.startChild("target-orientation").writeInt(this.targetOrientation).end();

        twPage.startChild("smart-crop").writeBoolean(this.smartCrop).end();
        twPage.startChild("corners-found").writeBoolean(this.cornersFound).end();
        twPage.startChild("expand-corners").writeBoolean(this.expandCorners).end();
        if(this.pictureSize != null) {
            twPage.startChild("picture-size").writePoint(this.pictureSize).end();
        }
        if(this.targetSize != null) {
            twPage.startChild("target-size").writePoint(this.targetSize).end();
        }
        if(this.cropCorners != null) {
            this.cropCorners.writeTo(twPage, "crop-corners");
        }
        if(this.userCorners != null) {
            this.userCorners.writeTo(twPage, "user-corners");
        }

        twPage.startChild("processing-mode").writeInt(this.processingMode).end();
        twPage.startChild("strong-shadows").writeBoolean(this.strongShadows).end();

        twPage.startChild("page-state").writeInt(this.pageState).end();
        // getOr supplies 0 while the guarded value holds nothing.
        twPage.startChild("size-bytes").writeLong(this.sizeBytes.getOr(0L)).end();
        twPage.startChild("product-hash").writeSparseLongs(this.productHashes).end();
        twPage.startChild("paper-size").writeText(this.paperId).end();
        twPage.startChild("detected-paper-size").writeText(this.detectedPaperId).end();
        twPage.startChild("has-intermediate").writeBoolean(this.hasIntermediate).end();
        twPage.startChild("intermediate-orienation").writeInt(this.intermediateOrientation).end();
        twPage.end();
    }

    /**
     * Saves the header before passing the notification on. Every setter that notifies therefore
     * also persists the page.
     */
    @Override
    public void notifyChanged() {
        this.save();
        super.notifyChanged();
    }

    // All picture types except the original
    public static final int[] allPictureTypes = new int[] {
            4352, 512, 4608, 513, 514, 768, 4864
    };

    // Product pictures that are rebuilt on processing
    public static final int[] shareTypes = new int[] {
            512, 4608, 513, 514
    };


    /**
     * A missing original only changes the state to -1; nothing is notified here.
     */
    public boolean verifyOriginal() {
        final File original = this.getPictureFile(256);
        if(!original.exists()) {
            synchronized(this.lock) {
                pageState = -1;
            }
            return false;
        }
        return true;
    }

    /**
     * The cached bitmap is returned even when it is stale. When its stored type differs from the
     * current preview type plus 0x1000, the page is queued to the storage write queue. Example: a
     * newly processed page whose cache holds 4352 returns the original preview now and queues a
     * rebuild toward 4608.
     */
    public Bitmap getPreviewBitmap() {
        synchronized(this.lock) {
            final Bitmap preview = this.previewCache.get();
            final int previewType = this.getPreviewType();
            if(!this.previewCache.hasTag(previewType | 0x1000)) {
                this.getStorage().enqueueWrite(this);
            }
            return preview;
        }
    }

    /**
     * Follows the same type choice as getPreviewType, so the rotation matches the picture that
     * updatePreview builds.
     */
    public int getPreviewOrientation() {
        synchronized(this.lock) {
            final int pictureType = getPreviewType();
            switch(pictureType) {
                case 0:
                    return 0;

                case 512:
                    return this.targetOrientation;

                case 768:
                    return this.intermediateOrientation;

                case 256:
                    return this.sourceOrientation;

                default:
                    Log.w("SharpScan", "Unknown picture type for preview orientation");
                    return 0;
            }
        }
    }

    /**
     * Returns false and leaves the view unchanged while nothing is cached.
     */
    public boolean showPreview(ImageView imageView) {
        final Bitmap preview = this.getPreviewBitmap();
        if(preview != null) {
            Utils.setImageToFit(imageView, preview, ExifOrientation.orientationMatrixOrNull(this.getPreviewOrientation()));
            return true;
        }
        return false;
    }

    /**
     * Called with lock held from export. An unprocessed page without a stored size yields null. A
     * processed one decodes the whole product once to measure it, then caches the size and saves.
     */
    private Point getTargetSize() {
        synchronized(this.lock) {
            if(this.targetSize != null) {
                return this.targetSize;
            }

            if(!isProcessed(this.pageState)) {
                return null;
            }

            final Bitmap product = Utils.loadBitmap(this.getPictureFile(512));
            this.targetSize = new Point(product.getWidth(), product.getHeight());
            this.save();
            return this.targetSize;
        }
    }

    /**
     * -1 means the EGL query has not run yet. limitSize fills it on first use and keeps it for the
     * process lifetime.
     */
    private static int maxTextureSize = -1;

    /**
     * eglGetConfigs is called twice: first to count the configurations, then to fill the array.
     * The largest EGL_MAX_PBUFFER_WIDTH across them is kept. With no configurations the result is
     * 0.
     */
    private static int queryMaxTextureSize() {
        final EGL10 egl = (EGL10)EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        final int[] num_configs = new int[1];
        egl.eglGetConfigs(display, null, 0, num_configs);
        final EGLConfig[] configs = new EGLConfig[num_configs[0]];
        egl.eglGetConfigs(display, configs, num_configs[0], num_configs);

        int maxTextureSize = 0;
        int[] value = new int[1];
        for (int i = 0; i < num_configs[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if(maxTextureSize < value[0]) {
                maxTextureSize = value[0];
            }
            Log.i("SharpScan", Integer.toString(value[0]));
        }
        egl.eglTerminate(display);

        Log.i("SharpScan", "Maximum GL texture size: " + Integer.toString(maxTextureSize));
        return maxTextureSize;
    }

    public static Point getLimitedSize(Bitmap bitmap) {
        return bitmap != null ? limitSize(new Point(bitmap.getWidth(), bitmap.getHeight())) : null;
    }
    /**
     * The longer side is cut to the limit and the other side scaled by integer division. Example
     * with a limit of 4096: 6000 x 4000 becomes 4096 x (4096*4000/6000) = 4096 x 2730. A square
     * image takes the else branch. Sizes within the limit are returned unchanged as a copy.
     */
    public static Point limitSize(Point inSize) {
        if (maxTextureSize == -1) {
            maxTextureSize = queryMaxTextureSize();
        }

        Point outSize = new Point(inSize);
        if (inSize.x > inSize.y) {
            if (inSize.x > maxTextureSize) {
                outSize.x = maxTextureSize;
                outSize.y = maxTextureSize * inSize.y / inSize.x;
            }
        } else {
            if (inSize.y > maxTextureSize) {
                outSize.x = maxTextureSize * inSize.x / inSize.y;
                outSize.y = maxTextureSize;
            }
        }
        return outSize;
    }

    /**
     * A null source gives null. The requested size defaults to the bitmap's own size and is then
     * adjusted by sdk.supportImageSize. When the sizes already match, the same bitmap comes back.
     * Otherwise a scaled copy is made and the source recycled. If scaling runs out of memory, the
     * source is left unrecycled and null is returned.
     */
    public static Bitmap scaleBitmap(Bitmap source, ImageProcessing sdk, Point imageSize) {
        if(sdk == null) {
            throw new IllegalArgumentException("sdk is null");
        }
        if(source == null) {
            return null;
        }
        final Point bitmapSize = new Point(source.getWidth(), source.getHeight());
        if(imageSize == null) {
            imageSize = bitmapSize;
        }
        if(sdk != null) {
            imageSize = sdk.supportImageSize(imageSize);
        }
        if(imageSize == null) {
            throw new IllegalStateException("Cannot define SDK support size");
        }
        if(bitmapSize.equals(imageSize)) {
            return source;
        }

        Bitmap scaled;
        try {
            Log.w("SharpScan", String.format("Image (%d x %d) too large, scale to (%d x %d)", bitmapSize.x, bitmapSize.y, imageSize.x, imageSize.y));
            scaled = Bitmap.createScaledBitmap(source, imageSize.x, imageSize.y, true);
            source.recycle();
        }
        catch(OutOfMemoryError error) {
            Log.e("SharpScan", String.format("No memory to scale image (%d x %d) to (%d x %d", bitmapSize.x, bitmapSize.y, imageSize.x, imageSize.y), error);
            // Failed
            scaled = null;
        }
        finally {
            System.gc();
        }
        return scaled;
    }

    /**
     * Modes 0 and 1 pass the image through; 2, 3 and 4 use the BW, gray and color binarizations.
     * Unknown modes are logged and passed through. Source and result then go to
     * MetaImage.safeRecycleBitmap, the same call used after cropping.
     */
    private MetaImage applyColorMode(ImageProcessing sdk, MetaImage source, int mode) {
        MetaImage binarized;
        switch(mode) {
            case 0:
            case 1:
                binarized = source;
                break;
            case 4:
                binarized = sdk.imageColorBinarization(source);
                break;
            case 3:
                binarized = sdk.imageGrayBinarization(source);
                break;
            case 2:
                binarized = sdk.imageBWBinarization(source);
                break;

            default:
                Log.d("SharpScan", "Unknown color processing mode " + Integer.toString(mode));
                binarized = source;
        }
        MetaImage.safeRecycleBitmap(source, binarized);
        return binarized;
    }


    /**
     * Returns null on every path. Settings are copied under lock so setters can run during the
     * long image work. The pass then handles removal, checks the original, deletes old products,
     * loads and scales the source, detects corners, builds the product, and writes the results
     * back. Finally it builds the PDF and preview.
     */
    public Runnable processInBackground(ImageProcessing sdk) {
        final SparseArray<Long> deferredHash = new SparseArray<Long>(2);
        final File source;
        File product;
        final File intermediate;

        boolean cornersFound;
        final boolean smartCrop;
        final int sourceOrientation;
        final int targetOrientation;
        final int processingMode;
        final boolean strongShadows;
        final Point pictureSize;
        final boolean expandCorners;
        final boolean flipped;
        final ScanDocCorners cropCorners;
        final ScanDocCorners userCorners;
        final boolean isRemoved;
        final boolean verified;
        Date dateModified;
        synchronized(this.lock) {
            // States 0 and 3 count as done. A page in -1, 1 or 2 is processed again.
            if(isExportable(this.pageState)) {
                // Already processed
                return null;
            }

            sourceOrientation = this.sourceOrientation;
            targetOrientation = this.targetOrientation;
            source = this.getPictureFile(256);
            product = this.getPictureFile(512);
            intermediate = this.getPictureFile(768);
            processingMode = this.processingMode;
            strongShadows = this.strongShadows;
            pictureSize = this.pictureSize;
            cornersFound = this.cornersFound;
            smartCrop = this.smartCrop;
            expandCorners = this.expandCorners;
            cropCorners = ScanDocCorners.copyOf(this.cropCorners);
            userCorners = ScanDocCorners.copyOf(this.userCorners);
            isRemoved = this.isRemoved();
            verified = this.verifyOriginal();
            flipped = this.flipped;
            dateModified = (Date)this.dateModified.clone();

            // Reset the old hash table. New will be applied when processing done
            this.productHashes.clear();
            // The old target size and byte count are dropped, so readers see no stale product data
            // while state 2 is visible.
            this.targetSize = null;
            this.sizeBytes.setIfChanged(Long.valueOf(0), 2);
            // Place temporary value that will be available to interested threads
            this.pageState = 2;
        }

        if(isRemoved) {
            // Process removal
            boolean delResult;
            // Both locks are taken, previewLock first as the field comment requires, so
            // updatePreview cannot write preview files into the directory while it is deleted. The
            // state becomes 3 after a successful delete and 1 if deletion failed.
            synchronized(this.previewLock) {
                synchronized(this.lock) {
                    delResult = Utils.deleteRecursively(this.getDirectory());
                    this.pageState = delResult? 3: 1;
                }
            }
            if(delResult) {
                this.notifyRemoved();
            }
            return null;
        }

        if(!verified) {
            return null;
        }

        try {
            // Delete the previous products
            this.copyPictures(null, shareTypes, false);
        }
        catch(IOException e) {
            // Count IO exception as not critical
        }

        // Saves the header and tells listeners the page is now in state 2.
        this.notifyChanged();

        // Load source bitmap
        Bitmap bitmap = Utils.loadBitmap(source);
        // A source that cannot be decoded marks the page unset, which canExport rejects.
        if(bitmap == null) {
            Log.w("SharpScan", "Cannot load page source file " + source.toString());
            synchronized(this.lock) {
                this.pageState = -1;
            }
            this.notifyChanged();
            return null;
        }

        // The stored pictureSize from an earlier pass keeps later passes at the same scale. On the
        // first pass it is null and the SDK's supported size is used.
        bitmap = scaleBitmap(bitmap, sdk, pictureSize);
        if(bitmap == null) {
            Log.w("SharpScan", "Cannot normalize source file " + source.toString());
            synchronized(this.lock) {
                this.pageState = -1;
            }
            this.notifyChanged();
            return null;
        }
        final Point imageSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        // Process image
        final MetaImage image = new MetaImage(bitmap, source.getPath());
        // Tag original image with orientation
        image.setExifOrientation(sourceOrientation);
        // Set strong shadows flag
        image.setStrongShadows(strongShadows);

        ScanDocCorners newCrop = cropCorners;
        ScanDocCorners newUser = userCorners;

        boolean useUserCorners = userCorners != null;
        final boolean resultCornerFound;
        boolean allowSmartCrop = smartCrop;
        // Detection runs only when no corners were found before; otherwise the stored crop and
        // user corners are reused. When detection fails, the whole image becomes the crop and
        // foundCorners is forced true, so resultCornerFound is true after any detection.
        if(!cornersFound) {
            final Bundle cornerInfo = new Bundle();
            // Detect Corners
            final Corners corners = sdk.detectDocumentCorners(image, cornerInfo);
            boolean foundCorners = corners != null;

            if(foundCorners) {
                newCrop = ScanDocCorners.fromCorners(corners, sourceOrientation, imageSize.x, imageSize.y);

                Log.d("SharpScan", String.format("Document (%d %d) [%d] corners (%d %d) (%d %d) (%d %d) (%d %d)",
                        image.getBitmap().getWidth(), image.getBitmap().getHeight(),
                        image.getExifOrientation(),
                        corners.points[0].x, corners.points[0].y,
                        corners.points[1].x, corners.points[1].y,
                        corners.points[2].x, corners.points[2].y,
                        corners.points[3].x, corners.points[3].y
                ));
            }
            else {
                // Use the whole picture as document
                newCrop = ScanDocCorners.createForSize(sourceOrientation, imageSize.x, imageSize.y);
                foundCorners = true;
            }
            resultCornerFound = foundCorners;

            // Smart crop
            allowSmartCrop = foundCorners & cornerInfo.getBoolean("isSmartCropMode");
            if(allowSmartCrop) {
                newUser = newCrop.clone();
                useUserCorners = true;
            }
        }
        else {
            resultCornerFound = cornersFound;
        }

        // A flipped page restarts its user crop. With smart crop the detected crop is copied
        // again; otherwise user corners are dropped. The local cornersFound only steers the crop
        // choice below, and the stored flag still takes resultCornerFound.
        if(flipped) {
            if(allowSmartCrop) {
                newUser = newCrop.clone();
                useUserCorners = true;
            }
            else {
                newUser = null;
                cornersFound = false;
                useUserCorners = false;
            }
        }

        Point productSize = null;
        int productOrientation = targetOrientation;
        boolean productComplete = false;
        long outputSize = 0;
        String buildPaperId = null;
        // && binds tighter than ||. Example: mode 1 with no expandCorners and user corners
        // covering the full picture takes this branch, while mode 1 with a partial crop goes to
        // cropping. Mode 0 always takes it.
        if(processingMode == 0 || processingMode == 1 && (expandCorners || ScanDocCorners.isFullRect(newUser)) ) {
            // Copy original as is
            try {
                Utils.copyOrMoveFile(source, product, true);
                // The product keeps the source orientation, and its paper size is matched against
                // the unscaled working size.
                ExifOrientation.writeExifOrientation(product, sourceOrientation);
                productOrientation = sourceOrientation;
                outputSize = product.length();
                buildPaperId = SharpScanApp.getInstance().getPaperSizes().findClosestId(imageSize.x, imageSize.y, -1);
                productSize = imageSize;
                productComplete = true;
            }
            catch(IOException e) {
                // The product is not available
            }
        }
        else {
            final MetaImage cropped;
            // Mode 0 cannot arrive here because the branch above catches it, so in practice
            // expandCorners selects the uncropped image.
            if(expandCorners || processingMode == 0) {
                cropped = sdk.imageOriginal(image);
            }
            else {
                if (useUserCorners) {
                    // Place new orientation before crop
                    newUser.setOrientation(sourceOrientation);
                    cropped = sdk.correctDocument(image, newUser);
                } else if (cornersFound) {
                    cropped = sdk.imageOriginal(image);
                } else {
                    cropped = null;
                }
            }
            // Recycle bitmap
            MetaImage.safeRecycleBitmap(image, cropped);

            // Configure result picture for crop here
            final MetaImage productImage = this.applyColorMode(sdk, cropped, processingMode);

            final ArrayList<File> scannedProducts = new ArrayList<File>(2);

            if(productImage != null) {
                // Compose product
                productOrientation = productImage.getExifOrientation();
                final Point newProductSize = new Point(productImage.getBitmap().getWidth(), productImage.getBitmap().getHeight());
                buildPaperId = SharpScanApp.getInstance().getPaperSizes().findClosestId(newProductSize.x, newProductSize.y, -1);
                // savePicture signals success with a non-null result. Only then are the checksum,
                // date and byte size taken from the new product.
                productComplete = Utils.savePicture(productImage.getBitmap(), productOrientation, product, 2, false) != null;
                if(productComplete) {
                    // Checksums are collected locally and merged into productHashes under lock in
                    // the write-back step.
                    deferredHash.put(512, Utils.fileChecksum(product));
                    dateModified = new Date(product.lastModified());
                    outputSize = product.length();
                    scannedProducts.add(product);
                }

                // Create PNG
                if (productComplete && (processingMode == 3 || processingMode == 2) ) {
                    final File png = this.getPictureFile(513);
                    if(PdfWriter.saveImage(productImage, png, null, null)) {
                        deferredHash.put(513, Utils.fileChecksum(png));
                        outputSize = png.length();
                        scannedProducts.add(png);
                    }
                    else {
                        productComplete = false;
                    }
                }

                // Recycle the bitmap
                productImage.recycleBitmap();
                if (!productComplete) {
                    Log.d("SharpScan", "Failed to save product image to " + product.toString());
                    product = null;
                }

                // Passes the written product files to the context's scanFiles.
                getContext().scanFiles(scannedProducts);
                productSize = newProductSize;
            }
        }

        // Keep a copy of the product as intermediate picture
        boolean hasIntermediate = true;
        try {
            if(Utils.copyOrMoveFile(product, intermediate, true) == null) {
                hasIntermediate = false;
            }
        }
        catch(IOException e) {
            hasIntermediate = false;
        }


        // All results are published in one lock hold, so readers see either the old or the new set
        // of corners, sizes and hashes.
        synchronized(this.lock) {
            this.smartCrop = allowSmartCrop;
            this.cornersFound = resultCornerFound;
            this.cropCorners = newCrop;
            this.userCorners = newUser;
            this.pictureSize = imageSize;
            this.sizeBytes.setIfChanged(Long.valueOf(outputSize), 2);
            this.dateModified = dateModified;
            // Place immediately
            this.detectedPaperId = buildPaperId;
            this.hasIntermediate = hasIntermediate;

            for (int i = 0; i < deferredHash.size(); ++i) {
                final int key = deferredHash.keyAt(i);
                final Long hash = deferredHash.valueAt(i);
                this.productHashes.put(key, hash);
            }

            this.flipped = false;

            // The state may be changed while processing
            if(this.pageState == 2) {
                if(productComplete) {
                    this.targetOrientation = productOrientation;
                    this.intermediateOrientation = productOrientation;
                    this.targetSize = productSize;
                    this.pageState = 3;
                }
                else {
                    this.pageState = 0;
                }
            }
        }

        // Build the PDF product
        this.export("application/pdf", 0L, null);
        // Update preview while this thread works
        this.updatePreview();
        this.notifyChanged();
        return null;
    }

    /**
     * Holds previewLock for the whole build, so previews are built one at a time and never while
     * processInBackground deletes a removed page. The state is read under lock, the files are
     * scaled without it, and the cache is updated under lock again.
     */
    public void updatePreview() {
        // After the lock read, a removed page is left alone. If the preview for the chosen type
        // cannot be built and that type is the product, the original preview is tried. That
        // fallback moves the state to 0 on success and to -1 on failure. Other failures leave the
        // state as it was. Example: a processed page whose product file is gone ends with state 0
        // and the 4352 preview cached.
        synchronized(this.previewLock) {
            Bitmap previewBitmap = null;
            int pageState;
            final boolean hasIntermediate;
            final boolean isRemoved;
            final int previewType;
            // Determine what type of image we can provide as preview
            synchronized(this.lock) {
                pageState = this.pageState;
                hasIntermediate = this.hasIntermediate;
                isRemoved = this.isRemoved();
                previewType = resolvePreviewType(pageState, hasIntermediate);
            }
            if(isRemoved) {
                return;
            }

            // Suggest to build preview for that type
            int updatedType = this.buildPreview(previewType);
            boolean updateState = true;
            if(updatedType != 0) {
                previewBitmap = Utils.loadBitmap(this.getPictureFile(updatedType));
                updateState = false;
            }
            else if(previewType == 512) {
                // Fallback to original
                updatedType = this.buildPreview(resolvePreviewType(0, hasIntermediate));
                if(updatedType != 0) {
                    previewBitmap = Utils.loadBitmap(this.getPictureFile(updatedType));
                    pageState = 0;
                }
                else {
                    pageState = -1;
                }
            }
            else {
                updateState = false;
            }

            // A missing bitmap or an unset page stores tag 0 with the cache, so getPreviewBitmap
            // will queue another rebuild.
            if(previewBitmap == null || pageState == -1) {
                updatedType = 0;
            }

            synchronized(this.lock) {
                if(updateState) {
                    this.pageState = pageState;
                }
                this.previewCache.setIfChanged(previewBitmap, updatedType);
            }
        }
        this.notifyChanged();
    }

    /**
     * Scales the picture to the app's preview size into the file of the same type plus 0x1000.
     * Example: 512 writes the 4608 file and returns 4608; a failure returns 0.
     */
    private int buildPreview(int pictureType) {
        if(pictureType == 0) {
            // Nothing to do
            return 0;
        }
        final int previewType = pictureType | 0x1000;
        final File sourceFile = this.getPictureFile(pictureType);
        final File previewFile = this.getPictureFile(previewType);
        if(Utils.scaleImageFile(sourceFile, previewFile, SharpScanApp.getInstance().getPreviewSize())) {
            return previewType;
        }

        Log.d("SharpScan", "Cannot create preview file " + previewFile);
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // region SHARING BEGIN

    @Override
    public String getName() {
        // Page numbers are 1-based: order 0 in document "scan" gives "scan-1".
        return getDocument().getName() + "-" + Long.toString(this.getOrder() + 1);
    }

    /**
     * Returns null for unset or removed pages and when nothing in acceptType matches. A pending
     * page offers the PDF and its original image, with size 1, the value that makes
     * getExportPictureType choose the original. Other pages offer the PDF and whichever picture
     * type getExportPictureType picks for maxSize.
     */
    @Override
    public ExportFormat[] getFormats(String[] acceptType, long maxSize, UUID[] knownIds) {
        if(!this.canExport()) {
            // Cannot export
            return null;
        }

        final MimeType imageMimeType = MimeType.parse("image/*");
        boolean allowImageType = imageMimeType.matchesAny(acceptType);

        final MimeType pdfMimeType = MimeType.parse("application/pdf");
        boolean allowPdfType = pdfMimeType.matchesAny(acceptType);


        final ArrayList<ExportFormat> formats = new ArrayList<>();
        synchronized (this.lock) {
            if (isPending(this.getPageState())) {
                if(allowPdfType) {
                    final ExportFormat format = new ExportFormat(pdfMimeType.asString(), 1, getUuid(), knownIds);
                    formats.add(format);
                }
                if(allowImageType) {
                    final String productExt = Utils.fileExtension(this.getPictureFile(256).getPath());
                    final String imageMime = MimeType.mimeTypeForExtension(productExt);
                    if(!TextUtils.isEmpty(imageMime)) {
                        final ExportFormat format = new ExportFormat(imageMime, 1, getUuid(), knownIds);
                        formats.add(format);
                    }
                    else {
                        Log.w("SharpScan", "Unknown original image type " + productExt);
                        // When the extension has no known MIME type, the type is formed by
                        // dropping its first character and adding "image/".
                        final ExportFormat format = new ExportFormat("image/" + productExt.substring(1), 1, getUuid(), knownIds);
                        formats.add(format);
                    }
                }
            }
            else {
                if(allowPdfType) {
                    final ExportFormat format = new ExportFormat(pdfMimeType.asString(), maxSize, getUuid(), knownIds);
                    formats.add(format);
                }

                if(allowImageType) {
                    final int productType = this.getExportPictureType(maxSize);
                    // 513 maps to PNG and 512 to JPEG; a result of 0 from an unknown color mode
                    // adds no image format.
                    if(productType == 513) {
                        final String imageMime = "image/png";
                        final ExportFormat format = new ExportFormat(imageMime, maxSize, getUuid(), knownIds);
                        formats.add(format);
                    }
                    else if(productType == 512) {
                        final String imageMime = "image/jpeg";
                        final ExportFormat format = new ExportFormat(imageMime, maxSize, getUuid(), knownIds);
                        formats.add(format);
                    }
                    else if(productType == 256){
                        final String productExt = Utils.fileExtension(this.getPictureFile(productType).getPath());
                        final String imageMime = MimeType.mimeTypeForExtension(productExt);
                        if(!TextUtils.isEmpty(imageMime)) {
                            final ExportFormat format = new ExportFormat(imageMime, maxSize, getUuid(), knownIds);
                            formats.add(format);
                        }
                        else {
                            Log.w("SharpScan", "Unknown original image type " + productExt);
                            final ExportFormat format = new ExportFormat("image/" + productExt.substring(1), maxSize, getUuid(), knownIds);
                            formats.add(format);
                        }
                    }
                }
            }
        }

        if(formats.isEmpty()) {
            return null;
        }
        final ExportFormat[] result = new ExportFormat[formats.size()];
        formats.toArray(result);
        return result;
    }

    @Override
    public void setExportListener(ExportListener listener) {
        // The state check and adding the listener happen in one lock hold, so an update between
        // them cannot be missed. States 0 and 3 deliver at once; otherwise the listener waits for
        // state 3 and then removes itself.
        if(listener == null) {
            throw new IllegalArgumentException("item is null");
        }
        // Deliver the export once the page is processed
        final PageListener.PageListenerAdapter pageListener = new PageListener.PageListenerAdapter() {
            @Override
            public void onPageUpdated(ScanDocObject page) {
                if(ScanDocPage.this.removeListenerIfState(3, this)) {
                    ScanDocPage.this.deliverExport(listener);
                }
            }
        };

        final boolean isExportable;
        synchronized(this.lock) {
            isExportable = isExportable(this.pageState);
            if(!isExportable) {
                this.addListener(pageListener);
            }
        }

        if(isExportable) {
            deliverExport(listener);
        }
    }

    /**
     * A wildcard request is turned into the concrete types that getFormats offers now. Each image
     * format gets an "img" URI and each PDF format a "pdf" URI, both built from the listener's
     * original size and ids. setBusy(true) is called even when no format matched.
     */
    private void deliverExport(ExportListener listener) {
        final ExportFormat exportFormat[];
        if(MimeType.parse(listener.getFormat().mimeType).isWildcard()) {
            // Substitute wildcard by real type
            exportFormat = this.getFormats(new String[]{listener.getFormat().mimeType},
                    listener.getFormat().sizeBytes, listener.getFormat().supportedIds);
        }
        else {
            exportFormat = new ExportFormat[] { listener.getFormat() };
        }

        final MimeType imageType = MimeType.parse("image/*");
        final MimeType pdfType = MimeType.parse("application/pdf");

        if(!Utils.isNullOrEmpty(exportFormat)) {
            for(ExportFormat format: exportFormat) {
                if(imageType.isMatchedBy(format.mimeType)) {
                    listener.onDataReady(ExportData.create(format, ShareContentProvider.buildUri(this, "img",
                            listener.getFormat().sizeBytes, listener.getFormat().supportedIds)));
                }
                if(pdfType.isMatchedBy(format.mimeType)) {
                    listener.onDataReady(ExportData.create(format, ShareContentProvider.buildUri(this, "pdf",
                            listener.getFormat().sizeBytes, listener.getFormat().supportedIds)));
                }
            }
        }
        listener.setBusy(true);
    }

    /**
     * A PNG export is reloaded and written with a color
     * hint: 1-bit for mode 2, mono for mode 3. Other files go to writeFile directly.
     */
    public void writeExportTo(PdfWriter pdf, ExportFile file, PointF pageSize, long maxSize) throws ImageWriterException {
        synchronized (this.lock) {
            // The type is recomputed from maxSize under lock, so it matches the type export chose
            // for the same maxSize unless the state or mode changed in between.
            final int pictureType = this.getExportPictureType(maxSize);
            if(pictureType == 513) {
                final Bitmap image = Utils.loadBitmap(file.file);
                final MetaImage metaImage = new MetaImage(image);
                metaImage.setExifOrientation(file.orientation);
                switch (this.processingMode) {
                    case 2:
                        metaImage.setColorHint(MetaImage.COLOR_1BIT);
                        break;
                    case 3:
                        metaImage.setColorHint(MetaImage.COLOR_MONO);
                        break;
                }
                // Write to PDF
                pdf.writePage(metaImage, pageSize.x, pageSize.y);
                metaImage.recycleBitmap();
            }
            else {
                pdf.writeFile(file.file, file.orientation, file.isPng(), pageSize.x, pageSize.y);
            }
        }
    }

    @Override
    public ExportFile export(String mimeType, long maxSize, final UUID[] knownIds) {
        // The whole method runs under lock; exportImageFile and writeExportTo take the same lock
        // again, which Java allows. Only states 0 and 3 export. A MIME type that is neither image
        // nor PDF leaves mode 0, which getPictureFile rejects with IllegalArgumentException.
        synchronized (this.lock) {
            if (!isExportable(this.pageState)) {
                return null;
            }

            int mode = 0;
            final boolean finalize = SharpScanApp.getInstance().isLaunchResultOk();
            // Compute required picture type
            final MimeType exportMimeType = MimeType.parse(mimeType);
            if (exportMimeType.matchesType("image/*")) {
                mode = getExportPictureType(maxSize);
            }
            else if (exportMimeType.matchesType("application/pdf")) {
                mode = 514;
            }

            final File picture = this.getPictureFile(mode);
            // For 514 this logs an unknown type and yields 0. The PDF branch does not use the
            // value.
            final int orientation = this.getPictureOrientation(mode);
            // The original's EXIF date stamps every exported file, whatever its type.
            final Date modified = this.getPictureDate(256);

            switch (mode) {
                case 512: {
                    final ExportFormat jpegFormat = new ExportFormat("image/jpeg", 0, this.getUuid(), null);
                    return new ExportFile(jpegFormat, picture, this.getTargetSize(), orientation, modified.getTime(), this.getResolvedPaperId());
                }

                case 513: {
                    // The PNG is reused while its checksum matches. Otherwise it is rebuilt from
                    // the JPEG product, rotated upright by targetOrientation, given the mode's
                    // color hint, passed to scanFiles and hashed. The header is then saved.
                    final Long hash = this.productHashes.get(mode);
                    if(hash == null || !Utils.checksumMatches(picture, hash)) {
                        // Build PNG from the product
                        final Bitmap bitmap = this.loadBitmap(512);
                        if(bitmap == null) {
                            return null;
                        }

                        final Bitmap rotated = ExifOrientation.applyOrientation(bitmap, this.targetOrientation);
                        bitmap.recycle();

                        final MetaImage metaRotated = new MetaImage(rotated);
                        switch (this.processingMode) {
                            case 2:
                                metaRotated.setColorHint(MetaImage.COLOR_1BIT);
                                break;
                            case 3:
                                metaRotated.setColorHint(MetaImage.COLOR_MONO);
                                break;
                        }
                        PdfWriter.saveImage(metaRotated, picture, null, null);
                        final ArrayList<File> scanned = new ArrayList<>(1);
                        scanned.add(picture);
                        this.getContext().scanFiles(scanned);

                        this.productHashes.put(mode, Utils.fileChecksum(picture));
                        this.save();
                    }
                    final ExportFormat pngFormat = new ExportFormat("image/png", 0, this.getUuid(), null);
                    return new ExportFile(pngFormat, picture, this.getTargetSize(), ExifOrientation.ORIENTATION_NORMAL, modified.getTime(), this.getResolvedPaperId());
                }

                case 514: {
                    // A PDF whose checksum matches is returned as is. Otherwise the image export
                    // is built first, and the page size comes from the resolved paper id, the
                    // image size and its orientation. The footer is added only when
                    // isLaunchResultOk is true. Any exception gives null, and the writer is closed
                    // in every case.
                    final Long hash = this.productHashes.get(mode);
                    if(hash != null && Utils.checksumMatches(picture, hash)) {
                        return new ExportFile(picture);
                    }

                    // Create PDF file
                    final String format = this.getResolvedPaperId();

                    ExportFile image = this.exportImageFile(maxSize);
                    if (image == null) {
                        return null;
                    }

                    PdfWriter pdf = null;
                    try {
                        // Init
                        pdf = new PdfWriter();
                        pdf.open(picture);
                        if(finalize) {
                            final String footerTitle = this.getContext().getString(R.string.share_pdf_footer_title);
                            final String footerUrl = this.getContext().getString(R.string.share_pdf_footer_url);
                            pdf.setFooter(footerTitle, footerUrl, 2.0f);
                        }


                        // Work
                        final PointF pageSize = SharpScanApp.getInstance().getPaperSizes().getSizeForImage(format, image.previewSize, image.orientation);
                        if(pageSize == null) {
                            throw new IllegalStateException("Cannot define PDF page size");
                        }

                        writeExportTo(pdf, image, pageSize, maxSize);

                        final ExportFormat pdfFormat = new ExportFormat("application/pdf", 0, getUuid(), null);
                        final ExportFile pdfFile = new ExportFile(pdfFormat, picture, null, 0, modified.getTime(), this.getResolvedPaperId());

                        return pdfFile;
                    } catch (Exception e) {
                        Log.e("SharpScan", "Cannot create PDF", e);
                        return null;
                    } finally {
                        if (pdf != null) {
                            pdf.close();
                        }
                    }
                }

                case 256: {
                    // The original is reported with the caller's MIME type and size 1, as in
                    // getFormats for pending pages.
                    final ExportFormat originalFormat = new ExportFormat(mimeType, 1, this.getUuid(), null);
                    return new ExportFile(originalFormat, picture, this.pictureSize, this.sourceOrientation, modified.getTime(), this.getResolvedPaperId());
                }
            }

            return null;
        }
    }

    public ExportFile exportImageFile(final long maxSize) {
        synchronized (this.lock) {
            // Delegates to export with the image wildcard, so the picture type comes from
            // getExportPictureType.
            return export("image/*", maxSize, null);
        }
    }

    /**
     * maxSize 1 forces the original. A processed page exports JPEG 512 for modes 0, 1 and 4 and
     * PNG 513 for modes 2 and 3; any other mode gives 0. Unprocessed pages export the original
     * 256.
     */
    public int getExportPictureType(final long maxSize) {
        final int state = this.getPageState();
        if(maxSize != 1 && isProcessed(state)) {
            final int colorMode = this.getProcessingMode();
            switch (colorMode) {
                case 0:
                case 1:
                case 4:
                    return 512;
                case 2:
                case 3:
                    return 513;
                default:
                    Log.w("SharpScan", "Undefined color mode for export " + colorMode);
                    return 0;
            }
        }
        return 256;
    }

    // endregion



    private int intermediateOrientation = -1;

    @Override
    public void setExportListener(PageObserver.ChangeFlags flags) {
        if(flags.isDirty()) {
            this.setProcessingMode(flags.revision);
            this.setStrongShadows(flags.locked);
        }
        if(flags.isShown() && flags.enabled) {
            this.resetOrientation();
        }
        if(flags.isVisible()) {
            final int origin = this.getPictureOrientation(256);

            final int fixed;
            switch(flags.index) {
                case 90:
                    fixed = ExifOrientation.rotateOrientationCw(origin);
                    break;
                case 180:
                    fixed = ExifOrientation.flipOrientation(origin);
                    break;
                case 270:
                    fixed = ExifOrientation.rotateOrientationCcw(origin);
                    break;
                default:
                    fixed = origin;
            }

            if(origin != fixed) {
                this.setPictureOrientation(256, fixed);
            }
        }
        if(flags.canUndo()) {
            this.setFlipped(flags.selected);
        }

        if(flags.canRedo() && flags.animating) {
            this.resetCrop();
        }

        this.getStorage().enqueueSave(this, false);
    }

    @Override
    public void save(boolean markOnly, UUID exportId) throws IOException {
        // -1 is passed through to the storage's addPage unchanged.
        this.getStorage().addPage(this, markOnly, exportId, -1);
    }

    public static boolean isUnset(int pageState) {
        return pageState == -1;
    }

    public static boolean isPending(int pageState) {
        return pageState == 0;
    }

    public static boolean isCropped(int pageState) {
        return pageState == 1;
    }

    public static boolean isProcessing(int pageState) {
        return pageState == 2;
    }

    public static boolean isProcessed(int pageState) {
        return pageState == 3;
    }

    /**
     * 0 counts because a pending page can still export its original.
     */
    public static boolean isExportable(int pageState) {
        return pageState == 0 || pageState == 3;
    }

    // A page has no child items
    @Override
    public Loadable loadNested(Object key) {
        // A page is a leaf: it has no nested items, child directories or references.
        return null;
    }

    public boolean isContainer() {
        return false;
    }

    @Override
    protected File getChildDir(ScanDocObject child) {
        return null;
    }

    @Override
    public Iterator<Object> nestedRefs() {
        return null;
    }

    protected boolean hasChildren() {
        return false;
    }

    /**
     * A page is never created by loading: a folder without a page header is not a page.
     */
    @Override
    protected boolean canCreate() {
        return false;
    }

    /**
     * A page has no nested list to load.
     */
    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * Reloads the header that was written into this page's directory under its UUID.
     */
    private void checkState() {
        if (!loadHeader()) {
            throw new IllegalStateException("No page header in " + getDirectory());
        }
    }

    /**
     * An imported page waits for its first processing pass in state 1.
     */
    public void prepareForSave() {
        synchronized (this.lock) {
            // Unlike the setters, no notifyChanged follows, so nothing is saved or announced here.
            this.clearPageState();
        }
    }

}
