/*
 * Binds a vector of CVApplication records to rows showing title and company, with a status icon at
 * the end of the title. getView reuses a recycled row and its ApplicationViewHolder tag when given
 * one, and otherwise inflates listitem_application with a new holder. The favorite flag takes
 * priority over the authorize flag, and the age label appears only when neither flag is 1.
 */
package com.jalsatec.users.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CVApplication;
import com.jalsatec.users.R;
import com.jalsatec.users.tools.VectorCompat;

import java.util.Vector;

/**
 * ApplicationsListAdapter.
 * Custom adapter for applications listing.
 * @see android.widget.BaseAdapter
 */
public class ApplicationsListAdapter extends BaseAdapter {

    Activity context;
    /**
     * Shared by reference with the caller, so later additions appear on the next refresh without
     * copying.
     */
    Vector<CVApplication> applications;

    private final static int TYPE_APPLICATION = 0;
    /**
     * With a single row type, every recycled row handed back is an application row carrying an
     * ApplicationViewHolder tag.
     */
    private final static int TYPE_MAX_COUNT = TYPE_APPLICATION + 1;

    /**
     * Create a new ApplicationsListAdapter.
     * @param parentFragment Parent fragment.
     * @param applications Vector of applications.
     */
    public ApplicationsListAdapter(Fragment parentFragment, Vector<CVApplication> applications){
        // getActivity is null for a detached fragment, and getView inflates through this context,
        // so build the adapter only while attached.
        this.context = parentFragment.getActivity();
        this.applications = applications;
    }

    @Override
    public int getCount() {
        return applications.size();
    }

    @Override
    public Object getItem(int position) {
        return applications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change when the vector is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_APPLICATION;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        View rowView = convertView;

        if (type == TYPE_APPLICATION) {
            ApplicationViewHolder holder;

            if(rowView == null){
                holder = new ApplicationViewHolder();
                rowView = context.getLayoutInflater().inflate(R.layout.listitem_application, null);
                holder.title = (TextView) rowView.findViewById(R.id.LblTitle);
                holder.company = (TextView) rowView.findViewById(R.id.LblCompany);
                holder.agoFavorite = (TextView) rowView.findViewById(R.id.LblAgoFavorite);
                rowView.setTag(holder);
            }
            else{
                holder = (ApplicationViewHolder) rowView.getTag();
            }

            CVApplication application = (CVApplication)getItem(position);
            holder.title.setText(application.getTitle());
            holder.company.setText(application.getCompany());

            // Favorite is checked first, so a record with favorite == 1 and authorize == 1 gets
            // the favorite icon. Any other values in both flags, such as 0 and 0, take the
            // check-icon branch.
            if(application.getFavorite() == 1){
                VectorCompat.setCompoundVectorDrawables(context, holder.title, 0, 0, R.drawable.ic_favorite_vector, 0);
                // Visibility is set in every branch because a recycled row keeps the previous
                // row's setting; otherwise a row last bound as plain would still show its age
                // text.
                holder.agoFavorite.setVisibility(View.GONE);
            }
            else if(application.getAuthorize() == 1){
                VectorCompat.setCompoundVectorDrawables(context, holder.title, 0, 0, R.drawable.ic_authorize_vector, 0);
                holder.agoFavorite.setVisibility(View.GONE);
            }
            else{
                VectorCompat.setCompoundVectorDrawables(context, holder.title, 0, 0, R.drawable.ic_check_vector, 0);
                holder.agoFavorite.setVisibility(View.VISIBLE);
                // Age text is written only in the visible case; hidden rows may keep stale text,
                // which is not displayed.
                holder.agoFavorite.setText(application.getAgo());
            }
        }

        return  rowView;
    }
}
