package com.jalsatec.users.adapters;

import android.widget.TextView;

/**
 * ApplicationViewHolder.
 * Wrapper for views in a list of applications.
 */
public class ApplicationViewHolder {
    /**
     * Child views of listitem_application, kept in the row tag for recycling.
     */
    TextView title;
    TextView company;
    TextView agoFavorite;
}
