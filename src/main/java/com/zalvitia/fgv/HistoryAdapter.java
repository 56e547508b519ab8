/*
 * Shows each HisBkBase as a row with its title and URL, read straight from the list passed to the
 * constructor, which the superclass also holds. Both removal methods change that shared list in
 * place, and nothing here tells the view to refresh.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HisBkBase>{
	
	private final Context context;
	private List<HisBkBase> values;
	
	public HistoryAdapter(Context context, List<HisBkBase> values) {
		super(context, R.layout.historyitem, values);
		this.context = context;
		this.values = values;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context
       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on every call and convertView is never reused, so each bind costs
		// one full layout inflation.
		View rowView = inflater.inflate(R.layout.historyitem, parent, false);
		
		TextView title = (TextView) rowView.findViewById(R.id.title);
	    TextView url = (TextView) rowView.findViewById(R.id.url);
	    
	    title.setText(values.get(position).getTitle());
	    url.setText(values.get(position).getUrl());
	    
	    return rowView;
	}
	
	@Override
	public void remove(HisBkBase hist) {
		values.remove(hist);
	}
	
	public void removeAll() {
		values.clear();
	}
}
