/*
 * Shows two switches, voice and vibrate, for the logged-in account's message alerts and stores
 * their combination as one code through ChatDao.setPmSoundStatus: 0 vibrate only, 1 voice only, 2
 * both, 3 neither. Each switch's listener reads the other switch's current state to pick the code.
 * The stored code is read after both listeners are attached and is applied to the switches; an
 * unknown code is displayed as vibrate only.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.widget.SwitchButton;

public class MSGSetting extends BaseActivity
{
	private RelativeLayout titleLeftLayout = null;
	private TextView titleView = null;
	private SwitchButton voiceSwitch = null;
	private SwitchButton vibrateSwitch = null;
	private String currentAccount = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_setting_layout);
		
		currentAccount = ChatDao.getLoginAccount();
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("消息设置");
		
		titleLeftLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		titleLeftLayout.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		voiceSwitch = (SwitchButton) findViewById(R.id.voice_layout);
		// This listener reads vibrateSwitch, which is assigned below; that holds because it only
		// runs on a state change, after both fields are set.
		voiceSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked)
				{
					if (vibrateSwitch.isChecked())
					{
						ChatDao.setPmSoundStatus(2, currentAccount);
					}
					else
					{
						ChatDao.setPmSoundStatus(1, currentAccount);
					}
				}
				else
				{
					if (vibrateSwitch.isChecked())
					{
						ChatDao.setPmSoundStatus(0, currentAccount);
					}
					else
					{
						ChatDao.setPmSoundStatus(3, currentAccount);
					}
				}
			}
		});
		
		vibrateSwitch = (SwitchButton) findViewById(R.id.vibrate_layout);
		vibrateSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked)
				{
					if (voiceSwitch.isChecked())
					{
						ChatDao.setPmSoundStatus(2, currentAccount);
					}
					else
					{
						ChatDao.setPmSoundStatus(0, currentAccount);
					}
				}
				else
				{
					if (voiceSwitch.isChecked())
					{
						ChatDao.setPmSoundStatus(1, currentAccount);
					}
					else
					{
						ChatDao.setPmSoundStatus(3, currentAccount);
					}
				}
			}
		});
		
		// Setting the switches here can fire the listeners above, which recompute the code from
		// both switch states; once both are set, any code written matches what the switches show.
		int soundStatus = ChatDao.getPmSoundStatus(currentAccount);
		switch (soundStatus)
		{
		case 0:
		{
			vibrateSwitch.setChecked(true);
			voiceSwitch.setChecked(false);
			break;
		}
		case 1:
		{
			vibrateSwitch.setChecked(false);
			voiceSwitch.setChecked(true);
			break;
		}
		case 2:
		{
			vibrateSwitch.setChecked(true);
			voiceSwitch.setChecked(true);
			break;
		}
		case 3:
		{
			vibrateSwitch.setChecked(false);
			voiceSwitch.setChecked(false);
			break;
		}
		default:
		{
			vibrateSwitch.setChecked(true);
			voiceSwitch.setChecked(false);
			break;
		}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the screen; false is returned for every key, and super.onKeyDown is never
		// called.
		switch (keyCode) 
		{
	        case KeyEvent.KEYCODE_BACK:
	        {
	        	finish();
	        	break;
	        }
		}
		return false;
	}
}
