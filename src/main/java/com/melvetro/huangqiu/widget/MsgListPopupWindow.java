/*
 * Builds a popup window with a single delete item. The popup's size is taken from its inflated
 * layout, which is measured before the popup is ever shown. A tap on the delete item dismisses the
 * popup if it is showing and then calls onDeleteClicked on the listener, if one is set. Touches
 * outside the popup dismiss it.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.melvetro.huangqiu.dawm.R;

public class MsgListPopupWindow extends PopupWindow {

    private MsgListPoppupWindowListener listener;
    /* 弹窗 基本容器 */
    private View mBaseView;
    private LinearLayout mDeleteLayout;

    public MsgListPopupWindow(Context context, int style) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mBaseView = inflater.inflate(R.layout.msg_list_menu_pop_layout,
                null);

        // The view is measured with no size limits so that getMeasuredWidth and getMeasuredHeight
        // have values before the view is attached. Without this step, both would still be 0.
        caculateView(mBaseView);
        this.setContentView(mBaseView);
        final int popwindowHeight = mBaseView.getMeasuredHeight();

        this.setWidth(mBaseView.getMeasuredWidth());
        this.setHeight(popwindowHeight);
        this.setOutsideTouchable(true);

        // 获取焦点，可点击列表里的Button
        this.setFocusable(true);
        // 背景，防止背景点不了
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // 点击删除
        mDeleteLayout = (LinearLayout) mBaseView.findViewById(R.id.delete);
        mDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check means dismiss runs only while the popup is open. The
                // listener is called either way.
                if (isShowing()) {
                    MsgListPopupWindow.this.dismiss();
                }
                if (null != listener) {
                    listener.onDeleteClicked();
                }
            }
        });

    }

    private void caculateView(View view) {
        // A spec with mode UNSPECIFIED ignores its size value, so the view can take its full
        // natural size.
        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
    }

    public void setOnMenuListener(MsgListPoppupWindowListener listener) {
        this.listener = listener;
    }

    /**
     * onDeleteClicked is called after the popup has been dismissed.
     */
    public interface MsgListPoppupWindowListener {

        public void onDeleteClicked();

    }

}
