/*
 * Shows a themed confirmation dialog whose message text is supplied at construction and applied
 * once the layout is inflated in onCreate. The left button only closes the dialog; the right
 * button first calls the registered InstanllClickListener, if any, and then closes it.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

public class AutoInstanllDialog extends Dialog {

    public static final int MESSAGE_TEXT_ALIGN_LEFT = 110;
    public static final int MESSAGE_TEXT_ALIGN_RIGHT = 111;
    public static final int MESSAGE_TEXT_ALIGN_CENTER = 112;

    /**
     * These public button fields stay null until onCreate has run, which happens when the dialog
     * is first shown.
     */
    public RelativeLayout mLeftButton;
    public RelativeLayout mRightButton;
    private TextView mMessageTextView;
    private InstanllClickListener mRightButtonListener;

    private String description = null;

    public AutoInstanllDialog(Context context, String ms) {
        super(context, R.style.dialog);
        this.description = ms;
    }

    /**
     * Standard Android on create method that gets called when the dialog
     * is created.
     */

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auto_instanll_layout);
        mLeftButton = (RelativeLayout) findViewById(R.id.leftButton);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View paramView) {
                dismiss();
            }
        });
        mRightButton = (RelativeLayout) findViewById(R.id.rightButton);
        mRightButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View paramView) {
                // The listener is read at click time, so it can be set after the dialog is shown;
                // dismiss runs whether or not one is set.
                if (mRightButtonListener != null) {
                    mRightButtonListener.onRightClicked();
                }
                dismiss(); 
            }
        });

        mMessageTextView = (TextView) findViewById(R.id.d_message);
        mMessageTextView.setText(description);

    }

    public void setOnRightButtonClickListener(
            InstanllClickListener listener) {
        mRightButtonListener = listener;
    }

    public interface InstanllClickListener {
        public void onRightClicked();
    }

}
