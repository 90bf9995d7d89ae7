// Stand-in for the SmartMaterialSpinner library, which no registry here serves: a plain
// Spinner whose hint is its prompt. Only what the app calls.
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SmartMaterialSpinner extends Spinner
{
    public SmartMaterialSpinner(Context context)
    {
        super(context);
    }

    public SmartMaterialSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setHint(CharSequence hint)
    {
        setPrompt(hint);
    }

    // -1 leaves the hint shown with no item selected, as the library does.
    @Override
    public void setSelection(int position)
    {
        if (position >= 0)
        {
            super.setSelection(position);
        }
    }
}
