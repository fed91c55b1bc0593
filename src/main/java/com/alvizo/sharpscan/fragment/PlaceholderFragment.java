/*
 * Fragment subclass with no behaviour beyond an empty public no-argument constructor.
 */
package com.alvizo.sharpscan.fragment;

import android.support.v4.app.Fragment;

/**
 * A placeholder fragment.
 */
public class PlaceholderFragment extends Fragment {

	public PlaceholderFragment() {
	}
}
