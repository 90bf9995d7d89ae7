/*
 * Builds an alert dialog from fragment arguments and reports which button was pressed to the
 * hosting activity. The arguments title, message, html, is_question and id set its text and
 * buttons. The id is passed back through DialogResultListener with result code 1 for the positive
 * button and 0 for No. The cast in each click handler means the host activity must implement that
 * interface, or the click throws ClassCastException.
 */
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

    /**
     * Copied from the arguments in onCreateDialog so the click handlers can report it with the
     * result.
     */
    int id = 0;

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        Bundle args = getArguments();

        boolean yes_no = args.getBoolean("is_question");

        String title = args.getString("title");
        String message = args.getString("message");
        id = args.getInt("id");

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw).setTitle(title);

        // With html set, the message is parsed as HTML. Android N and later use the overload that
        // takes a mode flag; older versions use the one-argument form.
        if (args.getBoolean("html"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            else
                builder.setMessage(Html.fromHtml(message));
        else
            builder.setMessage(message);

        // Question dialogs label the positive button Sí and add a No button; plain notices get the
        // system's yes text and a single button.
        String si = yes_no ? "Sí" : getResources().getString(android.R.string.yes);

        builder.setPositiveButton(si, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                DialogResultListener listener = (DialogResultListener)getActivity();
                listener.onDialogResult(id, 1);
            }
        });

        if (yes_no)
        {
            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    DialogResultListener listener = (DialogResultListener)getActivity();
                    listener.onDialogResult(id, 0);
                }
            });
        }

        return builder.create();
    }
}
