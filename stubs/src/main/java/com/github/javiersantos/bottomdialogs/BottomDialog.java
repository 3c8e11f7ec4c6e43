// Stand-in for the BottomDialogs library: holds a dialog and closes it on dismiss().
package com.github.javiersantos.bottomdialogs;

import android.app.Dialog;

public class BottomDialog {
    private final Dialog dialog;

    public BottomDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
