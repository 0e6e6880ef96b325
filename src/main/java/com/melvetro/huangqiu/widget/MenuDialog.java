/*
 * Shows a dialog whose body is a vertical list of tappable text rows, one per entry of the array
 * given at construction, with a thin gray line between rows. onCreate sets the dialog width to 80%
 * of the screen width, then fills the layout's linearLayout container. Tapping a row passes that
 * row's zero-based index to the listener, if one is set, and then dismisses the dialog. The click
 * handlers read the listener field only when tapped, so setOnMenuDialogListener may be called
 * before or after the dialog is shown.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

/**
 * 菜单弹窗
 */
public class MenuDialog extends Dialog {

    /* 按钮列表 */
    private String[] menus = null;
    /* 选项监听回调 */
    private MenuDialogListener listener = null;

    /**
     * 构造方法
     * 
     * @param context Context实例
     * @param theme 主题
     * @param menus 按钮列表
     */
    public MenuDialog(Context context, int theme, String[] menus) {
        // The array must be non-null by the time the dialog is shown, because onCreate reads its
        // length. An empty array gives an empty list.
        super(context, theme);
        this.menus = menus;
    }

    /**
     * 构造方法
     * 
     * @param context Context实例
     * @param menus 按钮列表
     */
    public MenuDialog(Context context, String[] menus) {
        this(context, R.style.dialog, menus);
    }

    /**
     * Field initializers run after the Dialog super constructor has returned, so getContext()
     * already has a value here. Both paddings are 10dp converted to pixels.
     */
    private int paddingLeft = this.dip2px(10f);//左边距
    private int padding = this.dip2px(10f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.menu_dialog_layout);

        WindowManager windowManager = (WindowManager) this.getContext()
            .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes(); // 获取对话框当前的参数值
        // For example, a display 1080 px wide gives a dialog width of 864 px.
        layoutParams.width = (int) (display.getWidth() * 0.8); // 宽度为屏幕宽度的0.8
        // The attributes are changed on a copy, and they take effect only once they are written
        // back.
        this.getWindow().setAttributes(layoutParams);

        LinearLayout linearLayout = (LinearLayout) this
                .findViewById(R.id.linearLayout);
        for (int i = 0; i < menus.length; i++) {
            // The index is copied into a final local so that each anonymous listener keeps its own
            // row's index, not the loop variable.
            final int position = i;
            TextView textView = new TextView(this.getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setBackgroundResource(R.drawable.btn_selector);
            textView.setText(menus[i]);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(16);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(paddingLeft, padding, padding, padding);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time. Without one, the tap only dismisses the
                    // dialog.
                    if (null != listener) {
                        listener.onMenuSelected(position);
                    }
                    dismiss();
                }
            });

            // 放分割线
            if (i != 0) {
                // A divider goes before every row except the first, so n menus get n-1 lines. For
                // example, 3 menus give 2 dividers.
                View line = new View(this.getContext());
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(Color.GRAY);
                linearLayout.addView(line);
            }
            // Passing layout params to addView sets the row's params again, with the same
            // MATCH_PARENT and WRAP_CONTENT values.
            linearLayout.addView(textView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * 将dip转换成px
     * 
     * @param dipValue dip
     * @return px
     */
    private int dip2px(float dipValue) {
        // density is the scale from dip to pixels for the current display.
        final float SCALE = this.getContext().getResources()
                .getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 1.5 gives 15.5, which becomes 15, and at density 2.0 it gives 20.5, which becomes 20.
        return (int) (dipValue * SCALE + 0.5f);
    }

    /**
     * 设置监听
     * 
     * @param listener 监听实例
     */
    public void setOnMenuDialogListener(MenuDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The callback receives the zero-based index into the menus array of the row that was tapped.
     */
    public interface MenuDialogListener {
        public void onMenuSelected(int position);
    }
}
