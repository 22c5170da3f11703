/*
 * Date picker dialog that writes the chosen day into an EditText as day/month/year with two-digit
 * day and month. It opens on the given date, or on today's, and no date after today can be picked.
 * The target field is held by reference and its view id is saved, so after the dialog is rebuilt,
 * onCreateDialog finds the field again in the host activity.
 */
package com.jalsatec.users.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.jalsatec.users.R;

import java.util.Calendar;

public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    EditText txtdate;
    Calendar currDate = null;

    public DateDialog(){
        // The fragment manager rebuilds the dialog with this one, e.g. after a rotation;
        // onCreateDialog then finds the field again by the id saved in onSaveInstanceState.
    }

    public DateDialog(View view){
        txtdate = (EditText) view;
    }

    public DateDialog(View view, Calendar currentDate){
        txtdate = (EditText) view;
        currDate = currentDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After the dialog is rebuilt, txtdate is null, so the field is looked up by the id stored
        // in onSaveInstanceState.
        if(txtdate == null)
            txtdate = (EditText) getActivity().findViewById(savedInstanceState.getInt("txtdate"));

        if(currDate == null)
            currDate = Calendar.getInstance();

        // Calendar.MONTH is zero-based, and so is the month the picker takes, so it is passed on
        // unchanged.
        int anio = currDate.get(Calendar.YEAR);
        int mes = currDate.get(Calendar.MONTH);
        int dia = currDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dpd = new DatePickerDialog(getContext(), R.style.AlertDialogStyle, this, anio, mes, dia);
        else
            dpd = new DatePickerDialog(getContext(), this, anio, mes, dia);

        // The upper bound is the time the dialog is built, which blocks future dates.
        Calendar max = Calendar.getInstance();
        dpd.getDatePicker().setMaxDate(max.getTimeInMillis());

        return dpd;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The target field needs a view id for it to be found again after the dialog is rebuilt.
        outState.putInt("txtdate", txtdate.getId());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // The picker's month is zero-based; for example dayOfMonth 5 and month 2 give "05/03/"
        // followed by the year.
        final int mesActual = month + 1;

        String diaFormateado = (dayOfMonth < 10)? "0" + dayOfMonth:dayOfMonth + "";

        String mesFormateado = (mesActual < 10)? "0" + mesActual:mesActual + "";

        String selectedDate =  diaFormateado + "/" + mesFormateado + "/" + year;

        txtdate.setText(selectedDate);
    }
}
