/*
 * An ImageView usable from layouts whose setGifImageResource just sets the resource as a still
 * image through setImageResource.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView
{
    public GifImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setGifImageResource(int resId)
    {
        setImageResource(resId);
    }
}
