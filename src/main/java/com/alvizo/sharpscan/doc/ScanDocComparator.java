package com.alvizo.sharpscan.doc;

import com.alvizo.sharpscan.util.Utils;

import java.util.Comparator;

/**
 * Compares a pair of objects based on order field
 * @param <ScanDocType> Object type
 */
public class ScanDocComparator<ScanDocType extends ScanDocObject> implements Comparator<ScanDocType>
{
	@Override
	public int compare(ScanDocType m1, ScanDocType m2) {
		return compareDocs(m1, m2);
	}

	/**
	 * Sorts in ascending order of getOrder(). A null argument throws NullPointerException.
	 */
	public int compareDocs(ScanDocType m1, ScanDocType m2) {
		return Utils.compareLongs(m1.getOrder(), m2.getOrder());
	}
}
