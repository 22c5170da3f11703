/*
 * Binds a vector of CVActivity records to list rows, each showing the record's detail text and age
 * text with icons. The ListView calls getCount and getItem to size and fetch the data, then
 * getView for each visible row. getView inflates listitem_activity only when no recycled row is
 * given, and stores the two labels in an ActivityViewHolder set as the row's tag, so later binds
 * skip the view lookups. The icon after the detail text is chosen from the record's type code.
 */
package com.jalsatec.users.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CVActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.tools.VectorCompat;

import java.util.Vector;

/**
 * ActivitiesListAdapter.
 * Custom adapter for listing activities.
 * @see android.widget.BaseAdapter
 */
public class ActivitiesListAdapter extends BaseAdapter {

    Activity context;
    /**
     * Held by reference, so changes to the caller's vector show on the next getCount or getView.
     * It is raw-typed, and every element must be a CVActivity for the cast in getView.
     */
    Vector activities;

    private final static int TYPE_ACTIVITY = 0;
    /**
     * There is only one row type, so getViewTypeCount returns 1 and every recycled row handed back
     * carries an ActivityViewHolder tag.
     */
    private final static int TYPE_MAX_COUNT = TYPE_ACTIVITY + 1;

    /**
     * Create a new ActivitiesListAdapter.
     * @param parentFragment Parent fragment.
     * @param activities Vector of activities.
     */
    public ActivitiesListAdapter(Fragment parentFragment, Vector activities){
        // Fragment.getActivity returns null when the fragment is not attached. Build the adapter
        // after attachment, since getView uses this context to inflate rows.
        this.context = parentFragment.getActivity();
        this.activities = activities;
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the vector is reordered or changed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ACTIVITY;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        View rowView = convertView;

        if (type == TYPE_ACTIVITY) {
            ActivityViewHolder holder;

            // A null convertView means there is nothing to recycle: inflate a fresh row and cache
            // its labels in a holder set as the tag.
            if(rowView == null){
                holder = new ActivityViewHolder();
                rowView = context.getLayoutInflater().inflate(R.layout.listitem_activity, null);
                holder.detail = rowView.findViewById(R.id.LblDetail);
                holder.ago = rowView.findViewById(R.id.LblAgo);
                rowView.setTag(holder);
            }
            else{
                holder = (ActivityViewHolder) rowView.getTag();
            }

            CVActivity activity = (CVActivity)getItem(position);
            holder.detail.setText(activity.getDetail());
            holder.ago.setText(activity.getAgo());
            // Set on every bind, not only at inflation, to put the calendar icon at the start of
            // the ago label.
            VectorCompat.setCompoundVectorDrawables(context, holder.ago, R.drawable.ic_calendar_black_vector, 0, 0, 0);

            // The icon at the end of the detail label depends on the type code. 302/303 share one
            // icon, 304–306 share another, and 307 and 310 both use the tag icon; any other code has
            // none. getActType() must not be null.
            if (activity.getActType().equals("301")) {
                // Codes compare with String.equals, so only exact matches such as "301" select an
                // icon; 308 has no branch and falls through to the last one.
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, R.drawable.ic_check_vector, 0);
            } else if (activity.getActType().equals("302") || activity.getActType().equals("303")) {
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, R.drawable.ic_description_vector, 0);
            } else if (activity.getActType().equals("304") || activity.getActType().equals("305") || activity.getActType().equals("306")) {
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, R.drawable.ic_print_vector, 0);
            } else if (activity.getActType().equals("307")) {
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, R.drawable.ic_tag_vector, 0);
            } else if (activity.getActType().equals("309")) {
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, R.drawable.ic_comment_vector, 0);
            } else if (activity.getActType().equals("310")) {
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, R.drawable.ic_tag_vector, 0);
            } else {
                // Every branch sets the detail label's drawables, this one with 0 in each slot, so
                // no bind leaves a recycled row's earlier icon choice untouched.
                VectorCompat.setCompoundVectorDrawables(context, holder.detail, 0, 0, 0, 0);
            }

        }

        return rowView;
    }
}
