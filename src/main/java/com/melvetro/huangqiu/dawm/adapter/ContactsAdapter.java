/*
 * Shows ContactsModel entries as rows with a name and a phone number, grouped by sort letter, so a
 * row shows its group header only when it is the first contact with that letter. Tapping a row's
 * search text reports that contact's phone number to the listener set through
 * setOnContactClickListener.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.ContactsModel;

import java.util.List;

public final class ContactsAdapter extends BaseAdapter {

	private List<ContactsModel> contacts = null;
	private LayoutInflater inflater;

	private OnContactClickListener listener = null;

	public ContactsAdapter(Context context, List<ContactsModel> contacts) {
		inflater = LayoutInflater.from(context);
		this.contacts = contacts;
	}

	public void setContacts(List<ContactsModel> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactsModel c = contacts.get(position);
		// A new row is inflated on every call and convertView is not reused, so no row carries
		// content over from an earlier one.
		ContactViewHolder holder = new ContactViewHolder();
		View view = null;

		view = inflater.inflate(R.layout.contacts_item_layout, null);
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.tel = (TextView) view.findViewById(R.id.tel);
		holder.catalog = (TextView) view.findViewById(R.id.catalog);
		holder.searchText = (TextView) view.findViewById(R.id.searchText);
		holder.searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are dropped while no listener is set.
				if (listener != null)
					listener.onContactClick(c.getTel());
			}
		});

		holder.name.setText(c.getName());
		holder.tel.setText(c.getTel());

		// Finds the first index whose sort letters start with the same character; for sort letters
		// A, A, B at positions 0, 1 and 2, the header shows at positions 0 and 2 only.
		int section = getPositionForSection(contacts.get(position).getSortLetters().charAt(0));

		// 分组的第一项才显示分组标题
		if (position == section)
			holder.catalog.setVisibility(View.VISIBLE);
		else
			holder.catalog.setVisibility(View.GONE);

		holder.catalog.setText(c.getSortLetters());

		return view;
	}

	/**
	 * Scans the list from the start, comparing the upper-cased first character of each entry's
	 * sort letters with section; it returns the first match, or -1 when none matches.
	 */
	public int getPositionForSection(int section) {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			String sortStr = contacts.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section)
				return i;
		}

		return -1;
	}

	public void setOnContactClickListener(OnContactClickListener listener) {
		this.listener = listener;
	}

	public static interface OnContactClickListener {
		public void onContactClick(String phone);
	}

	final class ContactViewHolder {
		public TextView name;
		public TextView tel;
		public TextView catalog;
		public TextView searchText;
	}

}
