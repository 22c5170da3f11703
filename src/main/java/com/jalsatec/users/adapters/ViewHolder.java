/*
 * Caches the five label views of an offer row so OfferListAdapter looks them up once per inflated
 * row.
 */
package com.jalsatec.users.adapters;

import android.widget.TextView;

/**
 * ViewHolder
 * Wrapper for OfferListAdapter.
 */
public class ViewHolder {
    TextView title;
    TextView location;
    TextView company;
    TextView area;
    TextView ago;
}
