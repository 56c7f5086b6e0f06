/*
 * Builds list rows that show an icon beside a text resource, one IconTextItem per row from the
 * constructor's list. The item whose text is R.string.menu_change_info_insert gets the
 * invalid-text colour at three quarters of the configured size; every other item gets the normal
 * menu colour at the full size from ObdConfig.textSizes.
 */
package com.welteza.free;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class IconTextAdapter extends ArrayAdapter<IconTextItem> {	
	private List<IconTextItem> items;
	private LayoutInflater inflater;
	private Context context;

	
	public IconTextAdapter(Context context, int textViewResourceId, 
							List<IconTextItem> items) {
		super(context, textViewResourceId, items);
		
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater)context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row view is reused; a new one is inflated without a parent.
		if (view == null) {
			view = inflater.inflate(R.layout.hoge_row, null);
		}
		IconTextItem iconTextItem = items.get(position);
		TextView textView = (TextView)view.findViewById(R.id.hoge_text);
		int textRes = iconTextItem.getTextRes();
		int iconRes = iconTextItem.getIconRes();
		float size;
		if (textRes == R.string.menu_change_info_insert) {
			// Both branches set colour and size because a recycled view keeps whatever the
			// previous row set.
			textView.setTextColor(context.getResources()
							.getColor(R.color.menu_invalid_text_color));
			size = ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f;
		}
		else {
			textView.setTextColor(context.getResources()
					.getColor(R.color.menu_item_text_color));
			size = ObdConfig.textSizes[Service_Pack.fontSize];
		}
		textView.setTextSize(size);
		textView.setText(textRes);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// The icon goes left of the text; an iconRes of 0 shows none.
		textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		
		return view;
	}
}
