/*
 * Downloads a payment APK and hands it to the system package installer. startDownload shows a
 * progress dialog and starts a background thread that tries each VPN gateway host in order, with a
 * ProgressTracker feeding progress back into that dialog. installApk then returns to the UI thread
 * to launch the install intent. The forResult flag runs through the whole path: it picks the APK
 * name, makes the dialog non-cancellable and launches for a result. Without it, a continue dialog
 * is shown after launch and its button calls the ContinueListener.
 */
package com.lantelor.supervpn.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lantelor.supervpn.service.Config;
import com.lantelor.supervpn.service.ServiceConfig;
import com.lantelor.supervpn.util.HttpClientWrapper;
import com.vpnmaster.mobinet.R;

import java.io.File;

public class PaymentToolInstaller {
    private Config config;
    private Activity activity;
    private ContinueListener listener;

    private ProgressDialog progressDialog;
    private AlertDialog continueDialog;
    private ProgressTracker progressTracker = null;

    public PaymentToolInstaller(Activity activity, Config config, ContinueListener listener) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
    }

    /**
     * Safe to call again: an earlier dialog is dismissed and a new dialog and tracker replace the
     * fields the worker thread and callbacks read.
     */
    public void startDownload(final boolean forResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(activity);
        progressTracker = new ProgressTracker(progressDialog);

        progressDialog.setMessage(activity.getString(R.string.downloading));
        // Stays indeterminate until the first onProgress call switches it to a 0 to 100 bar.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // In forResult mode the user cannot back out of the download. Otherwise cancelling sets
        // the tracker's flag, which HttpClientWrapper can read through isCancelled.
        if (forResult) {
            progressDialog.setCancelable(false);
        } else {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    progressTracker.cancel();
                    di.dismiss();
                }
            });
        }

        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Try each gateway in turn until one download attempt finishes without an exception
                for (Object host : ServiceConfig.get(activity).getVpnGateways()) {
                    try {
                        HttpClientWrapper httpClientWrapper =
                                HttpClientWrapper.create("https://" + host + (forResult ? "/apk/payment_ss.apk" : "/apk/payment.apk"));

                        // Every attempt writes to the same path on external storage, so a later
                        // download overwrites the earlier file.
                        File tempFile = new File(Environment.getExternalStorageDirectory(), "supervpn_cache/supervpnpayment.apk");
                        if (httpClientWrapper.downloadFile(tempFile, progressTracker)) {
                            installApk(tempFile, forResult);
                        }
                        // Leaves the loop after the first attempt that throws nothing, whether or
                        // not downloadFile returned true. Only an exception moves on to the next
                        // gateway.
                        return;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when every gateway threw, or the list was empty. Dialog and toast
                // work is posted back to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        Toast.makeText(activity, R.string.download_payment_tool_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs entirely on the UI thread because it dismisses dialogs and starts activities; the
     * worker thread calls it after a download succeeds.
     */
    private void installApk(final File file, final boolean forResult) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The file: URI and the package-archive MIME type let the system installer handle
                // the intent.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (forResult) {
                    // The install result comes back to this activity's onActivityResult with
                    // request code 202.
                    activity.startActivityForResult(intent, 202);
                } else {
                    activity.startActivity(intent);
                }

                // The continue prompt appears only in the normal flow. Its positive button calls
                // listener.onContinue, while cancelling just closes it.
                if (!forResult) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.buy_continue).setMessage(R.string.buy_continue_msg);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.buy_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            listener.onContinue();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });

                    continueDialog = builder.show();
                }
            }
        });
    }

    public interface ContinueListener {
        public void onContinue();
    }

    /**
     * Shares one instance between the downloader, which reports progress and checks cancellation,
     * and the progress dialog's cancel listener.
     */
    private class ProgressTracker implements HttpClientWrapper.ProgressListener {
        private ProgressDialog progressDialog;
        private boolean cancelled = false;

        private ProgressTracker(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void onProgress(int progress, int total) {
            if (progressDialog != null) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                // Converts bytes to a percentage in double arithmetic before truncating, e.g. 512
                // of 2048 gives 25.
                progressDialog.setProgress((int) ((100.0 * progress) / total));
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
