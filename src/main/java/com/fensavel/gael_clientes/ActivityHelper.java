/*
 * Static helpers shared by the screens and by CliSrv: one Base64 codec under several names, a hex
 * parser, a process-wide lock, and the keyboard hiding that each onCreate runs.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Text codec of the server protocol and of the stored settings (Base64 without line breaks, so an
 * encoded text fits in one CSV field of one line; hexadecimal for decodeBytes), the lock around the
 * preferences' cipher, and what each screen does before showing itself, a dialog or a loading panel.
 */
public class ActivityHelper
{
    /**
     * The lock is reentrant, so a thread that holds it may take it again, but each lock call must
     * be matched by one unlock on that same thread.
     */
    private static final ReentrantLock cipherLock = new ReentrantLock();

    public static String encode(String text)
    {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Invalid Base64 yields an empty string instead of an exception, so callers read a malformed
     * field as empty.
     */
    public static String decode(String text)
    {
        try
        {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return "";
        }
    }

    public static String encodeText(String text)
    {
        return encode(text);
    }

    public static String decodeText(String text)
    {
        return decode(text);
    }

    public static String encodeParams(String params)
    {
        return encode(params);
    }

    /**
     * Reads two hex digits per byte: "0aff" gives {10, -1}. An odd final character is ignored, and
     * a pair that is not hex throws NumberFormatException.
     */
    public static byte[] decodeBytes(String hex)
    {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static char mapChar(char c)
    {
        return c;
    }

    public static void lock()
    {
        cipherLock.lock();
    }

    public static void unlock()
    {
        cipherLock.unlock();
    }

    /**
     * Hides the soft keyboard only when some view has focus; with no focused view it does nothing.
     */
    public static void prepareActivity(Activity activity)
    {
        View focus = activity.getCurrentFocus();
        if (focus != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
