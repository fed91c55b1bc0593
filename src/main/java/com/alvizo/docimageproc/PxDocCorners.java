/*
 * Holds one corner detection's input thresholds and its results as public mutable fields; the
 * class has no behaviour and performs no checks.
 */
package com.alvizo.docimageproc;

import android.graphics.Point;

/**
 * Document corners in pixels as DocImageProc detects them: the detection thresholds go in, the
 * corners (upper-left, upper-right, bottom-left, bottom-right) and the smart crop flag come out.
 */
public class PxDocCorners {
	public int lowT;
	public int hiT;
	public boolean isSmartCropMode;
	public Point ptUL;
	public Point ptUR;
	public Point ptBL;
	public Point ptBR;
}
