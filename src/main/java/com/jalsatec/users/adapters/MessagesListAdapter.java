/*
 * Turns a Vector of ReceivedMessageList into inbox rows using a single layout. Each row shows the
 * company name and the time since sending. A dot icon marks unread entries. Row views are recycled
 * through a MessageViewHolder kept in the view's tag, so the findViewById lookups happen only once
 * per inflated row.
 */
package com.jalsatec.users.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.R;
import com.jalsatec.users.ReceivedMessageList;
import com.jalsatec.users.tools.VectorCompat;

import java.util.Vector;

public class MessagesListAdapter extends BaseAdapter {

	private static final int TYPE_MESSAGE = 0;
	private static final int TYPE_MAX_COUNT = 1;
	
	Activity context;
	Vector messages;
	
	public MessagesListAdapter(Fragment f, Vector list)
	{
		super();
		this.context = f.getActivity();
		this.messages = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		MessageViewHolder holder;
		View rowView;
		
		if (type == TYPE_MESSAGE)
		{
			// A new row is inflated only when there is no recycled view. A recycled view already
			// carries its holder, so the holder is read from its tag.
			if(convertView == null) 
			{
				holder = new MessageViewHolder();
				rowView = context.getLayoutInflater().inflate(R.layout.listitem_message, null);
				holder.company = (TextView) rowView.findViewById(R.id.LblCompany);
				holder.agoDate = (TextView) rowView.findViewById(R.id.LblAgoDate);
				rowView.setTag(holder);
			}
			else
			{
				rowView = convertView;
				holder = (MessageViewHolder) rowView.getTag();
			}
			
			// Every recycled row gets its text and icons rebound here. The read icon is set in
			// both branches so that a reused row does not keep the previous item's dot.
			ReceivedMessageList item = (ReceivedMessageList) getItem(position);
			holder.company.setText(item.getCompany());
			holder.agoDate.setText(item.getAgo());
			VectorCompat.setCompoundVectorDrawables(context, holder.agoDate, R.drawable.ic_calendar_black_vector, 0, 0, 0);
			// Unread messages get the dot icon at the end of the company label; read ones clear it.
			if(!item.getRead())
			{
				VectorCompat.setCompoundVectorDrawables(context, holder.company, 0, 0, R.drawable.ic_lens_black_24dp, 0);
			}
			else
			{
				VectorCompat.setCompoundVectorDrawables(context, holder.company, 0, 0, 0, 0);
			}
			return rowView;
		}

		// Any type other than TYPE_MESSAGE returns the recycled view unchanged.
		return convertView;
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
		return pos;
	}
	
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// There is only one layout, so every position reports type 0.
		return TYPE_MESSAGE;
	}
}
