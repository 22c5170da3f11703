/*
 * Caches a list row's company and time-ago TextViews, kept as the row's tag.
 */
package com.jalsatec.users.adapters;

import android.widget.TextView;

public class MessageViewHolder{
	TextView company;
	TextView agoDate;
}
