/*
 * Shows the strings from a caller-supplied list in a list widget, one spinner row per entry with
 * the text in a single label. getView reuses a recycled row when one is passed in and reads its
 * label through the holder tagged on it. Each row is therefore inflated and searched only once.
 */
package app.adapter;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryAdapter extends BaseAdapter
{

	private final Context context;
	private ArrayList items;
	private HashMap dialCodes;

	public CountryAdapter(Context context, ArrayList items, HashMap dialCodes) {
		super();
		this.context = context;
		this.items = items;
		this.dialCodes = dialCodes;
	}

	@Override
	public String getItem(int position) {
		// Positions at or past the count yield null. With a null list the count is zero.
		if (this.getCount() > position) {
			return (String) items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		if (this.getCount() > position) {
			return position;
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(LayoutIds.item_spinner, null);
    		ViewHolder holder = new ViewHolder();
    		holder.label = (TextView) convertView.findViewById(ViewIds.txt_country);
    		convertView.setTag(holder);
    	} 
		
	    ViewHolder holder = (ViewHolder) convertView.getTag();

	    // For a position past the end of the list, setText receives the null from getItem.
	    holder.label.setText(getItem(position));
		
		return convertView;
	}
	
	 public class ViewHolder{
		public TextView label;
    }

}
