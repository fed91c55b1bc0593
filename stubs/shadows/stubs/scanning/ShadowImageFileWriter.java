package stubs.scanning;

import com.alvizo.imagesdk.ImageFileWriter;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the native library "scanning" (libscanning.so, outside code that can't be had): adds
 * a JPEG or PNG file as a page of the open PDF, shown in the EXIF orientation given as options.
 */
@Implements(ImageFileWriter.class)
public class ShadowImageFileWriter extends ShadowImageWriterNative {

    @Implementation
    protected static String nativeWriteFile(long handle, String filename, int type, int options) {
        final Writer writer = Handles.get(handle);
        if (writer.pdf == null) {
            return null;
        }
        try {
            addPage(writer, PDImageXObject.createFromFile(filename, writer.pdf), options);
            return filename;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
