/*
 * Retries the download when a dialog button is clicked; the installer and forResult fields must be
 * set beforehand.
 */
package com.lantelor.supervpn.view;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    PaymentToolInstaller installer;
    boolean forResult;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        installer.startDownload(forResult);
    }
}
