/*
 * Immutable record of a job application, with id, title, company, start and end date strings, and
 * favorite and authorize flags kept as boxed Integers. Only the start date feeds getAgo. There
 * getAgo passes it to Formatos.haceTiempo.
 */
package com.jalsatec.users;

import com.jalsatec.users.tools.Formatos;

import java.text.ParseException;

public class CVApplication {
    private Integer id,authorize,favorite;
    private String title,company,date,endDate;

    public CVApplication(Integer id, String title, String company, String date, String endDate, Integer favorite, Integer authorize) {
        this.id = id;
        this.title = title;
        this.company = company;
        this.date = date;
        this.endDate = endDate;
        this.favorite = favorite;
        this.authorize = authorize;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    /**
     * A ParseException from the date is printed and turned into "", so list display never fails on
     * a malformed date; endDate is not used here.
     */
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

    public String getEndDate() {
        return endDate;
    }

    public Integer getFavorite() {
        return favorite;
    }

    public Integer getAuthorize() {
        return authorize;
    }
}
