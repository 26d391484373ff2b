/*
 * Shows the tribe names as a plain list and returns the tapped one to the caller as a 1-based
 * number.
 */
package com.renlalia.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renlalia.R;

/** The choice of a tribe at the first login on a server: answers RESULT_OK with extra tribe (1 to 3). */
public class ChooseTrideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView tribes = new ListView(this);
		tribes.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.tribes)));
		tribes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 becomes tribe 1, so the third row gives 3. Leaving with back sets no
				// result, which the caller receives as RESULT_CANCELED.
				setResult(RESULT_OK, new Intent().putExtra("tribe", position + 1));
				finish();
			}
		});
		setContentView(tribes);
	}
}
