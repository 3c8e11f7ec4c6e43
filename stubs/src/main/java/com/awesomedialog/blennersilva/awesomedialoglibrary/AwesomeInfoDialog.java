// Stand-in for the AwesomeDialog library: an information dialog built with chained setters and
// shown as an android.app.AlertDialog (title, message, icon on a coloured circle, one positive
// button whose click runs the Closure and closes the dialog).
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

public class AwesomeInfoDialog {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private int circleColorRes;
    private int iconRes;
    private int iconColorRes;
    private boolean cancelable = true;
    private CharSequence positiveText = "OK";
    private int positiveBackgroundColorRes;
    private int positiveTextColorRes;
    private Closure positiveClick;

    public AwesomeInfoDialog(Context context) {
        this.context = context;
    }

    public AwesomeInfoDialog setTitle(int titleRes) {
        this.title = context.getString(titleRes);
        return this;
    }

    public AwesomeInfoDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public AwesomeInfoDialog setColoredCircle(int colorRes) {
        this.circleColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setDialogIconAndColor(int iconRes, int colorRes) {
        this.iconRes = iconRes;
        this.iconColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonText(String text) {
        this.positiveText = text;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonbackgroundColor(int colorRes) {
        this.positiveBackgroundColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonTextColor(int colorRes) {
        this.positiveTextColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonClick(Closure closure) {
        this.positiveClick = closure;
        return this;
    }

    public AwesomeInfoDialog show() {
        // The library draws its own dialog layout with the coloured circle and icon at the top.
        // This stub shows a standard platform AlertDialog instead, where the icon built by icon()
        // sits in the title row, so the look differs from the library's dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    if (positiveClick != null) {
                        positiveClick.exec();
                    }
                    dialog.dismiss();
                });
        Drawable icon = icon();
        if (icon != null) {
            builder.setIcon(icon);
        }
        AlertDialog dialog = builder.show();
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            if (positiveBackgroundColorRes != 0) {
                positive.setBackgroundColor(ContextCompat.getColor(context, positiveBackgroundColorRes));
            }
            if (positiveTextColorRes != 0) {
                positive.setTextColor(ContextCompat.getColor(context, positiveTextColorRes));
            }
        }
        return this;
    }

    /** The icon tinted with its colour, drawn on a circle of the circle colour. */
    private Drawable icon() {
        if (iconRes == 0) {
            return null;
        }
        Drawable glyph = ContextCompat.getDrawable(context, iconRes);
        if (glyph == null) {
            return null;
        }
        glyph = glyph.mutate();
        if (iconColorRes != 0) {
            glyph.setTint(ContextCompat.getColor(context, iconColorRes));
        }
        if (circleColorRes == 0) {
            return glyph;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, circleColorRes));
        return new LayerDrawable(new Drawable[]{circle, glyph});
    }
}
