/*
 * Pairs a freshly allocated ARGB_8888 bitmap of the given size with its own copy of the capture
 * metadata, so later changes to the caller's Metadata fields do not affect the image.
 */
package com.alvizo.scanning;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Keep;

public class ScanImage {
	@Keep
	final Bitmap bitmap;
	@Keep
	final Metadata metadata;
	@Keep
	static class Metadata {
		ScanSdk sdk;
		@Keep
		Uri sourceUri;
		@Keep
		int orientation = 0;
		@Keep
		int iso;
		@Keep
		int flash = 0;
		@Keep
		int device = 1;
		@Keep
		boolean shadows;
		@Keep
		int colorHint;

		 @Keep
		int pageNumber;

		@Keep
		boolean autoRecycle = true;
		Metadata(ScanSdk sdk) {
			this.sdk = sdk;
		}
		/**
		 * Copies each field one by one, including the sdk reference, so a field added to Metadata
		 * must also be copied here.
		 */
		Metadata(Metadata metadata) {
			this.sdk = metadata.sdk;
			this.sourceUri = metadata.sourceUri;
			this.orientation = metadata.orientation;
			this.iso = metadata.iso;
			this.flash = metadata.flash;
			this.device = metadata.device;
			this.shadows = metadata.shadows;
			this.colorHint = metadata.colorHint;
			this.pageNumber = metadata.pageNumber;
			this.autoRecycle = metadata.autoRecycle;

		}
	}
	@Keep
	ScanImage(int width, int height, Metadata metadata) {
		this.metadata = new Metadata(metadata);
		// ARGB_8888 uses 4 bytes per pixel, so a 1000 x 1400 page takes 5,600,000 bytes.
		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
}
