/*
 * Shows transfer and payment records in two-line rows: super.getView inflates or reuses a
 * simple_list_item_2 row, then both lines are overwritten with text built from the record's
 * fields.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsafen.ui2.model.PaymentRecord;
import com.selsafen.ui2.model.TransferRecord;

import java.util.List;

/** Rows of transfer or payment records, each showing the record's fields. */
public class HistoryAdapter extends ArrayAdapter<Object> {

	public HistoryAdapter(Context context, List<?> records) {
		// The list is cast unchecked; getView casts any item that is not a TransferRecord to
		// PaymentRecord.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, (List<Object>) records);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Object item = getItem(position);
		String title, detail;
		if (item instanceof TransferRecord) {
			TransferRecord record = (TransferRecord) item;
			// For example, from OTP1, to OTP2 and amount 4.00 give "OTP1 -> OTP2  4.00", with two
			// spaces before the amount.
			title = record.fromAccount + " -> " + record.toAccount + "  " + record.amount;
			detail = record.transferredDate;
		} else {
			PaymentRecord record = (PaymentRecord) item;
			title = record.paymentType + "  " + record.amount + " (before " + record.balanceBeforePayment + ")";
			detail = record.fundAddedTime;
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(title);
		((TextView) row.findViewById(android.R.id.text2)).setText(detail);
		return row;
	}
}
