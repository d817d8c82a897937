/*
 * Abstract MivorioActivity base whose subclasses must handle adapter-view item clicks.
 */
package com.mivorio.dev641155.app653382;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
