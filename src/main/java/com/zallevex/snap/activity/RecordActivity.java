/*
 * Hosts a RecordFragment in R.id.container.
 */
package com.zallevex.snap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.RecordFragment;

public class RecordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// Adds the fragment only on first creation; after recreation the FragmentManager restores
		// the existing one, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			t.add(R.id.container, RecordFragment.newInstance());
			t.commit();
		}
	}
}
