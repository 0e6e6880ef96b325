/*
 * Offers an avatar action sheet as a full-screen popup: a backdrop view that closes the window
 * when tapped, and four option rows (photo, gallery, view avatar, cancel). Each row closes the
 * popup if it is showing and then calls the matching PoppupWindowListener method, so the popup is
 * already gone when the listener runs. Cancel also reaches the listener rather than only
 * dismissing, which lets the caller react to it.
 */
package com.melvetro.huangqiu.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melvetro.huangqiu.dawm.R;

public class AvatarPopupWindow extends PopupWindow {

    private View mBaseView = null;
    private RelativeLayout mViewLayout = null;
    private RelativeLayout mPhoto = null;
    private RelativeLayout mGallery = null;
    private RelativeLayout mCancel = null;
    private RelativeLayout mViewAvatar = null;
    private PoppupWindowListener listener;

    /**
     * The activity serves as the context for inflating the layout and loading the animation.
     */
    private Activity mActivity = null;

    public AvatarPopupWindow(Activity context) {
        super(context);
        mActivity = context;

        mBaseView = View.inflate(mActivity, R.layout.avater_pop_layout, null);
        // The root fills the whole screen, so this handler works as tap-to-close: a tap on any
        // part that has no click handler of its own closes the popup.
        mBaseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mViewLayout = (RelativeLayout) mBaseView.findViewById(R.id.layout);
        mViewLayout.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.grow_from_bottom));
        mPhoto = (RelativeLayout) mBaseView.findViewById(R.id.layout_photo);
        mPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The isShowing check keeps dismiss from running on a window that is already
                // closed; the listener is still called either way.
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onPhotoClicked();
                }
            }
        });
        mGallery = (RelativeLayout) mBaseView.findViewById(R.id.layout_gallery);
        mGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.OnGalleryClicked();
                }
            }
        });
        mCancel = (RelativeLayout) mBaseView.findViewById(R.id.layout_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.OnCancelClicked();
                }

            }
        });
        mViewAvatar = (RelativeLayout) mBaseView.findViewById(R.id.viewAvatar);
        mViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.OnViewClicked();
                }
            }
        });

        this.setContentView(mBaseView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in both directions is what lets the backdrop cover the screen, unlike the
        // search popup, which wraps its height.
        this.setHeight(LayoutParams.MATCH_PARENT);

        this.setAnimationStyle(R.style.PopupAnimation);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnPoppupWindowListener(PoppupWindowListener listener) {
        this.listener = listener;
    }

    public interface PoppupWindowListener {
        public void onPhotoClicked();

        public void OnGalleryClicked();

        public void OnCancelClicked();

        public void OnViewClicked();
    }

}
