/*
 * Presents a bottom popup for filtering activities by a typed keyword, a category and a time
 * range. Two radio groups turn the checked button into the int constants declared here and keep
 * them in two fields. Those fields start at the unlimited values, so an untouched group still
 * reports a choice. Pressing the confirm view reads the trimmed keyword and hands it, with both
 * stored values, to the registered ActivitySearchListener, then closes the popup. The listener may
 * be set or replaced at any time before confirm is pressed; without one, confirm only closes the
 * window.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ClickUtil;

public class ActivitySearchPopupWindow extends PopupWindow {
	
    private View mBaseView; 
    private View mViewLayout;
    private TextView mConfirmButton = null;
    private EditText mEditText = null;
    private RadioGroup mTypeGroup = null;
    private RadioGroup mTimeGroup = null;
    private ActivitySearchListener listener;
    
	// 类别
    public static final int ACTIVITY_TYPE_ENVIRONMENTAL = 0;
    public static final int ACTIVITY_TYPE_COMMUNITY = 1;
    public static final int ACTIVITY_TYPE_CHARITY = 2;
    public static final int ACTIVITY_TYPE_EDUCATION = 3;
    public static final int ACTIVITY_TYPE_OTHERS = 4;
    public static final int ACTIVITY_TYPE_TYPE_UNLIMITED = 5;
    
    // 时间
    public static final int TIME_TWODATE = 0;
    public static final int TIME_ONEWEEK = 1;
    public static final int TIME_UNLIMITED = 2;
    
    // 选中状态
    private int mTimeSelectedFlag = TIME_UNLIMITED;
    private int mTypeSelectedFlag = ACTIVITY_TYPE_TYPE_UNLIMITED;
    
	public ActivitySearchPopupWindow(Context context)
	{
		super(context);
		 
		mBaseView = View.inflate(context, R.layout.activity_pop_layout, null);
		mViewLayout =mBaseView.findViewById(R.id.layout);
		
		// The inner layout's own animation plays when it is first drawn, in addition to the window
		// animation style set below.
		mViewLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.grow_from_bottom));
		mEditText = (EditText) mBaseView.findViewById(R.id.keyword);
       
		mConfirmButton = (TextView)mBaseView.findViewById(R.id.confirm);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Clicks that ClickUtil.isFastDoubleClick flags are ignored entirely, so a quick
                // second tap neither reports twice nor dismisses twice.
                if (!ClickUtil.isFastDoubleClick()) {
                	if(listener != null) {
                		// Surrounding whitespace is removed, so a field holding only spaces is
                		// reported as an empty string.
                		String keyword = mEditText.getText().toString().trim();
                		listener.onPositiveButtonClicked(keyword, mTypeSelectedFlag, mTimeSelectedFlag);
                	}

                	dismiss();
				}
			}
		});
		
		mTypeGroup = (RadioGroup) mBaseView.findViewById(R.id.type);
		mTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			    // Reads the group's current checked id rather than checkedId; when the check is
			    // cleared that id matches no case, and the default resets the type to unlimited.
			    switch(group.getCheckedRadioButtonId()) {
			    case R.id.environmental:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_ENVIRONMENTAL;
			    	break;
			    case R.id.community:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_COMMUNITY;
			    	break;
			    case R.id.charity:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_CHARITY;
			    	break;
			    case R.id.education:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_EDUCATION;
			    	break;
			    case R.id.others:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_OTHERS;
			    	break;
			    case R.id.typeunlimited:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_TYPE_UNLIMITED;
			    	break;
			    default:
			    	mTypeSelectedFlag = ACTIVITY_TYPE_TYPE_UNLIMITED;
			    	break;
			    }
			}
		});
		
		mTimeGroup = (RadioGroup) mBaseView.findViewById(R.id.time);
		mTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			    // Same mapping as the type group: any id outside the three time buttons, including
			    // a cleared check, falls back to TIME_UNLIMITED.
			    switch(group.getCheckedRadioButtonId()) {
			    case R.id.twodate:
			    	mTimeSelectedFlag = TIME_TWODATE;
			    	break;
			    case R.id.oneweek:
			    	mTimeSelectedFlag = TIME_ONEWEEK;
			    	break;
			    case R.id.timeunlimited:
			    	mTimeSelectedFlag = TIME_UNLIMITED;
			    	break;
			    default:
			    	mTimeSelectedFlag = TIME_UNLIMITED;
			    	break;
			    }
			}
		});
        
		setContentView(mBaseView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		setAnimationStyle(R.style.ActivityPopupAnimation);
		// Focusable is needed for the keyword EditText to get keyboard input; with outside touch
		// enabled and a background drawable set, touching outside the popup closes it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}
	
	public void setOnActivitySearchListener(ActivitySearchListener listener) {
		this.listener = listener;
	}
	
	public interface ActivitySearchListener {
		public void onPositiveButtonClicked(String keyword, int type, int time);
	}

}
