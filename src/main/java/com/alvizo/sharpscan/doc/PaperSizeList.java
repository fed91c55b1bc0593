/*
 * Keeps a lock-guarded list of paper sizes. It loads them from a "paperSizeList" XML element and
 * writes back only entries whose fixed flag is set, with the flag stored as the "custom"
 * attribute. Lookups by key return a size as a PointF, which getSizeForImage swaps to the image's
 * orientation and whose missing axis it fills from the image's aspect ratio. findClosestId picks
 * the entry whose aspect ratio is nearest to a pixel size, prefers flagged entries on ties, and
 * falls back to a single-axis entry when nothing is within 0.5. add finds a free id and title by
 * adding numbered suffixes, then appends an entry with the flag set.
 */
package com.alvizo.sharpscan.doc;

import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.util.XmlReader;
import com.alvizo.sharpscan.util.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PaperSizeList {
	/**
	 * Guards papers; every read and write of the list below takes it, so lookups may run on
	 * several threads.
	 */
	private final Object lock = new Object();
	private final ArrayList<PageSize> papers = new ArrayList<>();

	/**
	 * The index into this array is the unit code kept in PageSize: 0 for "mm", 1 for "inches".
	 * Loading uses 0 when the attribute is absent.
	 */
	private static final String [] units = new String[]{"mm", "inches"};

	public void save() {
		SharpScanApp.getInstance().getDocRoot().save();
	}

	/**
	 * An IOException while reading is swallowed, so entries read before the failure stay in the
	 * list and the rest are dropped.
	 */
	public void load(XmlPullParser parser) {
		try {
			XmlReader.Element root = new XmlReader(parser, "paperSizeList").getRoot();
			loadPapers(root);
		}
		catch (IOException x) {
		}
	}

	/**
	 * Only "paper" children become entries. Every child is skipped past afterwards, so unknown or
	 * partly read elements don't stall the loop. Entries are appended rather than replaced, so
	 * loading twice duplicates them.
	 */
	public void loadPapers(XmlReader.Element root) throws IOException {
		while(true) {
			XmlReader.Element child = root.nextChild();
			if (child == null) break;
			if (child.isNamed("paper")) {
				String paperID = child.getAttribute("id");
				String title = child.getAttribute("title");
				final float width = child.readFloatAttribute("width", -1);
				final float height = child.readFloatAttribute("height", -1);
				// Captured right after the size reads, so only a failure flagged by this point
				// drops the entry.
				final boolean validSize = !child.isFailed();
				final int units = child.readEnumAttribute("units", this.units, 0) ;
				final boolean fixed = child.readBooleanAttribute("custom", false);
				if (validSize) {
					PageSize papersSize = new PageSize(paperID, title, units, width, height, fixed);
					synchronized (lock) {
						papers.add(papersSize);
					}
				}
				else {
					Log.w("SharpScan", "Failed to load XML paper size " + child.getName());
				}
			}
			child.skip();
		}
	}

	/**
	 * Writes one "paper" child per flagged entry while holding the list lock. end() runs in
	 * finally, so the tag is closed even when an attribute write throws.
	 */
	public void writePapers(XmlWriter.TagWriter papersTag) throws IOException {
		synchronized (lock) {
			for(PageSize papersSize:papers) {
				// Don't store standard paper list
				if (!papersSize.isFixed()) continue;
				XmlWriter.TagWriter paperTag = papersTag.startChild("paper");
				try {
					paperTag.writeAttribute("id", papersSize.getKey());
					paperTag.writeAttribute("title", papersSize.getDisplayName());
					paperTag.writeFloatAttribute("width", papersSize.getWidth());
					paperTag.writeFloatAttribute("height", papersSize.getHeight());
					paperTag.writeEnumAttribute("units", units, papersSize.getUnit());
					paperTag.writeBooleanAttribute("custom", papersSize.isFixed());
				}
				finally {
					paperTag.end();
				}
			}
		}
	}

	public int size() {
		synchronized (lock) {
			return papers.size();
		}
	}

	public PageSize get(int position) {
		synchronized (lock) {
			return papers.get(position);
		}
	}

	/**
	 * Linear scan under the lock that returns the first entry with an equal key, so a later
	 * duplicate key is never found. A null key returns null without scanning.
	 */
	public PageSize findById(final String key) {
		if (key == null)
			return null;

		synchronized (lock) {
			for(final PageSize modesSize:papers) {
				if (modesSize.getKey().equals(key))
					return modesSize;
			}
			return null;
		}
	}

	/**
	 * Unlike findById, a null id throws here, while an unknown id is logged and returns null.
	 */
	public PointF getSize(String paperID) {
		if (paperID == null) throw new IllegalArgumentException("paperID is null");
		synchronized (lock) {
			for(final PageSize modesSize:papers) {
				if (paperID.equals(modesSize.getKey()))
					return modesSize.getSize();
			}
		}
		Log.w("SharpScan", "Unknown paper ID " + paperID);
		return null;
	}

	/**
	 * fitSize changes the returned PointF in place, so the result is turned to the image's
	 * orientation with both axes filled.
	 */
	public PointF getSizeForImage(String paperID, Point imageSize, int exifOrientation) {
		PointF size = getSize(paperID);
		if (size != null) {
			fitSize(size, imageSize, exifOrientation);
		}
		return size;
	}

	/**
	 * Runs three passes under the lock. Example with the image ratio 1.5, an unflagged entry
	 * listed first at 1.25 and a flagged one at 1.75: the first pass keeps the unflagged entry
	 * because 0.25 is not less than 0.25, and the second pass switches to the flagged one because
	 * 0.25 <= 0.25.
	 */
	public String findClosestId(int pixelWidth, int pixelHeight, int resolution) {
		// Non-positive pixel sizes return null before any ratio is computed.
		if (pixelWidth <= 0 || pixelHeight <= 0) return null;

		final double imageRatio = PageSize.aspectRatioOf(pixelWidth, pixelHeight);

		synchronized (lock) {
			// Find minimal diff
			double minDiff = Double.MAX_VALUE;
			// Best match so far
			PageSize current = null;

			for (final PageSize papersSize : papers) {
				// Entries without a size (hasSize false) are never matched by ratio.
				if (!papersSize.hasSize())
					continue;

				final double absDiff = Math.abs(imageRatio - papersSize.getAspectRatio());
				if (absDiff < minDiff) {
					current = papersSize;
					minDiff = absDiff;
				}
			}

			if (current == null) {
				Log.w("SharpScan", String.format("Cannot find paper size for %4d, %4d. Paper size list is empty?",
						pixelWidth, pixelHeight));
				return null;
			}

			// Runs only when the nearest entry is unflagged but within 0.5. Any flagged entry at
			// an equal or smaller distance replaces it, so flagged entries win ties.
			if (!current.isFixed() && minDiff < 0.5) {
				for (final PageSize papersSize : papers) {
					if (!papersSize.isFixed())
						continue;

					final double absDiff = Math.abs(imageRatio - papersSize.getAspectRatio());
					if (absDiff <= minDiff) {
						current = papersSize;
						minDiff = absDiff;
					}
				}
			}

			// No ratio came within 0.5: take the first flagged single-axis entry, else the first
			// unflagged one. If there is neither, the first pass's pick stays.
			if (minDiff >= 0.5) {
				// Find first dimension matching fixed and then custom
				boolean found = false;
				for (final PageSize papersSize : papers) {
					if (papersSize.isFixed() && papersSize.isSingleAxis()) {
						current = papersSize;
						found = true;
						break;
					}
				}

				if (!found) {
					for (final PageSize papersSize : papers) {
						if (!papersSize.isFixed() && papersSize.isSingleAxis()) {
							current = papersSize;
							break;
						}
					}
				}
			}

			// current is non-null here, because the first pass set it and later passes only
			// replace it.
			return current.getKey();
		}
	}

	public static String resolveAuto(String paperID, String autoPaperID) {
		if ("auto".equals(paperID)) {
			return autoPaperID;
		}
		return paperID;
	}

	/**
	 * Appends " - 1", " - 2", and so on to the original title until no entry has it. For example,
	 * if "A4" and "A4 - 1" are both taken, the result is "A4 - 2".
	 */
	public String uniqueTitle(final String title) {
		if (title == null)
			throw new IllegalArgumentException("title == null");

		String newTitle = title;
		int suffix = 1;
		while (hasTitle(newTitle)) {
			newTitle = String.format("%s - %d", title, suffix++);
		}
		return newTitle;
	}

	/**
	 * Same search as uniqueTitle with a "-n" suffix: if "letter" is taken, the result is
	 * "letter-1".
	 */
	public String uniqueId(final String paperId) {
		if (paperId == null)
			throw new IllegalArgumentException("paperID == null");

		String id = paperId;
		int suffix = 1;
		while (hasId(id)) {
			id = String.format("%s-%d", paperId, suffix++);
		}
		return id;
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null title matches an entry without a
	 * display name.
	 */
	public boolean hasTitle(final String title)
	{
		synchronized (lock) {
			for (PageSize paperSize : papers) {
				if (TextUtils.equals(paperSize.getDisplayName(), title)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasId(final String id)
	{
		synchronized (lock) {
			for (PageSize paperSize : papers) {
				if (TextUtils.equals(paperSize.getKey(), id)) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isAutoOrMixed(final String paperId)
	{
		return "auto".equals(paperId) || "mixed".equals(paperId);
	}

	public static boolean isAutoOrMixedPaper(final PageSize paperSize)
	{
		return isAutoOrMixed(PageSize.keyOf(paperSize));
	}

	/**
	 * A null or empty id becomes "paper" and a null or empty title becomes "Paper" before the
	 * suffix search. The new entry has the flag set, so writePapers stores it and remove can
	 * delete it. Returns the id actually used, which may differ from the proposal.
	 */
	public String add(final String proposedPaperId, String title, int unit, float width, float height) {
		final String baseId = !TextUtils.isEmpty(proposedPaperId) ? proposedPaperId : "paper";
		if (TextUtils.isEmpty(title)) {
			title = "Paper";
		}
		final String id = uniqueId(baseId);
		title = uniqueTitle(title);

		PageSize paperSize = new PageSize(id, title, unit, width, height, true);
		synchronized (lock) {
			papers.add(paperSize);
		}
		return id;
	}

	/**
	 * Only flagged entries are removed; all others stay in the list.
	 */
	public void remove(String id) {
		PageSize paperSize = findById(id);
		if (paperSize.isFixed()) {
			synchronized (lock) {
				papers.remove(paperSize);
			}
		}
	}

	/**
	 * A size with one non-positive axis is judged by its defined axis: only a height means
	 * landscape, only a width means portrait. A square counts as portrait.
	 */
	static private boolean isLandscape(final PointF paperSize)
	{
		if (paperSize == null)
			throw new IllegalArgumentException("paperSize is null");
		if (paperSize.x <= 0 && paperSize.y <= 0)
			throw new IllegalArgumentException(String.format("paperSize is not defined %d %d", paperSize.x, paperSize.y));

		if (paperSize.x <= 0)
			return true;
		if (paperSize.y <= 0)
			return false;

		return paperSize.x > paperSize.y;
	}

	/**
	 * Swaps x and y in place when the current orientation differs from the one requested.
	 */
	static private void applyOrientation(final PointF paperSize, boolean forLandscape)
	{
		if (forLandscape) {
			if (!isLandscape(paperSize)) {
				float s = paperSize.x;
				paperSize.x = paperSize.y;
				paperSize.y = s;
			}
		}
		else {
			if (isLandscape(paperSize)) {
				float s = paperSize.x;
				paperSize.x = paperSize.y;
				paperSize.y = s;
			}
		}
	}

	/**
	 * After orienting, a non-positive axis is scaled from the other with the image's ratio. For
	 * example, paper (210, 0) with a 1000x1500 image reported as portrait stays unswapped and gets
	 * y = 210*1500/1000 = 315.
	 */
	static private void fitSize(final PointF paperSize, final Point imageSize, int exifOrientation)
	{
		if (paperSize == null)
			throw new IllegalArgumentException("paperSize is null");
		if (paperSize.x <= 0 && paperSize.y <= 0)
			throw new IllegalArgumentException(String.format("paperSize is not defined %f %f", paperSize.x, paperSize.y));
		if (imageSize == null)
			throw new IllegalArgumentException("imageSize is null");
		if (imageSize.x <= 0 || imageSize.y <= 0)
			throw new IllegalArgumentException(String.format("imageSize is not defined %d %d", imageSize.x, imageSize.y));

		PointF source = paperSize;
		final boolean imageLandscape = com.alvizo.sharpscan.util.ExifOrientation.isLandscapeAfterOrientation(exifOrientation, imageSize);
		applyOrientation(source, imageLandscape);

		if (source.x <= 0)
			source.x = source.y * imageSize.x / imageSize.y;
		if (source.y <= 0)
			source.y = source.x * imageSize.y / imageSize.x;
	}
}
