/*
 * Shows plain strings in single-text rows. An item equal to the menu_change_info_insert string
 * gets the invalid-text colour at three quarters size, while every other item gets the normal
 * colour at full size.
 */
package com.welteza.free;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StringListAdapter extends ArrayAdapter<String> {
	
	private List<String> items;
	private LayoutInflater inflater;
	private Context context;

	
	public StringListAdapter(Context context, int textViewResourceId, List<String> items) {
		super(context, textViewResourceId, items);

		this.context = context;
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.hoge_row, null);
		}
		String item = items.get(position);
		TextView textView = (TextView)view.findViewById(R.id.hoge_text);
		float size;
		// Matching is by text against the string for the current locale, so any equal item is
		// styled this way; a null item throws here.
		if (item.equals(context.getString(R.string.menu_change_info_insert))) {
			textView.setTextColor(context.getResources().getColor(R.color.menu_invalid_text_color));
			// The text size comes from ObdConfig.textSizes indexed by Service_Pack.fontSize,
			// so that index must stay inside the array.
			size = ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f;
		}
		else {
			// Colour is set in both branches since a recycled view keeps the last colour applied.
			textView.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
			size = ObdConfig.textSizes[Service_Pack.fontSize];
		}
		textView.setTextSize(size);
		textView.setText(item);
		
		return view;
	}
}
