/*
 * Tests whether a document's title matches a search query. It takes the shape of a Comparator, but
 * compare returns 1 for a match and 0 otherwise instead of an ordering. The query is its only
 * state and the only value written to a Parcel.
 */
package com.alvizo.sharpscan.doc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvizo.sharpscan.util.ObservableList;

import java.util.Comparator;

public class DocumentAcceptFilter implements Parcelable, Comparator {

    private String query;

    public DocumentAcceptFilter() {
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int matches(ScanDocument doc1, ScanDocument doc2) {
        // A null or empty query accepts every document.
        if(TextUtils.isEmpty(query))
            return 1;

        // Only one document is checked: the first non-null of the two. The match is a
        // case-insensitive substring test on its toString().
        ScanDocument firstDocument = ObservableList.firstNonNull(doc1, doc2);
        String lowerQuery = query.toLowerCase();
        String lowerTitle = firstDocument.toString().toLowerCase();
        if(lowerTitle.contains(lowerQuery))
            return 1;

        String[] words = TextUtils.split(lowerTitle, " ");
        for(String word: words)
            if(word.contains(lowerQuery))
                return 1;

        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return matches((ScanDocument) o1, (ScanDocument) o2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(query);
    }

    private DocumentAcceptFilter(Parcel parcel) {
        query = parcel.readString();
    }

    public static final Parcelable.Creator<DocumentAcceptFilter> CREATOR = new Parcelable.Creator<DocumentAcceptFilter>() {
        public DocumentAcceptFilter createFromParcel(Parcel parcel) {
            return new DocumentAcceptFilter(parcel);
        }

        @Override
        public DocumentAcceptFilter[] newArray(int i) {
            return new DocumentAcceptFilter[i];
        }
    };
}
