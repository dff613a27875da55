/*
 * Shows a modal spinner dialog with a message; setMessage works before the dialog is shown,
 * because the text waits in mMessage until onCreate builds the view and applies it.
 */
package com.pririvan.clocall.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.pririvan.clocall.R;

/**
 * Modal progress dialog: a spinner beside a message.
 */
public class LoadingDialog extends Dialog {

    private CharSequence mMessage;
    private TextView mMessageView;

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        mMessageView = findViewById(R.id.loading_text);
        mMessageView.setText(mMessage);
    }

    public void setMessage(String message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }
}
