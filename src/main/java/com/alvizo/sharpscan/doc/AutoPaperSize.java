/*
 * Builds a new PageSize from the key, name, unit, size and fixed flag that the given paper reports
 * at construction.
 */
package com.alvizo.sharpscan.doc;

/**
 * A paper shown under another name (the auto and mixed entries of a paper list); key, unit and
 * size stay those of the paper it wraps.
 */
public class AutoPaperSize extends PageSize {
    public AutoPaperSize(PageSize paper) {
        super(paper.getKey(), paper.getDisplayName(), paper.getUnit(), paper.getWidth(), paper.getHeight(), paper.isFixed());
    }
}
