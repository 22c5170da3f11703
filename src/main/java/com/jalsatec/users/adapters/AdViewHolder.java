package com.jalsatec.users.adapters;

/**
 * AdViewHolder.
 * Wrapper for ad views.
 */
public class AdViewHolder {
}
