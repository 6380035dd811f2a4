/*
 * Lets the user pick one string from a list passed in the intent extras and returns the choice to
 * the caller. The extras give the items, the index checked at the start, a title, an optional
 * summary and an optional confirmation message. A tap returns the position and text with
 * RESULT_OK, after an OK in a confirmation dialog when a message was given. Without extras it
 * shows an error and finishes when that dialog is dismissed.
 */
package com.symerel.snowcap.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.snowcap.R;

import java.util.ArrayList;

public class StringListOptionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_option_layout);

		boolean bError = false;
		ArrayList itemList = null;
		int selectedItemIndex = -1;
		String titleText = null;
		String summaryText = null;
		// Final so the click listener can read it, which is why every branch below assigns it.
		final String dialogString;

		Intent intent = getIntent();
		if(intent != null) {
			Bundle b = intent.getExtras();

			if(b != null) {
				itemList = b.getStringArrayList("previewSizeList");
				// Bundle.getInt returns 0 when the key is absent, so the first row is checked by
				// default.
				selectedItemIndex = b.getInt("selectedIndex");
				titleText = b.getString("titleText");
				summaryText = b.getString("summaryText");
				dialogString = b.getString("dialogString");
			} else {
				bError = true;
				dialogString = null;
			}
		} else {
			bError = true;
			dialogString = null;
		}

		if (bError) {
			com.symerel.snowcap.AlertDialogUtil.show(this, getString(R.string.cant_setoption), new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, itemList);

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		// Checking marks the current choice in single-choice mode, and setSelection scrolls it
		// into view.
		listView.setItemChecked(selectedItemIndex, true);
		listView.setSelection(selectedItemIndex);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, final int position, long id) {
				ListView listView = (ListView) parent;
				final String itemText = (String) listView.getItemAtPosition(position);
				if(dialogString != null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StringListOptionActivity.this);
			        alertDialogBuilder.setTitle(R.string.option_confirm);
			        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			        alertDialogBuilder.setMessage(dialogString);

			        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
			        		@Override
			        		public void onClick(DialogInterface dialog, int which) {
			        			if (which == AlertDialog.BUTTON_POSITIVE) {
			        				Intent intent = new Intent();
			        				intent.putExtra("NewPreviewSizeIndex", position);
			        				intent.putExtra("NewPreviewSizeTextContent", itemText);
			        				setResult(RESULT_OK, intent);
			        				finish();
			        			}
			        		}
			        	}
			        );
			        // Cancel has a null listener, so it only dismisses the dialog and leaves the
			        // activity open with no result set.
			        alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);
			        AlertDialog dlg = alertDialogBuilder.create();
			        dlg.show();
				} else {
					Intent intent = new Intent();
    				intent.putExtra("NewPreviewSizeIndex", position);
    				intent.putExtra("NewPreviewSizeTextContent", itemText);
    				setResult(RESULT_OK, intent);
    				finish();
				}
			}
		});

		// Newlines in the title become spaces so the title shows on one line.
		setTitle(titleText.replace("\n", " "));

		if (summaryText != null) {
			TextView summaryTV = (TextView)findViewById(R.id.list_option_summary_text);
			summaryTV.setText(summaryText);
		}
	}
}
