package com.jalsatec.users.adapters;

import android.widget.TextView;

/**
 * ActivityViewHolder.
 * Wrapper for views in a list of activities.
 */
public class ActivityViewHolder {
    /**
     * Child views of listitem_activity, looked up once per inflated row.
     */
    TextView detail;
    TextView ago;
}
