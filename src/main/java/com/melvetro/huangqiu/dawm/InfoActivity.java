/*
 * Shows and edits the logged-in user's profile. onCreate wires each row either to a plain activity
 * launch or to startActivityForResult, using request codes 1, 2, 3, 2014, 2015 and 2016, which
 * onActivityResult then routes on. The avatar flow goes from the gallery (1) or the camera (2) to
 * ClipPictureActivity (3), and then loadAvatar. The sex change posts to the server; on success it
 * rewrites the local loginlist and relation tables and refreshes the label. While that request's
 * progress dialog is up, Back cancels the tagged requests, and finish stops the shared request
 * queue.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.widget.AvatarPopupWindow;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.huangqiu.widget.SexPopupWindow;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity {
 
	private RelativeLayout nicknameLayout = null;
	private RelativeLayout sexLayout = null;
	private RelativeLayout passwordLayout = null;
	private RelativeLayout friendsLayout = null;
	private RelativeLayout blacksLayout = null;
	private RelativeLayout twoCodeLayout = null;
	private RelativeLayout personalizedLayout = null;
	private RelativeLayout scanLayout = null;
	private RelativeLayout userInfoLayout = null;
	private RelativeLayout titleLeftButton = null;
	private TextView titleText = null;
	private CircleImageView avatarView = null;
	private TextView nameText = null;
	private TextView sexText = null;
	private TextView personalizedText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_info_layout);
		friendsLayout = (RelativeLayout) findViewById(R.id.friends);
		friendsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InfoActivity.this, FriendsActivity.class);
				startActivity(intent);

			}
		});
		blacksLayout = (RelativeLayout) findViewById(R.id.blacks);
		blacksLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(InfoActivity.this, BlacksActivity.class);
				startActivity(intent);

			}
		});
		avatarView = (CircleImageView) findViewById(R.id.avatar);
		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fast-click guard keeps a quick double tap from stacking two popups.
				if(!ClickUtil.isFastClick())
				{
					AvatarPopupWindow popupWindow = new AvatarPopupWindow(InfoActivity.this);
			    	popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
			    	popupWindow.setOnPoppupWindowListener(new AvatarPopupWindow.PoppupWindowListener() {
						
						@Override
						public void onPhotoClicked() {
							// The camera writes its photo straight to touxiang.jpg in this
							// directory. Case 2 of onActivityResult rebuilds the same path, so the
							// two file names must stay identical.
							String storage = FileUtil.getSDPath();
							if (storage == null) {
								
								showToast(InfoActivity.this, "获取SD卡路径失败");
							}
							else 
							{
								File vFile = new File(storage);
								if(!vFile.exists())
								{
									vFile.mkdirs();
								}
								Intent vPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
								vPictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(vFile, "touxiang.jpg")));
					            startActivityForResult(vPictureIntent, 2);
							}
							
						}
						
						@Override
						public void OnGalleryClicked() {
							// Request code 1 is the gallery pick; its result is resolved to a file
							// path in onActivityResult.
							Intent intent = new Intent(Intent.ACTION_PICK, null); 					
			   				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");						
			   				startActivityForResult(intent, 1);
						}
						@Override
						public void OnCancelClicked() {
							
						}
						@Override
						public void OnViewClicked() {
							String avatar = ChatDao.getLoginAvatar();
							// With no stored avatar, the "view" option does nothing. Otherwise the
							// "big_" variant of the same file name is opened as a one-image
							// gallery at position 0.
							if(avatar != null && ! avatar.trim().equals("")) {
								List<GralleryDetailModel> list = new ArrayList<GralleryDetailModel>();
				        		GralleryDetailModel model = new GralleryDetailModel();
				        		model.setPath("http://www.images.example/ResourceServer/picture/images/big_" + avatar);
				        		list.add(model);
				        		Intent intent = new Intent();
				        		intent.putExtra("poisition", 0);
				            	intent.putExtra("list", (Serializable) list);
				            	intent.putExtra("isClickFinish", true);
				            	intent.setClass(InfoActivity.this, BrowserImageActivity.class);
				            	startActivity(intent);
				            	overridePendingTransition(R.anim.zoom_enter,0); 
							}
						}
					});
				}
			}
		});
		nameText = (TextView) findViewById(R.id.name);
		sexText = (TextView) findViewById(R.id.sex);
		personalizedText = (TextView) findViewById(R.id.personalized);
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("我的资料");
		titleLeftButton = (RelativeLayout)findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InfoActivity.this.finish();
						
			}
		});
		sexLayout = (RelativeLayout) findViewById(R.id.sex_layout);
		sexLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(! ClickUtil.isFastClick())
				{
					String sex = ChatDao.getLoginSex();
					// Maps the stored sex to the popup's preselected index. Both null and "0"
					// (after trimming) give 0, and any other value, such as "1", gives 1.
					int sexIndex = 0;
					if(sex != null && ! sex.trim().equals("0"))
						sexIndex = 1;
					SexPopupWindow popupWindow = new SexPopupWindow(InfoActivity.this, sexIndex);
					popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
					popupWindow.setOnPoppupWindowListener(new SexPopupWindow.SexPoppupWindowListener() {
						@Override
						public void onManClicked(boolean isman, int multiple) {
							// Both handlers call updateSex only when isman is true, and pass
							// multiple through unchanged as the sex value.
							if(isman)
								updateSex(multiple);
						}
						@Override
						public void OnWumanClicked(boolean isman, int multiple) {
							if(isman)
								updateSex(multiple);
						}
						@Override
						public void OnCancelClicked() {
							
						}
					});
				}
			}
		});
		passwordLayout = (RelativeLayout) findViewById(R.id.password);
		passwordLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(! ClickUtil.isFastClick())
				{
					Intent intent = new Intent();
					intent.setClass(InfoActivity.this, UpdatePasswordActivity.class);
					startActivity(intent);
				}
				
						
			}
		});
		nicknameLayout = (RelativeLayout) findViewById(R.id.nicknameLayout);
		nicknameLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(! ClickUtil.isFastClick())
				{
					Intent intent = new Intent();
					// The currently displayed name is handed to the editor. Result code 2014 then
					// triggers loadName, which re-reads the name from ChatDao rather than from the
					// result intent.
					intent.putExtra("NAME", InfoActivity.this.nameText.getText().toString());
					intent.setClass(InfoActivity.this, UpdateNameActivity.class);
					startActivityForResult(intent, 2014);
				}
			}
		});
		twoCodeLayout = (RelativeLayout) findViewById(R.id.twocode);		
		twoCodeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(InfoActivity.this, TwoCodeImageActivity.class);
				startActivity(intent);
			}
		});
		userInfoLayout = (RelativeLayout) findViewById(R.id.userinfo);
		userInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InfoActivity.this, UserInfoActivity.class);
				startActivity(intent);
			}
		});
		personalizedLayout = (RelativeLayout) findViewById(R.id.personalized_layout);		
		personalizedLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				// Same pattern as the name: 2015 makes loadPersonalized re-read the value from the
				// database.
				intent.putExtra("Personalized", InfoActivity.this.personalizedText.getText().toString());
				intent.setClass(InfoActivity.this, UpdatePersonalizedActivity.class);
				startActivityForResult(intent, 2015);
			}
		});
		scanLayout = (RelativeLayout) findViewById(R.id.scan);		
		scanLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(InfoActivity.this, CaptureActivity.class);
				// The scanner's result comes back under code 2016 carrying an "acc" extra, which
				// opens that user's detail page.
				intent.putExtra("from", 0);
				startActivityForResult(intent, 2016);
			}
		});
		// The initial values come from local storage through ChatDao and the database, not from
		// the network.
		loadAvatar();
		loadName();
		showSex();
		loadPersonalized();
	}
	
	    
    /**
     * Posts the account and the new sex value to the server and updates local state only when the
     * reply's "res" is "0". If building the JSON fails, the error is only printed and the request
     * is still sent. Every callback dismisses the progress dialog that is shown once the request
     * is queued.
     */
    public final void updateSex(final int multiple)
    {
    	JSONObject params = new JSONObject();
		try
		{
			params.put("acc", ChatDao.getLoginAccount());
			params.put("sex", multiple);
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
    	JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/sex.do", params, new Listener() 
    	{
		        @Override
		        public void onSuccess(Object o)
		        {
		        	JSONObject response = (JSONObject) o;
		        	dismissProgress();
		        	try {
						String res = response.getString("res");
						// Any "res" other than "0" counts as a failure. A missing key throws
						// JSONException, which is only printed, so no toast appears.
						if(res.trim().equals("0"))
						{
							String time = response.getString("time");
							String sex = response.getString("sex");
							SQLiteDatabase database = DawmApplication.getInstance().getDataManager().getWritableDatabase();
							// There is no WHERE clause, so every row of loginlist gets the new
							// sex.
							String sql = "update loginlist set sex = ?";
							
							try 
							{
								// A failure here is swallowed; the database is still closed and
								// the relation update below still runs.
								database.execSQL(sql, new Object[] { sex });
							} catch (Exception e) 
							{
							} finally 
							{	
								if(database != null)
									database.close();
							}
							// Because this statement is built as JsonObjectRequest string, each value is quoted
							// with sqlEscapeString instead of being bound.
							sql = "update relation set updatetime = " + DatabaseUtils.sqlEscapeString(time) + ",sex = "
									+ DatabaseUtils.sqlEscapeString(sex) + " where account = " + DatabaseUtils.sqlEscapeString(ChatDao.getLoginAccount());
							// The server's returned time and sex are written to the relation row
							// whose account equals the login account, and then the label is
							// redrawn from ChatDao.
							ChatDao.execSql(sql);		
							showSex();
						}
						else
							showToast(InfoActivity.this, "更新失败");
		        	} catch (JSONException e) 
		        	{
		        		e.printStackTrace();
		        	} 
		        }

		        @Override
		        public void onError(NetroidError error)
		        {
		        	dismissProgress();
		        	showToast(InfoActivity.this, "更新失败，请检查网络是否正常");
		        }

		        @Override
		        public void onCancel() {
		        	dismissProgress();
		        }
			});
    	// The timeout is 5 * 1000 ms with zero retries, so a slow server goes straight to onError.
    	request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
    	request.addHeader("Accept-Charset", "UTF-8");
    	// This tag is what onKeyDown passes to cancelAll when Back is pressed during the update.
    	request.setTag("update_sex");
    	requestQueue.add(request);
    	showProgress(this, "");
    }
    
    @Override	    	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only cases 1 and 2 use this shared intent, each to launch the clipper with code 3.
		Intent intent = new Intent();
		
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {  
				Uri mImageCaptureUri = data.getData();
				 String[] proj = { MediaStore.Images.Media.DATA };
				 // Looks up the DATA column of the picked image URI and takes the first row's
				 // value as a file path. A null path falls back to a toast.
				 Cursor actualimagecursor = managedQuery(mImageCaptureUri,proj,null,null,null);
				 int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				 actualimagecursor.moveToFirst();
				 String img_path = actualimagecursor.getString(actual_image_column_index);
				 if (img_path == null) {
					 showToast(InfoActivity.this, "获取图片路径失败");
				 } else {
				 File file = new File(img_path);	
				 String path = file.getPath();
				 intent.putExtra("PICTRUE_PATH", path);
				 intent.setClass(this, ClipPictureActivity.class);
				 startActivityForResult(intent, 3);
				 }
            }
			break;
		case 2:
				if (resultCode == RESULT_OK) {
					// The camera result carries no data here, because the photo was written to the
					// file named by EXTRA_OUTPUT, so that path is rebuilt from the SD path.
					String storage = FileUtil.getSDPath();
					if (storage == null) 
					{
						showToast(InfoActivity.this, "获取SD卡路径失败");
						return;
					}
					else 
					{
						File vFile = new File(storage);
						if(! vFile.exists())
						{
							vFile.mkdirs();
						}
						String path = vFile.getAbsolutePath() + "/touxiang.jpg";
						intent.putExtra("PICTRUE_PATH", new File(path).getPath());
						intent.setClass(InfoActivity.this, ClipPictureActivity.class);
						startActivityForResult(intent, 3);
					}
				}
			break;
		case 3:	
				// The clipper's result is not read; loadAvatar re-reads the avatar name from
				// ChatDao.
				if(resultCode == RESULT_OK)
					loadAvatar();
			break;
		case 2014:	
			if(resultCode == RESULT_OK)
			{
				loadName();
			}
		break;
		case 2015:	
			if(resultCode == RESULT_OK)
			{
				loadPersonalized();
			}
		break;
		case 2016:
			if(resultCode == RESULT_OK) 
			{
				String acc = data.getStringExtra("acc");
				Intent intent1 = new Intent();
				intent1.putExtra("acc", acc);
				intent1.setClass(InfoActivity.this, UserDetailActivity.class);
				startActivity(intent1);
			}
			break;	
		}
	    // The parent class's handler runs after this activity's own routing for every request
	    // code.
	    super.onActivityResult(requestCode, resultCode, data);  
	   }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		switch (keyCode) {
		// While a progress dialog is up, Back cancels the pending requests tagged update_sex and
		// userInfo and keeps the screen open; otherwise it finishes. Both branches return false,
		// and all other keys go to the default handling.
		case KeyEvent.KEYCODE_BACK:
			if(isProgressShowing()) 
			{
				requestQueue.cancelAll("update_sex");
				requestQueue.cancelAll("userInfo");
			}
			else
				finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() 
	{
		// Every exit, including Back and the title button, passes through here, so the request
		// queue is always stopped before the activity closes.
		requestQueue.stop();
		super.finish();
	}
	private void loadAvatar()
	{
		// The URL is the image server's base plus the stored avatar file name. The default avatar
		// shows until the image loader supplies one.
		String avatarurl = "http://www.images.example/ResourceServer/picture/images/" + ChatDao.getLoginAvatar();
		avatarView.setDefaultImageResId(R.drawable.default_avatar);
		avatarView.setImageUrl(avatarurl,imageLoader);
	}
	
	private void loadName()
	{
		String name = ChatDao.getLoginName();
		nameText.setText(name);
	}
	
	private void showSex()
	{
		String sex = ChatDao.getLoginSex();
		// Only "0" (after trimming) is shown as male; null or any other value is shown as female.
		if(sex != null && sex.trim().equals("0"))
			sexText.setText("男");
		else
			sexText.setText("女");
	}
	
	private void loadPersonalized()
	{
		// Reads the personalized column of the first loginlist row. With no rows the text stays
		// empty. The cursor and the database are closed before the view is updated.
		SQLiteDatabase database = DawmApplication.getInstance().getDataManager().getReadableDatabase();						
		String sql = "select personalized from loginlist";
		Cursor cursor = database.rawQuery(sql, null);
		String personalized = "";
		if(cursor.moveToNext())
			personalized = cursor.getString(0);
		if(cursor != null)
			cursor.close();
		if(database != null)
			database.close();
		personalizedText.setText(personalized);
	}
	
}
