/*
 * Plain holder pairing a title and an icon with the Intent to launch.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
