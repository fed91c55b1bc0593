/*
 * Writes an XML document by streaming it through one serializer. Creating the XmlWriter opens the
 * root tag, startChild opens nested tags, and each tag must be closed with end, innermost first,
 * before finish closes the root and ends the document. On a tag, attributes must be written before
 * any text or child tag, since the serializer has already emitted the start tag by then. Value
 * formats match XmlReader: dates in its pattern, points as x and y attributes, and sparse arrays
 * as "key:value;" pairs.
 */
package com.alvizo.sharpscan.util;

import android.graphics.Point;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class XmlWriter extends XmlBase {

    /**
     * Initialized before the constructor body runs, so setOutput can be called on it there.
     */
    private XmlSerializer serializer = Xml.newSerializer();
    private final TagWriter root;

    //throws IllegalStateException
    public XmlWriter(Writer output, String rootName) throws IOException {
        serializer.setOutput(output);
        // Declares UTF-8 with standalone set to true. Indentation is enabled only after this call.
        serializer.startDocument(getEncoding(), true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        root = new TagWriter(rootName);
    }

    public void finish() throws IOException {
        root.end();
        serializer.endDocument();
    }

    public TagWriter getRoot() {
        return root;
    }

    public class TagWriter {
        private final String name;

        private TagWriter(String name) throws IOException {
            this.name = name;
            serializer.startTag("", this.name);
        }

        public TagWriter startChild(String name) throws IOException {
            return new TagWriter(name);
        }

        //throws IllegalStateException
        public void end() throws IOException {
            // serializer.getName() is the innermost open tag, so closing tags out of order throws
            // before anything is written.
            if (!name.equals(serializer.getName())) {
                throw new IllegalStateException(
                        String.format("Close XML tag %s for current tag %s",
                                name, serializer.getName()));
            }
            serializer.endTag("", name);
        }

        public TagWriter writeInt(int value) throws IOException {
            serializer.text(Integer.toString(value));
            return this;
        }

        public TagWriter writeLong(long value) throws IOException {
            serializer.text(Long.toString(value));
            return this;
        }

        /**
         * Null writes no text, which XmlReader.readLongOrNull reads back as its default without
         * marking failure.
         */
        public TagWriter writeLongOrNull(Long value) throws IOException {
            if (value != null) {
                serializer.text(value.toString());
            }
            return this;
        }

        public TagWriter writeBoolean(boolean value) throws IOException {
            serializer.text(Boolean.toString(value));
            return this;
        }

        public TagWriter writeText(String text) throws IOException {
            if (text != null) {
                serializer.text(text);
            }
            return this;
        }

        /**
         * Formatted in UTC, so the offset written is +0000. A null date writes empty text, which
         * readDate treats as a failure.
         */
        public TagWriter writeDate(Date date) throws IOException {
            String txt = "";
            if (date != null) {
                // Latin digits in any locale, which XmlReader.readDate reads back.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                txt = fmt.format(date);
            }
            return writeText(txt);
        }

        /**
         * Writes attributes only, so it must come before any text or child of this tag.
         */
        public TagWriter writePoint(Point point) throws IOException {
            if (point == null) {
                throw new IllegalArgumentException("null Point for writePoint()");
            }
            serializer.attribute("", "x", Integer.toString(point.x));
            serializer.attribute("", "y", Integer.toString(point.y));
            return this;
        }


        /**
         * Null values are dropped and keys keep the array's order. For example, {3→100, 7→25}
         * becomes "3:100;7:25;". Locale.US keeps digits Latin for the reader's pattern.
         */
        public TagWriter writeSparseLongs(SparseArray<Long> array) throws IOException {
            if (array == null) {
                throw new IllegalArgumentException("null array");
            }

            StringBuilder text = new StringBuilder();
            for (int i = 0; i < array.size(); ++i) {
                final int key = array.keyAt(i);
                final Long value = array.valueAt(i);
                if (value != null) {
                    text.append(String.format(Locale.US, "%d:%d;", key, value.longValue()));
                }
            }
            // Save text
            return writeText(text.toString());
        }


        public void writeAttribute(String name, String text) throws IOException {
            serializer.attribute(/* namespace */"", /* name */name, /* value */text);
        }

        public void writeFloatAttribute(String name, float value) throws IOException {
            writeAttribute(name, Float.toString(value));
        }

        public void writeBooleanAttribute(String name, boolean value) throws IOException {
            writeAttribute(name, Boolean.toString(value));
        }

        /**
         * Writes the name at index value. With values {"low","high"} and value 1, it writes
         * "high". A null array or an out-of-range index throws before anything is written.
         */
        public void writeEnumAttribute(String name, String[] values, int value) throws IOException {
            if (values == null || value < 0 || value >= values.length) {
                throw new IOException("Enum value out of bounds");
            }
            writeAttribute(name, values[value]);
        }
    }

    public final String getEncoding() {
        return "UTF-8";
    }
}
