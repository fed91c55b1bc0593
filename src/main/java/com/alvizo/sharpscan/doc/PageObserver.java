/*
 * Declares an observer that is handed a ChangeFlags bundle of public state fields (dirty, visible,
 * revision, index and others) through setExportListener.
 */
package com.alvizo.sharpscan.doc;

public interface PageObserver {
    class ChangeFlags {
        public boolean dirty;
        public boolean locked;
        public boolean visible;
        public boolean selected;
        public boolean enabled;
        public boolean animating;
        public int revision;
        public int index;

        public boolean isDirty() {
            return this.dirty;
        }
        public boolean isVisible() {
            return this.visible;
        }
        /**
         * Reads the same visible field as isVisible.
         */
        public boolean isShown() {
            return this.visible;
        }
        /**
         * The undo and redo checks both return true regardless of the fields.
         */
        public boolean canUndo() {
            return true;
        }
        public boolean canRedo() {
            return true;
        }
    }

    void setExportListener(ChangeFlags flags);
}
