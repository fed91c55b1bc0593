/*
 * Deprecated wrapper that forwards document-image work to one ImageProcessing instance and wraps
 * each returned image in Metaimage through fromMetaImage, which keeps null as null. load checks
 * the Application and loads the library, the constructors then obtain the processing instance, and
 * close destroys it. Corner detection translates between the PxDocCorners fields and the Bundle of
 * parameters that the processing call takes.
 */
package com.alvizo.docimageproc;

import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;

import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageSdkLibrary;

@Deprecated
public class DocImageProc {

	public static boolean load(Application app) {
		if (app == null)
			throw new IllegalArgumentException("app can't be null");
		return ImageSdkLibrary.load(app);
	}

	public DocImageProc() {
		processing = (new ImageSdkLibrary()).newProcessingInstance();
	}

	/**
	 * A null app is rejected with IllegalStateException, whereas load uses
	 * IllegalArgumentException; the library is configured with usingSdk(1) before the processing
	 * instance is taken.
	 */
	public DocImageProc(Application app) {
		if (app == null)
			throw new IllegalStateException("We must specified Application object.May be DocScanningSDK.load() was not called.");
		processing = (new ImageSdkLibrary(app)).usingSdk(1).newProcessingInstance();
	}
	
	public boolean validate() {
		return processing.validate();
	}

	public void close() {
		processing.destroy();
	}

	public Point supportImageSize(Point size) {
		return processing.supportImageSize(size);
	}
	
	public Metaimage correctDocument(Metaimage image, Corners corners) {
		return Metaimage.fromMetaImage(processing.correctDocument(image, corners));
	}
	
	public boolean detectDocumentCorners(Metaimage image, boolean usePreview, PxDocCorners pxDocCorners) {
		// Any call with usePreview set to true fails before the processing object is touched.
		if (usePreview)
			throw new IllegalArgumentException("preview is not supported yet");

		// Thresholds lowT and hiT go in under those keys; the same Bundle is read back after the
		// call, and getBoolean yields false when isSmartCropMode was not put into it.
		Bundle params = new Bundle();
		params.putInt("lowT", pxDocCorners.lowT);
		params.putInt("hiT", pxDocCorners.hiT);

		com.alvizo.imagesdk.Corners corners = processing.detectDocumentCorners(image, params);
		pxDocCorners.isSmartCropMode = params.getBoolean("isSmartCropMode");

		// Points are copied by index: 0 upper-left, 1 upper-right, 2 bottom-left, 3 bottom-right.
		// On null, the four points keep their previous values and only isSmartCropMode has
		// changed.
		if(corners != null) {
			pxDocCorners.ptUL = new Point(corners.points[0].x, corners.points[0].y);
			pxDocCorners.ptUR = new Point(corners.points[1].x, corners.points[1].y);
			pxDocCorners.ptBL = new Point(corners.points[2].x, corners.points[2].y);
			pxDocCorners.ptBR = new Point(corners.points[3].x, corners.points[3].y);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static check that does not use this instance's processing object.
	 */
	public boolean validateDocumentCorners(Corners corners, Point size) {
		return ImageProcessing.validateDocumentCorners(corners, size);
	}
	
	public Metaimage imageWithoutRotation(Metaimage image) {
		return Metaimage.fromMetaImage(processing.imageWithoutRotation(image));
	}
	
	public Metaimage imageOriginal(Metaimage image) {
		return Metaimage.fromMetaImage(processing.imageOriginal(image));
	}
	
	public Metaimage imageBWBinarization(Metaimage image) {
		return Metaimage.fromMetaImage(processing.imageBWBinarization(image));
	}
	
	public Metaimage imageGrayBinarization(Metaimage image) {
		return Metaimage.fromMetaImage(processing.imageGrayBinarization(image));
	}

	public Metaimage imageColorBinarization(Metaimage image) {
		return Metaimage.fromMetaImage(processing.imageColorBinarization(image));
	}

	private final ImageProcessing processing;
}
