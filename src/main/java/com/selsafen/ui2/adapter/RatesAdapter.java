/*
 * Shows each CountryRate as a two-line row: super.getView inflates or reuses the row and fills
 * text1 from toString, then text1 is replaced by the country name and text2 by the rate string as
 * given.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsafen.ui2.model.CountryRate;

import java.util.List;

/** Rows of country and rate. */
public class RatesAdapter extends ArrayAdapter<CountryRate> {

	public RatesAdapter(Context context, List<CountryRate> rates) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, rates);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		CountryRate rate = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(rate.countryName);
		((TextView) row.findViewById(android.R.id.text2)).setText(rate.rate);
		return row;
	}
}
