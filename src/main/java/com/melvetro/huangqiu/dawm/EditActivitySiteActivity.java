/*
 * Lets the user post a text with pictures to one activity, whose id arrives as the "aid" intent
 * extra, and returns the server's record of the new post to the caller. The send button checks for
 * pictures and text and takes a three-second lock. It then builds a JSON body and passes it, with
 * the picture paths, to UploadTask, whose callback sets the result and finishes on res "0". Taps
 * on the picture grid open either PreviewImageActivity or MultiImageSelectorActivity with request
 * code 2. When such a result comes back OK, onActivityResult replaces selectedImages and rebuilds
 * the grid adapter. The lock flag canSubmit is shared between the send handler and
 * resetSubmitRunnable, which is posted on handler.
 */
package com.melvetro.huangqiu.dawm;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.PublishPicAdapter;
import com.melvetro.huangqiu.dawm.model.ImageDetail;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.UploadTask;
import com.melvetro.huangqiu.widget.CustomToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑现场说说界面
 * 
 * 
 */

public class EditActivitySiteActivity extends BaseActivity {

	
	private GridView gridView;
	private PublishPicAdapter adapter;
	// 图片选择size
	private int maxCount = 3;
	
	/**
	 * Picture paths to upload; null until the first OK result with request code 2, and read by the
	 * grid click rule, the send check and UploadTask.
	 */
	private ArrayList<String> selectedImages ;
	
	/** 头部 **/
	private RelativeLayout leftButton = null, rightButton = null;
	private TextView titleText = null;
	private ImageView rightButtonIcon = null;   
	/** 明细内容 **/
	EditText contentEdit = null;
	
	/****	活动ID	****/
	private String activityId = "";
	
	/****	加载图片	****/
	protected ImageLoader imageLoader2 = ImageLoader.getInstance();
	
	/****	设置全局变量表示是否可点击提交按钮	****/
	private boolean canSubmit = true;
	/**
	 * Created during construction on the main thread, so resetSubmitRunnable runs on that thread
	 * too.
	 */
	private Handler handler = new Handler();
	
	/****	恢复提交按钮	****/
	private Runnable resetSubmitRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs 3000 ms after a send tap took the lock, so only then can another tap start a
			// new upload, whether or not the previous one has finished.
			canSubmit = true;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_activity_site_layout);
		
		this.activityId = getIntent().getStringExtra("aid");
		
		/**	设置标题样式	**/
		this.titleText = (TextView) findViewById(R.id.title);
		this.titleText.setText("发布说说");
		
		//发送
		rightButtonIcon = (ImageView) findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.send);
		rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A tap that ClickUtil.isFastClick reports as fast is dropped before any check.
				if(ClickUtil.isFastClick()){
					return;
				}
				// Pictures are required on this screen: a null or empty list only shows a toast
				// and nothing is sent.
				if(selectedImages == null || selectedImages.size() == 0){
					CustomToast.makeTextOnTop(EditActivitySiteActivity.this, "请选择图片", 2 * 1000).show();
					return;
				}
				
				try {
					String content = contentEdit.getText().toString().trim();
					if(content.equals("")){
						CustomToast.makeTextOnTop(EditActivitySiteActivity.this, "请输入内容", 2 * 1000).show();
					}else{
						// The lock is taken before the upload starts, so a second tap within three
						// seconds does nothing even while the first upload is still running.
						if(canSubmit){
							canSubmit = false;
							handler.postDelayed(resetSubmitRunnable, 3000);
							
							// With no activity id nothing is sent, and the lock taken above still
							// clears when the posted runnable fires.
							if(activityId == null || activityId.trim().equals("")) return;
							
							//处理单引号
							content = content.replaceAll("'", "”");
							
							// The body carries only aid, acc and content; the pictures go to
							// UploadTask separately as file paths.
							JSONObject connect = new JSONObject();
							connect.put("aid", activityId);
							connect.put("acc", ChatDao.getLoginAccount());
							connect.put("content", content);
							
							UploadTask uploadTask = new UploadTask(EditActivitySiteActivity.this, "http://203.0.113.10/DawmBaseServer/client/publicActivitySite.do", connect, selectedImages);
							uploadTask.setCallback(new UploadTask.UploadCallback() {
								
								@Override
								public void onSuccess(JSONObject json) {
									try {
										// The server's res code selects the outcome: "0" returns
										// the post, "2" reports that the user has not signed up,
										// "3" that the user has not checked in, and "1" or any
										// other value shows a generic failure.
										String res = json.getString("res");
										if ("0".equals(res)) {
											
											Intent intent = new Intent();
											intent.putExtra("id", json.getString("id"));
											intent.putExtra("acc", ChatDao.getLoginAccount());
											intent.putExtra("name", ChatDao.getLoginName());
											intent.putExtra("avatar", ChatDao.getLoginAvatarFileName());
											// The content is read again from the edit box, so the
											// caller gets the text as typed; "it's" is sent as
											// "it”s" but returned as "it's".
											intent.putExtra("content", contentEdit.getText().toString().trim());
											intent.putExtra("pictures", json.getString("pictures"));
											intent.putExtra("time", json.getString("time"));
											setResult(RESULT_OK, intent);
											finish();
										} else if ("1".equals(res)) {
											CustomToast.makeTextOnTop(EditActivitySiteActivity.this, "很抱歉，发布失败", 2*1000).show();
										} else if ("2".equals(res)) {
											CustomToast.makeTextOnTop(EditActivitySiteActivity.this, "很抱歉，您还未报名", 2*1000).show();
										} else if ("3".equals(res)) {
											CustomToast.makeTextOnTop(EditActivitySiteActivity.this, "很抱歉，您未签到", 2*1000).show();
										} else {
											CustomToast.makeTextOnTop(EditActivitySiteActivity.this, "很抱歉，发布失败", 2*1000).show();
										}
									} catch (JSONException e) {
										// A missing field, such as res, id, pictures or time,
										// lands here: the error is printed, no toast is shown and
										// the screen stays open.
										e.printStackTrace();
									}
								}

								
								@Override
								public void onFailure() {
									showToast(EditActivitySiteActivity.this, "网络连接异常，请稍后重试");
								}
							});
							uploadTask.execute();
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Leaves without setting a result.
				finish();
			}
		});
		
		/****	设置明细	****/
		contentEdit = (EditText) findViewById(R.id.content);
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new PublishPicAdapter(this, selectedImages, maxCount);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Decides between preview and picking, with maxCount 3. With no pictures, any tap
				// opens the selector. With 2 pictures, position 2 is the cell after the last
				// picture and opens the selector, while positions 0 and 1 open the preview. With 3
				// pictures, every position opens the preview.
				boolean choose = ((selectedImages == null || selectedImages.size() == 0) ? false : (selectedImages.size() < maxCount && position == selectedImages.size()) ? false : true);
				
				if (choose) {
					// The preview receives each path wrapped in an ImageDetail, together with the
					// tapped position and from set to 0.
					List<ImageDetail> img = new ArrayList<ImageDetail>();
					for(int i=0, data_leng = selectedImages.size(); i<data_leng; i++ ){
						ImageDetail imgdel = new ImageDetail(selectedImages.get(i));
						img.add(imgdel);
					}
					Intent intent = new Intent();
	            	intent.putExtra("poisition", position);
	            	intent.putExtra("from", 0);
	            	intent.putExtra("list", (Serializable)img);
	            	intent.setClass(EditActivitySiteActivity.this, PreviewImageActivity.class);
	            	startActivityForResult(intent, 2);
				} else {
					Intent intent = new Intent(EditActivitySiteActivity.this, MultiImageSelectorActivity.class);
					//是否显示拍摄图片
					intent.putExtra("show_camera", true);
					//最大可选择图片数量
					intent.putExtra("max_select_count", maxCount);
					//选择模式
					intent.putExtra("select_count_mode", 1);
					// 默认选择
					if( selectedImages != null && selectedImages.size() > 0){
						// The current selection is passed on so the selector starts from it and
						// returns the full new list.
						intent.putExtra("default_list", selectedImages);
					}
					startActivityForResult(intent, 2 );
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);
		
		switch (requestCode) {
			//选择图片
			case 2:
				if (resultCode == RESULT_OK) {
					// The whole list is replaced by the returned one. If the extra is missing, the
					// list becomes null, the grid empties and sending is blocked until pictures
					// are picked again.
					selectedImages = data.getStringArrayListExtra("select_result");
					// A new adapter is built because the list object itself has changed.
					adapter = new PublishPicAdapter(EditActivitySiteActivity.this, selectedImages, maxCount);
					gridView.setAdapter(adapter);
				}
				break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen only while isProgressShowing() is false. In either case this
			// returns false for the back key, and all other keys go to the superclass.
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
    	
    	super.onDestroy();
    }
    
}
