/*
 * Fills two-text menu rows from MenuItem objects: a main text in the normal menu colour at the
 * configured size from ObdConfig.textSizes, and a sub text in the invalid-text colour at three
 * quarters of that size.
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

public class MenuAdapter extends ArrayAdapter<MenuItem> {
	private List<MenuItem> items;
	private LayoutInflater inflater;
	private Context context;


	public MenuAdapter(Context context, int textViewResourceId, List<MenuItem> items) {
		super(context, textViewResourceId, items);

		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled convertView is reused as is; otherwise hoge_row2 is inflated with no parent.
		if (view == null)
			view = inflater.inflate(R.layout.hoge_row2, null);

		MenuItem menuItem = items.get(position);
		TextView textView = (TextView)view.findViewById(R.id.main_text);
		textView.setText(menuItem.getMainText());
		textView.setTextColor(context.getResources().getColor(R.color.menu_item_text_color));
		// Main size comes from ObdConfig.textSizes indexed by Service_Pack.fontSize, so that
		// index must stay within the array.
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		textView.setGravity(Gravity.CENTER_VERTICAL);

		// textView is reused for the second TextView, and every attribute is set again because a
		// recycled row keeps the previous row's values.
		textView = (TextView)view.findViewById(R.id.sub_text);
		textView.setText(menuItem.getSubText());
		textView.setTextColor(context.getResources().getColor(R.color.menu_invalid_text_color));
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 0.75f);
		textView.setGravity(Gravity.CENTER_VERTICAL);

		return view;
	}
}
