/*
 * Posts a help request made of text, up to three optional pictures and an optional recorded voice
 * clip, tagged with the account and with the city, district and coordinates held by
 * DawmApplication. The server's topic JSON is handed back to the caller as a string. Two radio
 * groups set realName and urgent, which are read when send is tapped. MP3Recorder's onFinish
 * stores voicePath and shows the play bubble. The send handler puts the picture paths and the
 * voice file into one list for UploadTask. The picture grid opens the preview or the selector with
 * request code 2, and onActivityResult replaces selectedImages. onDestroy stops playback, cancels
 * the pending lock reset and clears the application image cache.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.PublishPicAdapter;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ImageDetail;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.UploadTask;
import com.melvetro.huangqiu.widget.CustomToast;
import com.garrivan.mp3.MP3Recorder;
import com.garrivan.mp3.PlayBubble;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布其他求助
 * 
 */
public class EditHelpTopicActivity extends BaseActivity {
	
	private GridView gridView;
	private PublishPicAdapter adapter;
	// 图片选择size
	private int maxCount = 3;
	/**
	 * Picture paths; null until a selection returns, and replaced by an empty list at the first
	 * send.
	 */
	private ArrayList<String> selectedImages ;
	
	/** 头部 **/
	private RelativeLayout leftButton = null, rightButton = null;
	private TextView titleText = null;
	private ImageView rightButtonIcon = null;
	
	/****	是否实名	****/
	private RadioGroup nameFlagGroup = null;
	/**
	 * True while the real-name option is checked; read at send time and also used to mask the
	 * returned topic.
	 */
	private boolean realName = true;
	
	/****	求助紧急	****/
	private RadioGroup urgencyGroup = null;
	/**
	 * False until the most-urgent option is checked.
	 */
	private boolean urgent = false;
	
	private EditText contentEdit = null;
	
	/****	音频文件路劲	****/
	private String voicePath = "";
	private PlayBubble voiceBubble = null;
	private RelativeLayout voiceLayout = null;
	private MP3Recorder recorder = null;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();
	
	/**
	 * Send lock shared with resetSubmitRunnable; false for three seconds after each accepted send.
	 */
	private boolean canSubmit = true;
	
	/****	恢复提交按钮	****/
	private Runnable resetSubmitRunnable = new Runnable() {
		
		@Override
		public void run() {
			canSubmit = true;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_helptopic_layout);
		
		/**	设置标题样式	**/
		this.titleText = (TextView) findViewById(R.id.title);
		this.titleText.setText("发布求助");
		
		//发送
		rightButtonIcon = (ImageView) findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.send);
		rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(ClickUtil.isFastClick()){
					return;
				}
				
				// Only text is required here; pictures and voice may both be absent.
				if(canSubmit){
					String content = contentEdit.getText().toString().trim();
					if(content.equals("")){
						CustomToast.makeTextOnTop(EditHelpTopicActivity.this, "请输入内容", 2 * 1000).show();
					}else{
						
						canSubmit = false;
						// The reset is removed in onDestroy, so it cannot fire after the screen is
						// gone.
						handler.postDelayed(resetSubmitRunnable, 3000);
						
						try {
							JSONObject connect = new JSONObject();
							connect.put("acc", ChatDao.getLoginAccount());
							// Location fields are taken from DawmApplication at the moment of
							// sending, not when the screen opened.
							connect.put("city", DawmApplication.getInstance().getCity());
							connect.put("district", DawmApplication.getInstance().getDistrict());
							connect.put("la", DawmApplication.getInstance().getLatitude());
							connect.put("lo", DawmApplication.getInstance().getLongitude());
							connect.put("content", content);
							// The two flags use opposite encodings: realname is 0 for real name
							// and 1 for anonymous, while urgency is 1 for urgent and 0 for common.
							connect.put("realname", realName ? 0 : 1);
							connect.put("urgency", urgent ? 1 : 0 );
							connect.put("vname", voicePath);
							
							if(selectedImages == null){
								// A text-only post therefore uploads an empty picture list, or
								// just the voice file.
								selectedImages = new ArrayList<String>();
							}
		
							// The recorded voice goes up after the pictures; vname tells the server which part it is.
							List<String> files = new ArrayList<String>(selectedImages);
							if (!voicePath.equals("")) {
								// Example: with 2 pictures and a recording, files holds 3 paths
								// and the voice file is at index 2. The recorder is never null
								// here because onCreate creates it before any send.
								files.add(new File(recorder.getFilePath(), voicePath).getAbsolutePath());
							}
							UploadTask uploadTask = new UploadTask(EditHelpTopicActivity.this, "http://203.0.113.10/DawmBaseServer/client/publicHelpTopic.do", connect, files);
							uploadTask.setCallback(new UploadTask.UploadCallback() {
								
								@Override
								public void onSuccess(JSONObject json) {
									try {
										String res = json.getString("res");
										// Only "0" closes the screen; any other res leaves it
										// open and shows a failure message.
										if ("0".equals(res)) {
											JSONObject topic = json.getJSONObject("topic");
											// For an anonymous post, the returned topic's name,
											// sex and avatar are overwritten locally, so the
											// caller shows the anonymous identity instead of the
											// account's own.
											if (!realName) {
												topic.put("name", "匿名");
												topic.put("sex", "1");
												topic.put("avatar", "default.png");
											}
											
											Intent intent = new Intent();
											// The topic is passed as a JSON string, so the caller
											// must parse it.
											intent.putExtra("topic", topic.toString());
											setResult(RESULT_OK, intent);
											finish();
										} else {
											showToast(EditHelpTopicActivity.this, "发布失败，请稍后重试");
										}
									} catch (JSONException e) {
										// A response without a topic object lands here: the error
										// is printed and the screen stays open without a message.
										e.printStackTrace();
									}
								}

								
								@Override
								public void onFailure() {
									showToast(EditHelpTopicActivity.this, "网络连接异常，请稍后重试");
								}
							});
							uploadTask.execute();
							
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		/****	设置是否实名	****/
		nameFlagGroup = (RadioGroup) findViewById(R.id.nameflag);
		nameFlagGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Any checked id other than realname counts as anonymous, including no selection
				// at all.
				switch(arg0.getCheckedRadioButtonId()){
					case R.id.realname:
						realName = true;
						break;
					default:
						realName = false;
						break;
				}
			}
		});
		
		/****	设置求助紧急	****/
		urgencyGroup = (RadioGroup) findViewById(R.id.urgency);
		urgencyGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Ids other than common and mosturgent leave urgent unchanged.
				switch(arg0.getCheckedRadioButtonId()){
					case R.id.common:
						urgent = false;
						break;
					case R.id.mosturgent:
						urgent = true;
						break;
				}
			}
		});
		
		/****	设置明细	****/
		contentEdit = (EditText) findViewById(R.id.content);
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new PublishPicAdapter(this, selectedImages,maxCount);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Same rule as the grid: the trailing cell after fewer than maxCount pictures, or
				// a tap on an empty grid, opens the selector; any other cell opens the preview.
				boolean choose = ((selectedImages == null || selectedImages.size() == 0) ? false : (selectedImages.size() < maxCount && position == selectedImages.size()) ? false : true);
				if (choose) {
					List<ImageDetail> img = new ArrayList<ImageDetail>();
					for(int i=0, data_leng = selectedImages.size(); i<data_leng; i++ ){
						ImageDetail imgdel = new ImageDetail(selectedImages.get(i));
						img.add(imgdel);
					}
					Intent intent = new Intent();
	            	intent.putExtra("poisition", position);
	            	intent.putExtra("from", 0);
	            	intent.putExtra("list", (Serializable)img);
	            	intent.setClass(EditHelpTopicActivity.this, PreviewImageActivity.class);
	            	startActivityForResult(intent, 2);
				}else{
					Intent intent = new Intent(EditHelpTopicActivity.this, MultiImageSelectorActivity.class);
					intent.putExtra("show_camera", true);
					intent.putExtra("max_select_count", maxCount);
					intent.putExtra("select_count_mode", 1);
					// 默认选择
					if( selectedImages != null && selectedImages.size() > 0){
						intent.putExtra("default_list", selectedImages);
					}
					startActivityForResult(intent, 2 );
				}
			}
		});
		
		/****	音频	****/
		voiceBubble = (PlayBubble) findViewById(R.id.voicePlayBubble);
		voiceLayout = (RelativeLayout) findViewById(R.id.voice);
		// The recorder is bound to voiceLayout, and only its onFinish and onError callbacks do
		// anything here.
		recorder = new MP3Recorder(this, voiceLayout);
		recorder.setOnMP3Listener(new MP3Recorder.MP3Listener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onShortRecord() {
			}
			
			@Override
			public void onPause() {
			}
			
			@Override
			public void onLongRecord() {
			}
			
			@Override
			public void onFinish(String url) {
				// A new recording replaces the earlier file name, so only the latest clip is
				// uploaded.
				voicePath = url;
				voiceBubble.setName(voicePath, 0);
				voiceBubble.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onError(String tip) {
				showToast(EditHelpTopicActivity.this, tip);
			}
		});
		
		TextView voiceHelp = (TextView)findViewById(R.id.voiceHelp);
		voiceHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses ClickUtil.isFastDoubleClick, not the isFastClick filter that the send
				// button uses.
				if(ClickUtil.isFastDoubleClick()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(EditHelpTopicActivity.this, VoiceHelpActivity.class);
				startActivity(intent);
				// The help screen slides in with grow_from_bottom, and 0 gives no exit animation
				// for this screen.
				overridePendingTransition(R.anim.grow_from_bottom, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);
		
		switch (requestCode) {
			case 2:
				if (resultCode == RESULT_OK) {
					// The returned list replaces the old one; a missing extra leaves
					// selectedImages null, which the next send turns into an empty list.
					selectedImages = data.getStringArrayListExtra("select_result");
					adapter = new PublishPicAdapter(EditHelpTopicActivity.this, selectedImages,maxCount );
					gridView.setAdapter(adapter);
				}
				break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes only while no progress dialog from BaseActivity is showing; other keys
			// go to the superclass.
			if(!isProgressShowing()) {
				finish();
			}
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		return false;
	}
    
    
    @Override
    protected void onDestroy() {
		// Playback is stopped before the views go away, and the pending lock reset is removed so
		// it does not run after destroy.
		if(voiceBubble != null) voiceBubble.stopPlay();
		
		handler.removeCallbacks(resetSubmitRunnable);
		
		// Clears the image cache that DawmApplication holds, once the screen is gone.
		DawmApplication.getInstance().clearImageCache();
    	super.onDestroy();
    }
}
