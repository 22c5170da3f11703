/*
 * Immutable spinner entry pairing display text with an integer id and a flag saying whether the
 * entry is a hint.
 */
package com.jalsatec.users;

public class SpinnerItem {

    private final String text;
    private final int Id;
    private final boolean isHint;

    public SpinnerItem(int id, String text, boolean isHint) {

        this.isHint = isHint;
        this.text = text;
        this.Id = id;

    }

    public String getItemString() {

        return this.text;

    }

    public int getItemId() {

        return this.Id;

    }

    public boolean isHint() {

        return this.isHint;

    }
}
