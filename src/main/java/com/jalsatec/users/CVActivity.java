/*
 * Holds one activity entry: its detail text, its date string and its type. getAgo turns the stored
 * date into relative text through Formatos.haceTiempo, and yields an empty string when the date
 * cannot be parsed.
 */
package com.jalsatec.users;

import com.jalsatec.users.tools.Formatos;

import java.text.ParseException;

public class CVActivity {
    private CharSequence detail;
    private String date,actType;

    public CVActivity(CharSequence detail, String date, String actType) {
        this.detail = detail;
        this.date = date;
        this.actType = actType;
    }

    public CharSequence getDetail() {
        return detail;
    }

    public String getAgo() {
        try {
            return Formatos.haceTiempo(getDate());
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getDate() {
        return date;
    }

    public String getActType() {
        return actType;
    }
}
