/*
 * Shows blocking dialogs: a non-cancelable alert with a single "Aceptar" button that can also
 * close the calling activity, and an indeterminate progress dialog that the caller must dismiss.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pririlia.alturadelriousa.R;

public class DialogHelper
{
    public static void showDialog(final Activity activity, String title, String text, final boolean shouldFinish)
    {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Because the dialog is not cancelable, this button is the only way to
                        // close it. When shouldFinish is true, pressing it also finishes the
                        // activity.
                        if (shouldFinish == true)
                        {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static ProgressDialog showRegisteringDialog(Context context)
    {
        // The dialog is returned so the caller can dismiss it; the final true makes the progress
        // indeterminate.
        return ProgressDialog.show(context, "Contactando con el servidor", "Esta operación se realizará una única vez, por favor aguarde un instante...", true);
    }
}
