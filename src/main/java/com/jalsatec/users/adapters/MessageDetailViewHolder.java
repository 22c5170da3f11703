/*
 * Groups the sender, message and time-ago TextViews of one detail row.
 */
package com.jalsatec.users.adapters;

import android.widget.TextView;

public class MessageDetailViewHolder{
	TextView sender;
	TextView message;
	TextView agoDate;
}
