/*
 * Shows a dialog with four text buttons: detail, report, reply and accept. Each button dismisses
 * the dialog and then passes its fixed CLICKED_INDEX constant to the listener, if one is set. The
 * accept button is shown only when a nonzero tag was passed to the long constructor. The other
 * constructors leave the tag at 0, so their dialogs hide the accept button.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

/**
 * 更多操作弹窗
 */
public class MoreDialog extends Dialog {

    /**
     * These four values are the only ones passed to onButtonClicked, and each matches one button.
     */
    public static final int CLICKED_INDEX_DETAIL = 0;
    public static final int CLICKED_INDEX_REPORT = 1;
    public static final int CLICKED_INDEX_REPLY = 2;
    public static final int CLICKED_INDEX_ACCEPT = 3;
    /* 详情 */
    private TextView mDetail = null;
    /* 举报 */
    private TextView mReport = null;
    /* 接单 */
    private TextView mAccept = null;
    /* 回复 */
    private TextView mReply = null;

    /**
     * The value 0 hides the accept button in onCreate. Any other value shows it.
     */
    private long mDialogTag = 0;
    /* 按钮监听 */
    private ButtonClickListener listener = null;

    /**
     * 构造方法
     * 
     * @param context Context实例
     */
    public MoreDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * 构造方法
     * 
     * @param context Context实例
     * @param theme 主题
     */
    public MoreDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Java overload rules send an int argument such as new MoreDialog(ctx, 5) to the theme
     * constructor. Only a long value, such as 5L or a long variable, reaches this constructor.
     */
    public MoreDialog(Context context, long dialogTag) {
        super(context, R.style.dialog);
        mDialogTag = dialogTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_dialog_layout);

        // 初始化
        mDetail = (TextView) findViewById(R.id.d_detial);
        mDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button dismisses the dialog first and then notifies the listener.
                dismiss();
                if (null != listener) {
                    listener.onButtonClicked(CLICKED_INDEX_DETAIL);
                }
            }

        });
        mReport = (TextView) findViewById(R.id.d_report);
        mReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != listener) {
                    listener.onButtonClicked(CLICKED_INDEX_REPORT);
                }
            }
        });
        mReply = (TextView) findViewById(R.id.d_reply);
        mReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != listener) {
                    listener.onButtonClicked(CLICKED_INDEX_REPLY);
                }
            }
        });
        mAccept = (TextView) findViewById(R.id.d_accept);
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != listener) {
                    listener.onButtonClicked(CLICKED_INDEX_ACCEPT);
                }
            }
        });
        // Any nonzero tag shows the accept button, negative values included.
        if (mDialogTag == 0l) {
            mAccept.setVisibility(View.GONE);
        } else {
            mAccept.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 设置按钮监听
     * 
     * @param listener 监听实例
     */
    public void setOnButtonClickListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * clickedIndex is one of the CLICKED_INDEX constants.
     */
    public interface ButtonClickListener {
        public void onButtonClicked(int clickedIndex);
    }
}
