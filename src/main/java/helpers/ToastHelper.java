/*
 * Shows a centered toast built from the custom toast layout, with an optional icon chosen by an
 * ICON_ constant. The two public overloads differ only in whether an icon is passed, and both go
 * through showToastBase, which resolves the constant to a drawable with getResourceIcon.
 */
package helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlia.alturadelriousa.R;

public class ToastHelper
{
    /**
     * Icon selectors accepted by showToast; getResourceIcon maps each one to a drawable.
     */
    public static final int ICON_NONE = 0;
    public static final int ICON_OK = 1;
    public static final int ICON_ERROR = 2;
    public static final int ICON_QUESTION = 3;
    public static final int ICON_WARNING = 4;

    public static void showToast(Context context, CharSequence text, int icon)
    {
        showToastBase(context, text, icon);
    }

    public static void showToast(Context context, CharSequence text)
    {
        showToastBase(context, text, ICON_NONE);
    }

    private static void showToastBase(Context context, CharSequence text, int icon)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.toast, null);

        TextView tvText = (TextView) layout.findViewById(R.id.tvText);
        ImageView ivIcon = (ImageView) layout.findViewById(R.id.ivIcon);

        tvText.setText(text);
        // The icon is set as the view's background, and resource 0 clears the background, leaving
        // the icon view empty.
        ivIcon.setBackgroundResource(getResourceIcon(icon));

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static int getResourceIcon(int iconType)
    {
        int resource;

        // ICON_NONE and any unknown value both give 0, so passing 7, for example, shows the text
        // with no icon.
        switch (iconType)
        {
            case ICON_NONE:
                resource = 0;
                break;

            case ICON_OK:
                resource = R.drawable.icon_ok_small;
                break;

            case ICON_ERROR:
                resource = R.drawable.icon_error_small;
                break;

            case ICON_QUESTION:
                resource = R.drawable.icon_question_small;
                break;

            case ICON_WARNING:
                resource = R.drawable.icon_warning_small;
                break;

            default:
                resource = 0;
                break;
        }

        return resource;
    }
}
