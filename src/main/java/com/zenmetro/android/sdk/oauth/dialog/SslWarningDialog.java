/*
 * Builds and shows an alert about an SSL error as soon as it is constructed, and resolves the
 * pending SslErrorHandler from the dialog. Both buttons and a dialog cancel, such as a back press,
 * call cancel() on the stored handler.
 */
package com.zenmetro.android.sdk.oauth.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.webkit.SslErrorHandler;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.LocaleHelper;

public class SslWarningDialog {

    private AlertDialog dialog = null;
    private SslErrorHandler handler = null;

    public SslWarningDialog(SslErrorHandler handler, Context context, String language) {

        // With a null handler or context nothing is built or shown, and the dialog and handler
        // fields stay null.
        if (handler == null || context == null) {
            return;
        }

        this.handler = handler;
        // Strings come from the Resources that LocaleHelper returns for the given language.
        Resources res = LocaleHelper.getLocalizedResources(context, language);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(res.getString(R.string.text_ssl_warn));
        builder.setPositiveButton(res.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SslWarningDialog.this.handler.cancel();
            }
        });

        builder.setNegativeButton(res.getString(R.string.text_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SslWarningDialog.this.handler.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SslWarningDialog.this.handler.cancel();
            }
        });

        dialog = builder.create();
        dialog.show();
    }
}
