/*
 * Orders scan documents by a selectable key for list sorting, and saves its mode and direction in
 * a Parcel. compareDocuments first puts documents with larger size() ahead, then compares the key
 * chosen by sortMode, and finally sets the direction from the reversed flag. Name sorts delegate
 * to Utils.compareStrings, honoring ignoreCase.
 */
package com.alvizo.sharpscan.doc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvizo.sharpscan.util.Utils;

import java.util.Comparator;

/**
 * A comparator for documents
 */
public class DocumentComparator implements Parcelable, Comparator {
    private static final int SORT_BY_INDEX = 0;
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_SIZE = 2;
    private static final int SORT_BY_DATE = 3;
    private static final int SORT_BY_MODIFIED = 4;

    private int sortMode = SORT_BY_NAME;
    private boolean ignoreCase = true;
    private boolean reversed;

    public DocumentComparator() {
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public int getSortMode() {
        return sortMode;
    }

    public void setReversed(boolean isReversed) {
        reversed = isReversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public int compareDocuments(ScanDocument doc1, ScanDocument doc2) {
        // This size() check runs before sortMode and reversed are consulted, and is not affected
        // by either.
        if(doc1.size() > doc2.size())
            return -1;
        else if(doc1.size() < doc2.size())
            return 1;

        boolean reverse = reversed;
        long k1, k2;
        if(sortMode == SORT_BY_INDEX) {
            k1 = doc1.getOrder();
            k2 = doc2.getOrder();
        }
        else if(sortMode == SORT_BY_SIZE) {
            k1 = doc1.getSize();
            k2 = doc2.getSize();
        }
        else if(sortMode == SORT_BY_DATE) {
            k1 = doc1.getDocumentDate().getTime();
            k2 = doc2.getDocumentDate().getTime();
            // Date and modified sorts flip the direction, so by default the newest document comes
            // first.
            reverse = !reverse;
        }
        else if(sortMode == SORT_BY_MODIFIED) {
            k1 = doc1.getDateModified().getTime();
            k2 = doc2.getDateModified().getTime();
            reverse = !reverse;
        }
        else if(sortMode == SORT_BY_NAME) {
            // For names, the string comparison result is itself the key; comparing it against 0
            // lets the shared code below apply.
            k1 = Utils.compareStrings(doc1.getTitle(), doc2.getTitle(), ignoreCase);
            k2 = 0;
        }
        else {
            // Unknown modes fall back to index order.
            Log.w("SharpScan", "Unknown document sort mode " + Integer.toString(sortMode));
            k1 = doc1.getOrder();
            k2 = doc2.getOrder();
        }

        // Swapping the keys makes the default ascending. For example, orders 3 and 5 become k1=5
        // and k2=3, so 5>3 returns -1 and order 3 sorts first. With reverse, the swap is skipped
        // and order 5 comes first.
        if(!reverse) {
            final long t = k1; k1 = k2; k2 = t;
        }
        if(k1 > k2)
            return -1;
        else if(k1 < k2)
            return 1;
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDocuments((ScanDocument) o1, (ScanDocument) o2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // ignoreCase is not written, so a restored comparator has it true.
        parcel.writeInt(sortMode);
        parcel.writeByte((byte) (reversed ? 1 : 0));
    }

    public static final Parcelable.Creator<DocumentComparator> CREATOR = new Parcelable.Creator<DocumentComparator>() {
        public DocumentComparator createFromParcel(Parcel parcel) {
            final DocumentComparator cmp = new DocumentComparator();
            // Fields are read in the order writeToParcel wrote them.
            cmp.sortMode = parcel.readInt();
            cmp.reversed = parcel.readByte() != 0;
            return cmp;
        }

        @Override
        public DocumentComparator[] newArray(int i) {
            return new DocumentComparator[i];
        }
    };
}
