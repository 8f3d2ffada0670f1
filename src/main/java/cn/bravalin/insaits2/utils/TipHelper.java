/*
 * Toasts go through show, which drops a null context or message. The progress dialog is a single
 * static field that is replaced or cleared only by code running on the main thread, so all changes
 * to it happen there in order. runOnMain runs the work inline when the caller is already on the
 * main looper and posts it otherwise, so a call made from the main thread takes effect before it
 * returns.
 */
package cn.bravalin.insaits2.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Tips and the progress dialog. Callable from any thread: the work is posted to the main thread.
 */
public class TipHelper {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static ProgressDialog sProgressDialog;

    /**
     * The resource id is resolved here, so a null context has to be checked before getString
     * rather than being left to show.
     */
    public static void showTip(Context context, int resId) {
        if (context != null) {
            showTip(context, context.getString(resId));
        }
    }

    public static void showTip(final Context context, final String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showWarnTip(Context context, int resId) {
        if (context != null) {
            showWarnTip(context, context.getString(resId));
        }
    }

    public static void showWarnTip(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        if (context == null || msg == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The application context outlives any activity passed in, so a toast posted after
                // the activity ends still has a valid context.
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            }
        });
    }

    /**
     * Shows one progress dialog at a time; a second call replaces the first.
     */
    public static void showProgressDialog(final Context context, final int resId, final boolean cancelable) {
        if (context == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps only one dialog on screen and never drops the reference
                // to a dialog that is still open.
                dismiss();
                sProgressDialog = new ProgressDialog(context);
                sProgressDialog.setMessage(context.getString(resId));
                sProgressDialog.setCancelable(cancelable);
                try {
                    sProgressDialog.show();
                } catch (RuntimeException e) {
                    // the activity is already finishing
                    sProgressDialog = null;
                }
            }
        });
    }

    public static void dismissProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        if (sProgressDialog != null) {
            try {
                sProgressDialog.dismiss();
            } catch (RuntimeException e) {
                // its window is already gone
            }
            // This is cleared even when dismiss threw, so the next show or dismiss does not touch
            // the dead dialog again.
            sProgressDialog = null;
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }
}
