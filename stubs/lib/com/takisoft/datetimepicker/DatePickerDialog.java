// Stand-in for com.takisoft.datetimepicker.DatePickerDialog (takisoft DateTimePicker): Android's
// own DatePickerDialog, opened on today's date; the listener is set later with
// setOnDateSetListener.
package com.takisoft.datetimepicker;

import android.content.Context;

import java.util.Calendar;

public class DatePickerDialog extends android.app.DatePickerDialog {
    public DatePickerDialog(Context context) {
        this(context, Calendar.getInstance());
    }

    private DatePickerDialog(Context context, Calendar today) {
        super(context, null, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
    }
}
