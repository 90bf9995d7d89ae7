package com.fensavel.gael_clientes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

public class ConfirmDialogFragment extends CustomDialogFragment
{
    public interface DialogResultListener
    {
        void onDialogResult(int requestId, int resultCode);
    }

    int id = 0;

    @Override
    public Dialog t1(Bundle bundle)
    {
        Dialog result;

        Bundle args = q();

        boolean yes_no = args.getBoolean("is_question");

        String title = args.getString("title");
        String message = args.getString("message");
        id = args.getInt("id");

        ContextThemeWrapper ctw = new ContextThemeWrapper(l(), android.R.style.Theme_Holo_Light);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw).setTitle(title);

        if (args.getBoolean("html"))
            if (Build.VERSION.SDK_INT >= 24)
                builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            else
                builder.setMessage(Html.fromHtml(message));
        else
            builder.setMessage(message);

        String si = yes_no ? "Sí" : E().getString(android.R.string.yes);

        builder.setPositiveButton(si, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                DialogResultListener listener = (DialogResultListener)l();
                listener.onDialogResult(id, 1);
            }
        });

        if (yes_no)
        {
            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    DialogResultListener listener = (DialogResultListener)l();
                    listener.onDialogResult(id, 0);
                }
            });
        }

        result = builder.create();

        return result;
    }
}
