/*
 * Checks the XML helpers that write and read page headers and paper lists. Values written as
 * children of a root tag are read back in the same order with nextChild, which returns null after
 * the last child. Each typed reader takes a fallback value, returns it when the text does not
 * parse, and marks the root as failed. Other cases check output under a non-Latin locale, a paper
 * list without its root tag, and finishing a writer while a child is still open.
 */
package com.alvizo.sharpscan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.util.SparseArray;
import android.util.Xml;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.doc.PaperSizeList;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class XmlHeaderTest extends AppTestBase {

    /**
     * Turns the text into a UTF-8 stream; the tag is the root name the reader expects.
     */
    private static XmlReader.Element root(String xml, String tag) throws Exception {
        return new XmlReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), tag).getRoot();
    }

    @Test
    public void headerWrittenIsReadBack() throws Exception {
        UUID uuid = UUID.randomUUID();
        Date date = new Date(1577934245678L);
        SparseArray<Long> hashes = new SparseArray<>();
        // Both hashes go into a single tag and must come back under the same keys.
        hashes.put(512, 1234L);
        hashes.put(513, 99L);

        StringWriter out = new StringWriter();
        XmlWriter writer = new XmlWriter(out, "page-header");
        writer.getRoot().startChild("uuid").writeText(uuid.toString()).end();
        writer.getRoot().startChild("order").writeInt(3).end();
        writer.getRoot().startChild("date").writeDate(date).end();
        // A null long is written in a form that readLongOrNull reads back as null.
        writer.getRoot().startChild("size").writeLongOrNull(null).end();
        // writePoint returns the tag writer, so the attribute is added before the tag is ended.
        XmlWriter.TagWriter corner = writer.getRoot().startChild("top-left").writePoint(new Point(5, 7));
        // The enum attribute is stored through the given name table; index 1 reads back as 1
        // rather than the fallback 0.
        corner.writeEnumAttribute("units", new String[]{"mm", "inches"}, 1);
        corner.end();
        writer.getRoot().startChild("product-hash").writeSparseLongs(hashes).end();
        writer.finish();
        // Dates are written in ISO form with milliseconds and a +0000 offset, so they do not
        // depend on the device's time zone.
        assertTrue(out.toString().contains("2020-01-02T03:04:05.678+0000"));

        XmlReader.Element root = root(out.toString(), "page-header");
        assertEquals(uuid, root.nextChild().readUuid(null));
        assertEquals(3, root.nextChild().readInt(-1));
        assertEquals(date, root.nextChild().readDate(null));
        assertNull(root.nextChild().readLongOrNull(null));
        XmlReader.Element point = root.nextChild();
        assertEquals(1, point.readEnumAttribute("units", new String[]{"mm", "inches"}, 0));
        assertEquals(new Point(5, 7), point.readPoint(null));
        SparseArray<Long> read = new SparseArray<>();
        root.nextChild().readSparseLongs(read);
        assertEquals(Long.valueOf(1234), read.get(512));
        assertEquals(Long.valueOf(99), read.get(513));
        assertNull(root.nextChild());
        // A clean read leaves the root unfailed.
        assertFalse(root.isFailed());
    }

    @Test
    public void badValueFallsBackAndMarksTheHeaderFailed() throws Exception {
        // "x" is not a number, the id is empty, and the point has only its x attribute, so each
        // read falls back.
        XmlReader.Element root = root("<h><order>x</order><id></id><p x='1'/></h>", "h");
        assertEquals(-1, root.nextChild().readInt(-1));
        // A single bad value marks the whole root as failed, even though the remaining children
        // can still be read.
        assertTrue(root.isFailed());
        UUID fallback = UUID.randomUUID();
        assertEquals(fallback, root.nextChild().readUuid(fallback));
        assertNull(root.nextChild().readPoint(null));
        assertNull(root.nextChild());
    }

    @Test
    public void aHeaderWrittenInAnArabicLocaleHasLatinDigitsAndIsReadBack() throws Exception {
        final Locale locale = Locale.getDefault();
        try {
            // A default locale with its own digits must not reach the written numbers, or the file
            // could not be read under another locale.
            Locale.setDefault(new Locale("ar"));
            SparseArray<Long> hashes = new SparseArray<>();
            hashes.put(512, 1234L);
            StringWriter out = new StringWriter();
            XmlWriter writer = new XmlWriter(out, "h");
            writer.getRoot().startChild("date").writeDate(new Date(1577934245678L)).end();
            writer.getRoot().startChild("product-hash").writeSparseLongs(hashes).end();
            writer.finish();
            assertTrue(out.toString().contains("2020-01-02T03:04:05.678+0000"));

            XmlReader.Element root = root(out.toString(), "h");
            assertEquals(new Date(1577934245678L), root.nextChild().readDate(null));
            SparseArray<Long> read = new SparseArray<>();
            root.nextChild().readSparseLongs(read);
            assertEquals(Long.valueOf(1234), read.get(512));
        } finally {
            // The default locale is restored in finally so the change cannot leak into later
            // tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aPaperListWithoutItsRootTagIsRefusedNotWaitedFor() throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<papers><paper id='a4'/></papers>"));
        final PaperSizeList papers = new PaperSizeList();
        // The load runs on a daemon thread with a 5 second limit. If the load hangs, get throws a
        // TimeoutException and fails the test, and the daemon thread does not keep the JVM alive.
        final FutureTask<Void> load = new FutureTask<>(() -> papers.load(parser), null);
        final Thread thread = new Thread(load);
        thread.setDaemon(true);
        thread.start();
        load.get(5, TimeUnit.SECONDS);
        // Without the root tag that PaperSizeList expects, the load returns with no papers at all.
        assertEquals(0, papers.size());
    }

    @Test(expected = IllegalStateException.class)
    public void closingAParentBeforeItsChildIsRefused() throws Exception {
        XmlWriter writer = new XmlWriter(new StringWriter(), "h");
        // The child is started but never ended, so finish throws an IllegalStateException.
        writer.getRoot().startChild("open");
        writer.finish();
    }
}
