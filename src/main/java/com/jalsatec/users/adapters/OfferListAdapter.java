/*
 * Binds a vector of Offer records to a ListView that marks some positions as ad rows, at a spacing
 * read from preferences once at construction. getItemViewType marks every AD_EVERY-th position as
 * an ad. getView then inflates either a generic text row or an offer row, caching the offer labels
 * in a ViewHolder tag. The vector supplies one element for every position of either kind, so
 * getCount is simply its size.
 */
package com.jalsatec.users.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalsatec.users.Offer;
import com.jalsatec.users.R;
import com.jalsatec.users.tools.ManagePreferences;

import java.util.Vector;

/**
 * OfferListAdapter.
 * Custom adapter for build offers listing.
 * @see android.widget.BaseAdapter
 */
public class OfferListAdapter extends BaseAdapter {

    //UI elements
    Activity context;
    Vector offers;

    /**
     * Read once in the constructor, so a later preference change applies only to a new adapter.
     * Zero or a negative value turns ad rows off.
     */
    private int AD_EVERY;

    //Options for listview
    private final static int TYPE_OFFER = 0;
    private final static int TYPE_AD = 1;
    private final static int TYPE_MAX_COUNT = TYPE_AD + 1;

    /**
     * Create a new OfferListAdapter.
     * @param parentFragment Parent fragment.
     * @param offers         Vector of offers.
     */
    public OfferListAdapter(Fragment parentFragment, Vector offers){
        FragmentActivity activity = parentFragment.getActivity();
        this.context = activity;
        this.offers = offers;
        this.AD_EVERY = ManagePreferences.getAdEvery(activity);
    }


    @Override
    public int getItemViewType(int position) {
        // With AD_EVERY = 5, positions 0, 5 and 10 are ads and the rest are offers; position 0 is
        // an ad whenever AD_EVERY > 0.
        return (AD_EVERY > 0)?((position % AD_EVERY == 0)?TYPE_AD:TYPE_OFFER):TYPE_OFFER;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Object getItem(int i) {
        return offers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView hand back only a recycled row of the same type, which the
        // TextView cast and the ViewHolder tag cast in getView rely on.
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        View rowView = convertView;

        // Items at ad positions are not bound as offers; they show the ad row's label.
        if(type == TYPE_AD){
            // The root of the generic layout must be a TextView for the cast that follows.
            if(rowView == null)
                rowView = context.getLayoutInflater().inflate(R.layout.listitem_generic, null);
            ((TextView) rowView).setText(getItem(position).toString());
        }
        else if(type == TYPE_OFFER){

            ViewHolder holder;

            // Offer rows are inflated once and their five labels cached in the tag; recycled rows
            // skip every findViewById.
            if(rowView == null){
                holder = new ViewHolder();

                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.listitem_offer, null);

                holder.title = (TextView) rowView.findViewById(R.id.LblTitle);
                holder.location = (TextView) rowView.findViewById(R.id.LblLocation);
                holder.company = (TextView) rowView.findViewById(R.id.LblCompany);
                holder.area = (TextView) rowView.findViewById(R.id.LblArea);
                holder.ago = (TextView) rowView.findViewById(R.id.LblAgo);

                rowView.setTag(holder);
            }
            else{
                holder = (ViewHolder)rowView.getTag();
            }

            // Elements at offer positions must be Offer instances; the raw vector does not enforce
            // this.
            Offer offer = (Offer)getItem(position);

            holder.title.setText(offer.getTitle());
            holder.location.setText(offer.getLocation());
            holder.company.setText(offer.getCompany());
            holder.area.setText(offer.getArea());
            holder.ago.setText(offer.getAgo());

        }

        return rowView;
    }
}
