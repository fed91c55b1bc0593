/*
 * Reads an XML document element by element through one pull parser, handing out Element cursors
 * that all share that parser's position. The caller gets the root, then walks children with
 * nextChild and consumes each child fully, by one read call, skip, or walking its own children
 * until null, before asking the parent for the next child. Bad or missing values never throw; they
 * return the caller's default and call markFailed, which flags every ancestor, so one isFailed
 * check on the root tells whether anything failed. An element's text can be read only once.
 */
package com.alvizo.sharpscan.util;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlReader extends XmlBase {
    private static final String SPARSE_LONGS_KEY = "(\\d+)";
    private static final String SPARSE_LONGS_VALUE = "(\\d+)";
    private static final String SPARSE_LONGS_END = ";";
    /**
     * One match is a single "key:value;" pair of unsigned decimal digits, the format
     * XmlWriter.writeSparseLongs produces.
     */
    private static final String SPARSE_LONGS_SUFFIX = SPARSE_LONGS_KEY + ":" + SPARSE_LONGS_VALUE + SPARSE_LONGS_END;

    private static final Pattern pairPattern = Pattern.compile(SPARSE_LONGS_SUFFIX);

    /**
     * Shared by every Element; each read or skip advances it for all of them.
     */
    private XmlPullParser parser;
    private Element root;

    public class Element {
        private Element parent;
        private String name;
        /**
         * Set by the first text read, so a second read on the same element throws instead of
         * consuming the next element's content.
         */
        private boolean textRead;
        private boolean failed;
        /**
         * Null until the first attribute lookup, then a cache of the start tag's attributes.
         */
        HashMap<String, String> attributes;

        private Element(Element parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public boolean isNamed(String check) {
            return name.equals(check);
        }

        /**
         * The parser must still be on this element's start tag, so call this before any read on
         * the element; it leaves the parser on the matching end tag.
         */
        public void skip() throws IOException {
            skipElement();
        }

        /**
         * Text, comments and other events are passed over, and the first start tag becomes the
         * child. An end tag yields null, meaning no more children. This only works if the previous
         * child was fully consumed, so that its own end tag was already passed.
         */
        public Element nextChild() throws IOException {
            try {
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    return new Element(this, name);
                }
                return null;
            } catch (XmlPullParserException e) {
                throw new IOException("Cannot parse XML file", e);
            }
        }

        private String readTextOnce() throws IOException {
            if (textRead) {
                throw new IllegalStateException("Only one time can read text for tag " + name);
            }
            textRead = true;
            return readText();
        }

        /**
         * An empty text returns defValue, but it counts as a failure only when defValue is
         * non-empty. For example, readString(null) on an empty element gives null with no failure,
         * while readString("x") gives "x" and marks failure.
         */
        public String readString(String defValue) throws IOException {
            String txt = readTextOnce();
            if (txt.isEmpty()) {
                if (defValue != null) {
                    if (!defValue.isEmpty()) {
                        markFailed();
                    }
                }
                return defValue;
            }
            return txt;
        }

        /**
         * Empty text fails Integer.parseInt, so an empty element returns defValue and marks
         * failure.
         */
        public int readInt(int defValue) throws IOException {
            String txt = readTextOnce();
            try {
                return Integer.parseInt(txt);
            } catch (NumberFormatException e) {
                markFailed();
                return defValue;
            }
        }

        public long readLong(long defValue) throws IOException {
            String txt = readTextOnce();
            try {
                return Long.parseLong(txt);
            } catch (NumberFormatException e) {
                markFailed();
                return defValue;
            }
        }

        /**
         * Unlike readLong, empty text is a legal absent value: it returns defValue without marking
         * failure, matching XmlWriter.writeLongOrNull(null).
         */
        public Long readLongOrNull(Long defValue) throws IOException {
            String txt = readTextOnce();
            if (TextUtils.isEmpty(txt)) {
                return defValue;
            }
            try {
                return Long.parseLong(txt);
            } catch (NumberFormatException e) {
                markFailed();
                return defValue;
            }
        }

        public boolean readBoolean(boolean defValue) throws IOException {
            String txt = readTextOnce();
            try {
                // Only the two words are values; anything else falls back and marks a failure.
                if (!"true".equalsIgnoreCase(txt) && !"false".equalsIgnoreCase(txt)) {
                    throw new NumberFormatException(txt);
                }
                return Boolean.parseBoolean(txt);
            } catch (NumberFormatException e) {
                markFailed();
                return defValue;
            }
        }

        /**
         * Same pattern as XmlWriter.writeDate, with the zone read from the trailing offset such as
         * +0000. Locale.US keeps digits Latin. Empty text fails to parse and marks failure.
         */
        public Date readDate(Date defValue) throws IOException {
            Date result = defValue;
            String txt = readTextOnce();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            try {
                result = fmt.parse(txt);
            } catch (ParseException e) {
                markFailed();
            }
            return result;
        }

        /**
         * Empty text is treated as a failure here, unlike readLongOrNull.
         */
        public UUID readUuid(UUID defValue) throws IOException {
            UUID result = defValue;
            String string = readTextOnce();
            if (string.length() == 0) {
                // Set uuid failed
                markFailed();
            } else {
                try {
                    result = UUID.fromString(string);
                } catch (IllegalArgumentException e) {
                    // Set uuid failed
                    markFailed();
                }
            }
            return result;
        }

        /**
         * Reads the x and y attributes of the current start tag, so the parser must still be on
         * it, and then skips to the end tag. A missing attribute makes Integer.parseInt receive
         * null, which throws NumberFormatException and so marks failure.
         */
        public Point readPoint(Point defValue) throws IOException {
            Point result = defValue;
            try {
                Point point = new Point();
                point.x = Integer.parseInt(parser.getAttributeValue("", "x"));
                point.y = Integer.parseInt(parser.getAttributeValue("", "y"));
                result = point;
            } catch (NumberFormatException e) {
                markFailed();
            }
            // NOTE: Point has no text as in other Complex Types
            skipElement();
            return result;
        }

        /**
         * Pairs are added to the caller's array and existing keys are overwritten. Text between
         * matches is ignored. A key too large for an int, or a value too large for a long, throws
         * NumberFormatException out of this method.
         */
        public void readSparseLongs(SparseArray<Long> array) throws IOException {
            // NOTE: array must not be null
            if (array == null) {
                throw new IllegalArgumentException("array is null");
            }
            String str = readTextOnce();
            if (!str.isEmpty()) {
                final Matcher m = pairPattern.matcher(str);
                // For "3:100;7:25;" this puts 3→100 and 7→25.
                while (m.find() && m.groupCount() == 2) {
                    final String idstr = m.group(1);
                    final String valstr = m.group(2);
                    final int id = Integer.parseInt(idstr);
                    final long val = Long.parseLong(valstr);
                    array.put(id, val);
                }
            }
        }

        public final boolean isFailed() {
            return failed;
        }

        /**
         * The walk stops at the root, whose parent is null.
         */
        public void markFailed() {
            failed = true;
            if (parent != null) {
                parent.markFailed();
            }
        }

        /**
         * Reads whatever event the parser is on, so the first attribute lookup must happen while
         * the parser is still at this element's start tag. Later lookups reuse the cached map.
         */
        private void loadAttributes() {
            // Load attributes
            if (attributes == null) {
                final int nattrs = parser.getAttributeCount();
                attributes = new HashMap<String, String>(nattrs);
                for (int ia = 0; ia < nattrs; ++ia) {
                    final String aname = parser.getAttributeName(ia);
                    final String avalue = parser.getAttributeValue(ia);
                    attributes.put(aname, avalue);
                }
            }
        }

        private String lookupAttribute(String name) {
            loadAttributes();
            return attributes.get(name);
        }

        public String getAttribute(String name) {
            return lookupAttribute(name);
        }

        /**
         * The int default is widened to float. Both a missing attribute and an unparsable one
         * return it and mark failure.
         */
        public float readFloatAttribute(String name, int defaultValue) {
            final float result;
            final String attvalue = lookupAttribute(name);
            if (attvalue == null) {
                result = defaultValue;
                markFailed();
            } else {
                try {
                    result = Float.parseFloat(attvalue);
                } catch (NumberFormatException e) {
                    markFailed();
                    return defaultValue;
                }
            }
            return result;
        }

        /**
         * Returns the index of the exact, case-sensitive match in values. For example, with values
         * {"low","high"}, "high" gives 1, while "HIGH" gives defaultValue and marks failure.
         */
        public int readEnumAttribute(String name, String[] values, int defaultValue) {
            final int result;
            final String attvalue = lookupAttribute(name);
            if (attvalue == null) {
                result = defaultValue;
                markFailed();
            } else {
                int found = defaultValue;
                boolean fnd = false;
                for (int i = 0; i < values.length; ++i) {
                    if (attvalue.equals(values[i])) {
                        fnd = true;
                        found = i;
                        break;
                    }
                }
                if (!fnd) {
                    markFailed();
                }
                result = found;
            }
            return result;
        }

        /**
         * Only a missing attribute marks failure. Any present value other than "true", in any
         * case, reads as false.
         */
        public boolean readBooleanAttribute(String name, boolean defaultValue) {
            final boolean result;
            final String attvalue = lookupAttribute(name);
            if (attvalue == null) {
                result = defaultValue;
                markFailed();
            } else {
                result = Boolean.parseBoolean(attvalue);
            }
            return result;
        }
    }

    /**
     * Namespace processing is off and the encoding is left for the parser to detect. nextTag moves
     * to the first tag, and a root with another name raises IOException.
     */
    public XmlReader(InputStream input, String rootName) throws IOException {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", rootName);
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot parse XML file", e);
        }
        open(parser, rootName);
    }

    /**
     * Scanning starts at the event after the parser's current one and stops at the next start tag
     * named rootName. This allows reading a fragment inside a larger document.
     */
    public XmlReader(XmlPullParser parser, String rootName) throws IOException {
        // Skip forward to the rootName start tag
        try {
            while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals(rootName)) {
                // The document ends without that tag: require() below refuses it.
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            parser.require(XmlPullParser.START_TAG, "", rootName);
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot parse XML file", e);
        }
        open(parser, rootName);
    }

    /**
     * The root gets a null parent, which ends the markFailed propagation.
     */
    private void open(XmlPullParser parser, String rootName) throws IOException {
        //Assertion
        try {
            parser.require(XmlPullParser.START_TAG, "", rootName);
            this.parser = parser;
            root = new Element(null, rootName);
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot parse XML file", e);
        }
    }

    public Element getRoot() {
        return root;
    }

    /**
     * With text present, nextTag moves on to the end tag, so the parser always finishes on the
     * element's end tag. An element with no text yields "" and stays on its end tag.
     */
    private String readText() throws IOException {
        String result = "";
        try {
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot parse XML file", e);
        }
        return result;
    }

    /**
     * Counts nesting from the current start tag at depth 1 and stops at its matching end tag. For
     * <a><b/></a>: b opens (2), b closes (1), a closes (0).
     */
    private void skipElement() throws IOException {
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        --depth;
                        break;
                    case XmlPullParser.START_TAG:
                        ++depth;
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot parse XML file", e);
        }
    }
}
