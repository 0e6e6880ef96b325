/*
 * Runs the first-launch guide screen: a custom scroll view reports scroll changes to
 * onScrollChanged, which fades a bottom panel in or out relative to a threshold that
 * onWindowFocusChanged takes from the scroll view's height. The shared animShown flag makes each
 * fade run only once per direction. The panel's text button records the first start and moves on
 * to login, and the arrow returns the scroll view to its top.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvetro.huangqiu.widget.GuideScrollView;
import com.melvetro.huangqiu.widget.OnScrollChangedListener;

public class GuideActivity extends BaseActivity implements OnScrollChangedListener {
    GuideScrollView scrollView;

    private int viewHeight;
    private int triggerOffset;

    private LinearLayout animLayout;
    private boolean animShown = false;
    private View arrowUp = null;
    private TextView tvInNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_layout);

        scrollView = (GuideScrollView) findViewById(R.id.sv_main);
        scrollView.setOnScrollChangedListener(this);

        tvInNew = (TextView) findViewById(R.id.tvInNew);
        tvInNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record the first start before leaving, and finish afterwards so that Back from
                // the login screen does not return to the guide.
                saveFirstStart();
                Intent intent = new Intent();
                intent.setClass(GuideActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        animLayout = (LinearLayout) findViewById(R.id.ll_anim);
        // The panel starts hidden, and animShown starts false to match; onScrollChanged depends on
        // the two agreeing.
        animLayout.setVisibility(View.INVISIBLE);
        arrowUp = findViewById(R.id.arrow_up);

        arrowUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The scroll view's height is only known after layout, so it is read here rather than in
        // onCreate. Until then triggerOffset stays 0, so the show branch needs a negative offset.
        super.onWindowFocusChanged(hasFocus);
        viewHeight = scrollView.getHeight();
        // Division happens first. For example, a height of 1003 gives 1003 / 5 = 200, then 200 * 4
        // = 800.
        triggerOffset = (viewHeight / 5) * 4;
    }

    @Override
    public void onScrollChanged(int x, int y) {
        // The distance from the panel's top to the first argument is what gets compared against
        // triggerOffset.
        int offset = animLayout.getTop() - x;
        if (x > y) {
            //显示动画
            if (offset < triggerOffset) {
                // animShown keeps repeated scroll events from restarting the show animation; only
                // the hide branch clears it again.
                if (!animShown) {
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.guide_show_anim);
                    animLayout.setVisibility(View.VISIBLE);
                    animLayout.startAnimation(anim);
                    animShown = true;
                }
            }
        } else {
            if (offset > triggerOffset) {
                if (animShown) {
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.guide_close_anim);
                    animLayout.setVisibility(View.INVISIBLE);
                    animLayout.startAnimation(anim);

                    animShown = false;
                }
            }
        }

    }
}
