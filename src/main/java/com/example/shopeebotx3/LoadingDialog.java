/*
 * A dialog that cannot be cancelled, shows the dialog_loading layout and lets callers change its
 * tvLoadingText message while it is shown.
 */
package com.example.shopeebotx3;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    private final TextView tvLoadingText;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        tvLoadingText = findViewById(R.id.tvLoadingText);
    }

    public void setLoadingText(String text) {
        tvLoadingText.setText(text);
    }
}
