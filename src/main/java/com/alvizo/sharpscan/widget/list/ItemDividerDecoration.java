/*
 * A DividerItemDecoration fixed to vertical orientation, so it draws its divider between stacked
 * rows.
 */
package com.alvizo.sharpscan.widget.list;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A divider between the rows of a vertical list.
 */
public class ItemDividerDecoration extends DividerItemDecoration {
    public ItemDividerDecoration(Context context) {
        super(context, VERTICAL);
    }
}
