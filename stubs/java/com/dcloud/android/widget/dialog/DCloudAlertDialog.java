package com.dcloud.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** Stand-in for the uni-app host's alert dialog: theme -999 is dark, any other light. */
public class DCloudAlertDialog extends AlertDialog {
    public DCloudAlertDialog(Context context, int theme, boolean cancelable) {
        super(context, theme == -999 ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        setCancelable(cancelable);
    }
}
