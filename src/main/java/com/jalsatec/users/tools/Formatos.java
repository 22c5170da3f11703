package com.jalsatec.users.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Dates as the server sends them ("yyyy-MM-dd HH:mm:ss", birth dates "yyyy-MM-dd"), as DateDialog
 * writes them ("dd/MM/yyyy"), "hace ..." texts and the e-mail check.
 */
public class Formatos {
    public static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String SERVER_DATE = "yyyy-MM-dd";
    public static final String DISPLAY_DATE = "dd/MM/yyyy";
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static String haceTiempo(String date) throws ParseException {
        Date d = parse(date);
        if (d == null) throw new ParseException(String.valueOf(date), 0);
        long s = Math.max(0, (new Date().getTime() - d.getTime()) / 1000);
        if (s < 60) return "hace un momento";
        if (s < 3600) return hace(s / 60, "minuto", "minutos");
        if (s < 86400) return hace(s / 3600, "hora", "horas");
        if (s < 86400L * 30) return hace(s / 86400, "día", "días");
        if (s < 86400L * 365) return hace(s / (86400L * 30), "mes", "meses");
        return hace(s / (86400L * 365), "año", "años");
    }

    private static String hace(long n, String one, String many) {
        return "hace " + n + " " + (n == 1 ? one : many);
    }

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** A server date, with or without its time; null when it does not parse. */
    public static Date stringToDate(String serverDate) {
        return parse(serverDate);
    }

    public static Date stringToDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** What DateDialog writes; null when it does not parse. */
    public static Date stringDisplayToDate(String displayText) {
        return stringToDate(displayText, DISPLAY_DATE);
    }

    /** A server date as DateDialog writes it; "" when it does not parse. */
    public static String stringToDateString(String serverDate) {
        Date d = parse(serverDate);
        return d == null ? "" : new SimpleDateFormat(DISPLAY_DATE, Locale.US).format(d);
    }

    private static Date parse(String date) {
        Date d = stringToDate(date, SERVER_DATE_TIME);
        return d != null ? d : stringToDate(date, SERVER_DATE);
    }
}
