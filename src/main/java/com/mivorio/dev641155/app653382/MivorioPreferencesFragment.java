/*
 * Final, empty onCreatePreferences: this fragment adds no preferences, and subclasses cannot
 * override that hook.
 */
package com.mivorio.dev641155.app653382;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
