/*
 * Deprecated subclass of the imaging library's MetaImage that presents its EXIF orientation as an
 * eight-value enum. getOrientation and setOrientation map each enum constant to exactly one EXIF
 * constant and back. The exception is ORIENTATION_UNDEFINED, which also reads as IO_Up, so reading
 * and then writing turns UNDEFINED into NORMAL. fromMetaImage wraps library results for
 * DocImageProc through a private copy constructor.
 */
package com.alvizo.docimageproc;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.alvizo.imagesdk.MetaImage;

@Deprecated
public class Metaimage extends MetaImage {
	@Deprecated
	public static enum ImageOrientation {
		IO_Up,
		IO_Down,
		IO_Left,
		IO_Right,
		IO_UpMirrored,
		IO_DownMirrored,
		IO_LeftMirrored,
		IO_RightMirrored
	}

	@Deprecated
	public ImageOrientation getOrientation() {
		final int orientation = getExifOrientation();
		switch (orientation) {
		case ExifInterface.ORIENTATION_UNDEFINED:
		case ExifInterface.ORIENTATION_NORMAL:
			return ImageOrientation.IO_Up;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return ImageOrientation.IO_Right;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return ImageOrientation.IO_Down;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return ImageOrientation.IO_Left;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			return ImageOrientation.IO_UpMirrored;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			return ImageOrientation.IO_DownMirrored;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			return ImageOrientation.IO_LeftMirrored;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			return ImageOrientation.IO_RightMirrored;
		// Any EXIF value outside the nine handled constants, for example 9, throws instead of
		// being mapped to an orientation.
		default:
			throw new IllegalStateException("Unknown EXIF orientation " + orientation);
		}
	}

	@Deprecated
	public void setOrientation(ImageOrientation orientation) {
		if (orientation == null)
			throw new IllegalArgumentException("image orientation is null");

		// UNDEFINED survives only if no case matches, which cannot happen for a non-null value
		// because all eight constants are handled.
		int exOrientation = ExifInterface.ORIENTATION_UNDEFINED;
		switch (orientation) {
		case IO_Up:
			exOrientation = ExifInterface.ORIENTATION_NORMAL;
			break;
		case IO_Right:
			exOrientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case IO_Down:
			exOrientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case IO_Left:
			exOrientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		case IO_UpMirrored:
			exOrientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
			break;
		case IO_DownMirrored:
			exOrientation = ExifInterface.ORIENTATION_FLIP_VERTICAL;
			break;
		case IO_LeftMirrored:
			exOrientation = ExifInterface.ORIENTATION_TRANSPOSE;
			break;
		case IO_RightMirrored:
			exOrientation = ExifInterface.ORIENTATION_TRANSVERSE;
			break;
		default:
			break;
		}
		
		setExifOrientation(exOrientation);
	}
	
	public Metaimage(Bitmap image) {
		super(image);
	}

	public Metaimage(Bitmap image, String path) {
		super(image, path);
	}

	public Metaimage(Bitmap image, ContentResolver cr, Uri uri) {
		super(image, cr, uri);
	}

	private Metaimage(MetaImage src) {
		super(src);
	}

	/**
	 * A null library result passes through DocImageProc unchanged as null.
	 */
	static Metaimage fromMetaImage(MetaImage src) {
		return src != null ? new Metaimage(src) : null;
	}
}
