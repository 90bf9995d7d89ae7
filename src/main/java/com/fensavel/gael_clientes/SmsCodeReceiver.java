/*
 * Handles the SMS retriever broadcast. Only a successful status whose message holds a code changes
 * CliSrv; any other status is ignored.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS retriever's result and hands the verification code to Act_verif2 through
 * CliSrv (verifyState 2 with the code in receivedSmsCode).
 */
public class SmsCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            // Takes the first run of four to six digits that does not touch other digits: "Código
            // 4821." gives 4821, while "1234567" gives nothing. A missing message is read as empty
            // and matches nothing.
            Matcher code = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)").matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
            if (code.find()) {
                CliSrv.receivedSmsCode = code.group();
                CliSrv.verifyState = 2;
            }
        }
    }
}
