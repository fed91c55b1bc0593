/*
 * Parses MIME strings into a type and a subtype and matches them, where "*" in either part stands
 * for anything. normalizeList shrinks a list by dropping entries that another entry covers and can
 * also collapse what remains into one wildcard. mimeTypeForExtension maps a few image extensions.
 */
package com.alvizo.sharpscan.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MimeType {
    public final String type;
    public final String subtype;

    /**
     * Each part is a lone "*" or a run of letters, digits, underscores, "+" and "?", so
     * "image/svg+xml" parses but "image/x-icon" is rejected.
     */
    private final static Pattern pattern = Pattern.compile("^([\\w+\\+?]+|\\*)/([\\w+\\+?]+|\\*)$");

    public MimeType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public String asString() {
        return type + "/" + subtype;
    }

    public boolean isWildcard() {
        return type.equals("*") || subtype.equals("*");
    }

    private static boolean matchesPart(String part, String other) {
        return other.equals("*") || other.equals(part);
    }

    private boolean matches(MimeType other) {
        return matchesPart(type, other.type) && matchesPart(subtype, other.subtype);
    }

    public boolean matchesType(String mimeType) {
        return matches(MimeType.parse(mimeType));
    }

    public boolean matchesAny(String[] mimeList) {
        for (String mimeType : mimeList) {
            if (matches(MimeType.parse(mimeType))) {
                return true;
            }
        }
        return false;
    }

    public boolean isMatchedBy(String mimeType) {
        return MimeType.parse(mimeType).matches(this);
    }

    /**
     * Throws IllegalArgumentException for null or for text outside the pattern, so list-parsing
     * callers fail on their first bad entry.
     */
    public static MimeType parse(String mimeType) {
        if (mimeType == null) {
            throw new IllegalArgumentException("mime string is null");
        }

        Matcher matcher = pattern.matcher(mimeType);
        if (!matcher.find() || matcher.groupCount() != 2) {
            throw new IllegalArgumentException("Invalid mime type " + mimeType);
        }

        return new MimeType(matcher.group(1), matcher.group(2));
    }

    // simplify mime type list, if collapseTypes == true
    // wildcard type added in case of different types in list
    public static String[] normalizeList(String[] mimeList, boolean collapseTypes) {
        if (mimeList == null) {
            throw new IllegalArgumentException("mimeList is null");
        }

        ArrayList<MimeType> mimeTypes = new ArrayList<>(mimeList.length);
        for (String mimeType : mimeList) {
            mimeTypes.add(MimeType.parse(mimeType));
        }

        removeRedundant(mimeTypes);

        if (collapseTypes && mimeTypes.size() > 1) {
            final ArrayList<String> types = new ArrayList<>();

            for (MimeType mimeType : mimeTypes) {
                if (types.indexOf(mimeType.type) == -1) {
                    types.add(mimeType.type);
                }
            }

            mimeTypes.clear();
            if (types.size() > 1) {
                mimeTypes.add(new MimeType("*", "*"));
            } else if (types.size() == 1) {
                mimeTypes.add(new MimeType(types.get(0), "*"));
            } else {
                // CAN'T BE
                Log.w("SharpScan", "Empty mime types");
            }
        }

        if (!mimeTypes.isEmpty()) {
            final String[] result = new String[mimeTypes.size()];
            for (int i = 0; i < mimeTypes.size(); i++) {
                result[i] = mimeTypes.get(i).asString();
            }
            return result;
        }

        // Reached only for an empty input array, because removal always keeps at least one parsed
        // entry.
        return null;
    }

    private static void removeRedundant(List<MimeType> mimeTypes) {
        for (int i = 0; i < mimeTypes.size(); i++) {
            final MimeType first = mimeTypes.get(i);
            for (int j = 0; j < mimeTypes.size(); j++) {
                if (i == j)
                    continue;

                if (first.matches(mimeTypes.get(j))) {
                    mimeTypes.remove(i--);
                    break;
                }
            }
        }
    }

    /**
     * Expects the leading dot and ignores case, so ".JPG" gives image/jpeg; anything else,
     * including empty or null, gives null.
     */
    public static String mimeTypeForExtension(String fileExt) {
        if (TextUtils.isEmpty(fileExt)) {
            return null;
        }
        if (fileExt.compareToIgnoreCase(".jpg") == 0 || fileExt.compareToIgnoreCase(".jpeg") == 0) {
            return "image/jpeg";
        }
        if (fileExt.compareToIgnoreCase(".png") == 0) {
            return "image/png";
        }

        return null;
    }
}
