/*
 * Supplies a list view with one row per ContactRecord, filling each row with the record's name and
 * phone numbers. The adapter keeps a reference to the caller's list rather than a copy, so
 * getCount and getItem reflect that list as it stands. getView reuses recycled rows through a
 * ViewHolder stored in the view's tag.
 */
package club.qualatra.callcontrolfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.model.ContactRecord;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {
	private ArrayList<ContactRecord> items;
	private LayoutInflater inflater;

	public ContactAdapter(Context context, ArrayList<ContactRecord> results) {
		items = results;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list is reordered or changed.
		return position;
	}

	// Method to apply data to the view
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Get a ViewHolder for faster access, or create a new one
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contactlayout_listview, null);
			holder = new ViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.custLayoutContactName);
			holder.phonesView = (TextView) convertView.findViewById(R.id.custLayoutContactPhones);
			// The tag carries the holder so a recycled row skips the findViewById lookups in the
			// else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both fields are set on every call, because a recycled row still shows the previous
		// record's text.
		holder.nameView.setText(items.get(position).getName());
		holder.phonesView.setText(items.get(position).getPhoneNumbers());

		return convertView;
	}

	// ViewHolder for faster performance
	static class ViewHolder {
		TextView nameView;
		TextView phonesView;
	}
}
