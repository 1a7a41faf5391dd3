// Stand-in for Material Components' MaterialDatePicker (not served by the registries here): only the
// header toggle's click that tour.TourClickListener calls.
package com.google.android.material.datepicker;

import android.view.View;

public class MaterialDatePicker<S> {
    public static final int INPUT_MODE_CALENDAR = 0;
    public static final int INPUT_MODE_TEXT = 1;

    int inputMode = INPUT_MODE_CALENDAR;

    /** The header toggle's click: switches the picker between calendar and text input. */
    public static void toggleInputMode(MaterialDatePicker<?> picker, View toggle) {
        // The toggle view is ignored. Unlike Material's picker, nothing on screen changes.
        picker.inputMode = picker.inputMode == INPUT_MODE_CALENDAR ? INPUT_MODE_TEXT : INPUT_MODE_CALENDAR;
    }
}
