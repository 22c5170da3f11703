/*
 * Turns a Vector of ReceivedMessageDetail into list rows for a message thread, using one of two
 * layouts. Company messages show the sender's name with the calendar icon passed in the first
 * drawable slot. The user's own messages show the "you" string with the icon in the third slot.
 * getView stores the item's type in current_view_type before it calls getItemViewType, so the two
 * methods must run in that order for the row to get the right layout.
 */
package com.jalsatec.users.adapters;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.R;
import com.jalsatec.users.ReceivedMessageDetail;
import com.jalsatec.users.tools.VectorCompat;

import java.util.Vector;

public class MessageDetailAdapter extends BaseAdapter{

	private static final int TYPE_COMPANY = 0;
	private static final int TYPE_USER = 1;
	/**
	 * Returned by getViewTypeCount, so the list keeps separate recycling pools for the two
	 * layouts.
	 */
	private static final int TYPE_MAX_COUNT = 2;
	
	Activity context;
	/**
	 * This is the caller's Vector, not a copy, so items the caller appends appear after
	 * notifyDataSetChanged.
	 */
	Vector messages;

	private int current_view_type = TYPE_COMPANY;
	
	public MessageDetailAdapter(Fragment f, Vector list)
	{
		super();
		this.context = f.getActivity();
		this.messages = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused: every call inflates a fresh layout for the item's type.
		ReceivedMessageDetail item = (ReceivedMessageDetail) getItem(position);
		// For example, an item with type 1 sets current_view_type to 1, so getItemViewType returns
		// TYPE_USER and the user layout is inflated.
		current_view_type = item.getType();
		int type = getItemViewType(position);
		View rowView = getInflatedLayoutForType(type);

		TextView sender = (TextView) rowView.findViewById(R.id.LblSender);
		TextView message = (TextView) rowView.findViewById(R.id.LblMessage);
		TextView agodate = (TextView) rowView.findViewById(R.id.LblAgoDate);

		if (type == TYPE_COMPANY){
			sender.setText(item.getSender());
			VectorCompat.setCompoundVectorDrawables(context, agodate, R.drawable.ic_calendar_black_vector, 0, 0, 0);
		}
		else{
			sender.setText(R.string.you);
			VectorCompat.setCompoundVectorDrawables(context, agodate, 0, 0, R.drawable.ic_calendar_black_vector, 0);
		}

		// From API 24 onward the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used. Older
		// releases only have the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			message.setText(Html.fromHtml(item.getMessage(), Html.FROM_HTML_MODE_LEGACY));
		} else {
			message.setText(Html.fromHtml(item.getMessage()));
		}
		
		agodate.setText(item.getAgo());

		return rowView;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int pos) {
		return messages.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position is used as the id, so ids are not stable if items are inserted ahead of
		// others.
		return pos;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	// The type comes from the item most recently bound in getView
	@Override
	public int getItemViewType(int position) {
		return current_view_type;
	}

	private View getInflatedLayoutForType(int type)
	{
		if(type==TYPE_COMPANY)
		{
			return context.getLayoutInflater().inflate(R.layout.listitem_message_company, null);
		} else if (type==TYPE_USER)
		{
			return context.getLayoutInflater().inflate(R.layout.listitem_message_user, null);
		}
		// A type other than TYPE_COMPANY or TYPE_USER returns null instead of a row.
		return null;
	}
}
