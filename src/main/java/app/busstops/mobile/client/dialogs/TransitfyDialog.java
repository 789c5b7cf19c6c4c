/*
 * Collects texts, icon and padding through setters and applies them only in show, which builds and
 * displays an AlertDialog; setters called after show do not change a dialog already on screen.
 */
package app.busstops.mobile.client.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoria.android.busalicante.ui.activities.TransitfyActivity;

/**
 * Invitation to Transitfy: the positive button opens TransitfyActivity, the other two just close
 * the dialog.
 */
public class TransitfyDialog {

    private final Context context;
    private int[] padding;
    private String title;
    private String message;
    private String negativeText;
    private String positiveText;
    private String neutralText;
    /**
     * Zero means no icon, and show then leaves the builder's icon unset.
     */
    private int icon;

    public TransitfyDialog(Context context) {
        this.context = context;
    }

    /** Padding of the message text, in dp. */
    public void setPadding(int left, int top, int right, int bottom) {
        // Stored as left, top, right, bottom; show reads them back by those indexes.
        padding = new int[] {left, top, right, bottom};
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeText, null)
                .setNeutralButton(neutralText, null)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, TransitfyActivity.class));
                    }
                });
        if (icon != 0) {
            builder.setIcon(icon);
        }
        // The message view exists only once the dialog is shown, so padding can only be applied
        // after builder.show().
        AlertDialog dialog = builder.show();

        TextView messageView = dialog.findViewById(android.R.id.message);
        if (padding != null && messageView != null) {
            // dp become pixels by multiplying with density and rounding, e.g. 16 dp at density
            // 2.75 gives 44 px.
            float density = context.getResources().getDisplayMetrics().density;
            messageView.setPadding(Math.round(padding[0] * density), Math.round(padding[1] * density),
                    Math.round(padding[2] * density), Math.round(padding[3] * density));
        }
    }
}
