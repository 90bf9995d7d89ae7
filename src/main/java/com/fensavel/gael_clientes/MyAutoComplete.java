/*
 * Autocomplete field that writes a chosen suggestion into the box as its Address's name. Every
 * adapter item must be an Address, or the cast fails.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class MyAutoComplete extends AutoCompleteTextView {

    public MyAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return ((Address) selectedItem).getName();
    }
}
