/*
 * Holds one offer's fields for the offers list and turns its date into elapsed-time text when
 * asked.
 */
package com.jalsatec.users;

import com.jalsatec.users.tools.Formatos;

import java.text.ParseException;

/**
 * One row of the offers list.
 */
public class Offer {
    private Integer id;
    private String title, location, company, description, area, date;

    public Offer(Integer id, String title, String location, String company, String description, String area, String date) {
        this.id = id;
        this.title = title;
        this.location = location;
        this.company = company;
        this.description = description;
        this.area = area;
        this.date = date;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getCompany() {
        return company;
    }

    public String getArea() {
        return area;
    }

    /**
     * Returns an empty string when Formatos.haceTiempo throws ParseException, so that row shows no
     * age instead of failing.
     */
    public String getAgo() {
        try {
            return Formatos.haceTiempo(date);
        } catch (ParseException e) {
            return "";
        }
    }
}
