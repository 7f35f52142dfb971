/*
 * Declares an empty support-library fragment with no views or behaviour.
 */
package com.talreria.core.tablet.fragment;

import android.support.v4.app.Fragment;

public class SearchFragment extends Fragment {
}
