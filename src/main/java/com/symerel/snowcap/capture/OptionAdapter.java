/*
 * Supplies the rows of a list of option items, each an icon with optional text, and fades rows
 * whose item is disabled. Rows are recycled, so each call sets the faded or the normal look
 * afresh. Disabled items are also reported as not enabled, so the list does not let them be
 * picked.
 */
package com.symerel.snowcap.capture;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.snowcap.R;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<OptionItemBase> {

	/**
	 * Icon alpha for disabled rows, on the 0-255 scale that setAlpha(int) takes; the text uses
	 * white at the same alpha 0x20.
	 */
	private static final int DISABLE_ALPHA = 32;
	private static final String DISABLE_TEXT_COLOR = "#20FFFFFF";
	private LayoutInflater mInflater;
	private List mItems;
	/** The row text's own colours, which an enabled row gets back after a disabled one. */
	private ColorStateList mTextColors;

	public OptionAdapter(Context context, int textViewResourceId, List items) {
		super(context, textViewResourceId, items);
		mItems = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(R.layout.camera_option_item, null);
			// Read from a freshly inflated row before any disabled colour is applied, so it holds
			// the layout's own colours.
			mTextColors = ((TextView)view.findViewById(R.id.option_text)).getTextColors();
		}

		OptionItemBase item = (OptionItemBase)mItems.get(position);

		ImageView imageView1 = (ImageView)view.findViewById(R.id.option_image);
		imageView1.setImageDrawable(item.getItemIcon());

		if(!item.isEnabled()){
			imageView1.setAlpha(DISABLE_ALPHA);
			imageView1.setBackgroundDrawable(null);
		} else {
			// A recycled row may have been faded for a disabled item.
			imageView1.setAlpha(255);
		}

		TextView textView1 = (TextView)view.findViewById(R.id.option_text);
		String tmpText = item.getItemText();
		if(tmpText != null){
			textView1.setText(tmpText);
			if(!item.isEnabled()){
				textView1.setTextColor(Color.parseColor(DISABLE_TEXT_COLOR));
			} else {
				textView1.setTextColor(mTextColors);
			}
		} else {
			// A row without text shows none, and also loses its icon background.
			textView1.setText(null);
			imageView1.setBackgroundDrawable(null);
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return ((OptionItemBase)mItems.get(position)).isEnabled();
	}
}
