/*
 * Lets the user pan and pinch-zoom a photo, then crops a fixed square from a screenshot of the
 * window and uploads it as the account's avatar. onCreate loads the picture named by the
 * PICTRUE_PATH extra through loadScaledBitmap, which samples it down, turns it by its EXIF angle
 * and scales it to the screen width. The touch listener rebuilds imageMatrix from savedMatrix, and
 * the confirm button cuts the square and passes a JSON body to uploadAvatar. A reply with res "0"
 * writes the new avatar path to the local database, broadcasts a notice and finishes with
 * RESULT_OK, while Back cancels a pending upload by its tag.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.util.GzipUtil;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.widget.ClipPictureView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipPictureActivity extends BaseActivity {

	private RelativeLayout titleLeftButton = null;
	private RelativeLayout titleRightButton = null;
	private ImageView titleRightButtonChild = null;
	private ClipPictureView clipView;
	private TextView titleView = null;
	private ImageView srcPicView;
	/**
	 * imageMatrix is the live transform shown by srcPicView; savedMatrix holds it as it was when
	 * the current gesture began, so each move applies the total offset or scale since then rather
	 * than adding to the previous event.
	 */
	private Matrix imageMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * Gesture state: 0 is idle, 1 is a one-finger drag, 2 is a two-finger zoom.
	 */
	int touchMode = 0;
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance when the zoom started, the divisor for the zoom scale.
	 */
	float oldDist = 1f;
	private Bitmap pictureBitmap = null;
	private Bitmap clipBitmap = null;
	
	private RelativeLayout titleLayout;
	private final String avatarTag = "update_avater";
	private Handler handler = new Handler();
	/**
	 * Cleared on each accepted confirm click and set back by enableClickRunnable 5 seconds later,
	 * so one upload cannot be started twice in that time.
	 */
	private boolean clickEnabled = true;
	private Runnable enableClickRunnable = new Runnable() {

		@Override
		public void run() {
			clickEnabled = true;
		}
	};
	/**
	 * Both heights are measured again on each confirm click and add to the crop's top offset,
	 * because the screenshot covers the whole window.
	 */
	int statusBarHeight = 0;
	int titleBarHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_pictrue_layout);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("放大和缩小");
		titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
		titleLeftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title's left button leaves with RESULT_CANCELED and no data.
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
		srcPicView = (ImageView) findViewById(R.id.src_pic);
		srcPicView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:// 单指按下
					savedMatrix.set(imageMatrix);
					startPoint.set(event.getX(), event.getY());
					Log.d("11", "mode=DRAG");
					touchMode = 1;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:// 两指按下
					// Spacing below 10 px leaves the mode unchanged, which keeps a tiny oldDist
					// from giving huge scales.
					oldDist = spacing(event);
					Log.d("11", "oldDist=" + oldDist);
					if (oldDist > 10f) {
						savedMatrix.set(imageMatrix);
						midPoint(midPoint, event);
						touchMode = 2;
						Log.d("11", "mode=ZOOM");
					}
					break;
				case MotionEvent.ACTION_UP:// 指离开
				// Lifting any finger ends the gesture; moves by a finger left on screen do nothing
				// until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;
					Log.d("11", "mode=NONE");
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == 1) {
						imageMatrix.set(savedMatrix);
						// The offset is measured from the down point and applied to savedMatrix,
						// so dragging 50 px right moves the image 50 px from where it began.
						imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
					} else if (touchMode == 2) {
						float newDist = spacing(event);
						Log.d("11", "newDist=" + newDist);
						if (newDist > 10f) {
							imageMatrix.set(savedMatrix);
							// Example: fingers 200 px apart at start and 300 px now give a scale
							// of 1.5 about the starting midpoint.
							float scale = newDist / oldDist;
							imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
						}
					}
					break;
				}

				view.setImageMatrix(imageMatrix);
				return true;
			}
		});
		titleRightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		titleRightButtonChild = (ImageView) findViewById(R.id.titleRightButtonChild);
		titleRightButtonChild.setImageResource(R.drawable.sure_selector);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Two guards: ClickUtil.isFastClick and the clickEnabled flag; either one stops
				// the click.
				if (ClickUtil.isFastClick() || !clickEnabled)
					return;
				
				clickEnabled = false;
				handler.postDelayed(enableClickRunnable, 5000L);
				Rect rect = new Rect(); 
				ClipPictureActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); 
				statusBarHeight = rect.top; 
				int contetTop = ClipPictureActivity.this.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop(); 
				int titleBarHeightNew = titleLayout.getHeight();
				// The title bar height is the content view's top minus the status bar, plus the
				// title layout's own height.
				titleBarHeight = contetTop - statusBarHeight + titleBarHeightNew;
				Log.v("11", "statusBarHeight = " + statusBarHeight + ", titleBarHeight = " + titleBarHeight);
				Bitmap screenshot;
				View view = getWindow().getDecorView();
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				// The drawing cache of the decor view is a screenshot of the whole window, so the
				// crop takes the image as transformed on screen.
				screenshot = view.getDrawingCache();
				clipView = (ClipPictureView) findViewById(R.id.clipview);
				int width = clipView.getWidth();
				int clipViewHeight= clipView.getHeight();
				// The crop is a square 80% of clipView's width, centered in clipView and shifted
				// down by the bars. Example: width 1080, clipView height 1500, title 150, status
				// 60 give x = 108, size = 864, y = (1500 - 864) / 2 + 150 + 60 = 528.
				clipBitmap = Bitmap.createBitmap(screenshot, width / 10, (clipViewHeight - width * 8/10) / 2 + titleBarHeight + statusBarHeight, width * 8/10, width * 8/10);
				if(clipBitmap == null){
					showToast(ClipPictureActivity.this, "获取图片数据失败");
					return;
				}
				// The square goes into the body as the result of FileUtil.bitmapToBase64, then
				// GzipUtil.compress, with the login account and the current avatar file name.
				String imageBase64 = FileUtil.bitmapToBase64(clipBitmap);
				JSONObject bodyObj = new JSONObject();
				try {
					bodyObj.put("acc", ChatDao.getLoginAccount());
					bodyObj.put("oldName", ChatDao.getLoginAvatarFileName());
					bodyObj.put("data", GzipUtil.compress(imageBase64));
					uploadAvatar(bodyObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		String picturePath = getIntent().getStringExtra("PICTRUE_PATH");
		pictureBitmap = loadScaledBitmap(picturePath);
		if (pictureBitmap != null) {
			srcPicView.setImageBitmap(pictureBitmap);
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * Returns null if the file cannot be decoded; else a bitmap whose width equals the screen
	 * width.
	 */
	private Bitmap loadScaledBitmap(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 halves each side. Example: a 4000x3000 photo with a 90 degree tag
		// decodes to 2000x1500, rotates to 1500x2000, and on a 1080 px screen scales by 0.72 to
		// 1080x1440.
		options.inSampleSize = 2;
		int orientation = readExifRotation(filename);
		Bitmap tmpBitmap = BitmapFactory.decodeFile(filename, options);
		if (tmpBitmap == null) {
			return null;
		} else {
			Matrix mtx = new Matrix();
			mtx.postRotate(orientation);
			Bitmap rotatedBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), mtx, true);
			if (rotatedBitmap == null) {
				return null;
			}
			Matrix matrix = new Matrix();
			int bw = rotatedBitmap.getWidth();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Height uses the same factor, which keeps the aspect ratio.
			float scaleWidth = ((float) dm.widthPixels) / bw;
			matrix.postScale(scaleWidth, scaleWidth);
			srcPicView.setMaxWidth(dm.widthPixels);
			Bitmap resizeBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
			if (resizeBitmap == null) {
				return null;
			} else {
				return resizeBitmap;
			}
		}
	}

	// 获取图片的旋转角度
	private static int readExifRotation(String mCurrentPhotoPath) {
		// Only the three plain rotation tags map to an angle; any other tag, and a failed read,
		// give 0.
		int mDegree = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(mCurrentPhotoPath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				mDegree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				mDegree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mDegree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDegree;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 101 is an image pick: the returned Uri is turned into a file path through the
		// MediaStore DATA column, then loaded like the start picture.
		case 101:
			if (resultCode == Activity.RESULT_OK) {
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String img_path = cursor.getString(column_index);
				File file = new File(img_path);
				pictureBitmap = loadScaledBitmap(file.getPath());
				if (pictureBitmap != null) {
					srcPicView.setImageBitmap(pictureBitmap);
				} else {
					setResult(Activity.RESULT_CANCELED, null);
					finish();
				}
			}
			break;
		}
	}

	/**
	 * 多点触控时，计算最先放下的两指距离
	 * 
	 * @param event
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Only pointers 0 and 1 are used, so with three fingers the third is ignored.
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 多点触控时，计算最先放下的两指中心坐标
	 * 
	 * @param point
	 * @param event
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	public final void uploadAvatar(JSONObject jsonObject){
		// Success, error and cancel each end the progress dialog shown below once the request is
		// queued.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/avatar.do", jsonObject,new Listener(){

			@Override
			public void onError(NetroidError error) {
				dismissProgress();
				showToast(ClipPictureActivity.this, "更新失败，请检查网络是否正常");
			}

			@Override
			public void onCancel() {
				dismissProgress();
			}

			@Override
			public void onSuccess(Object response) {
				JSONObject jsonObj = (JSONObject)response;
				TrafficLogger.logTraffic("ClipPictureActivity请求：修改头像");
				dismissProgress();
				try {
					String result = jsonObj.getString("res");
					String path = null;
					String time = null;
					// Only a res of "0", after trimming, counts as success; any other value shows
					// a toast and stops before the database is touched.
					if (result.trim().equals("0")) {
						path = jsonObj.getString("path");
						time = jsonObj.getString("time");
					} else {
						showToast(ClipPictureActivity.this, "更新失败");
						return;
					}
					SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
					// With no WHERE clause, this sets avatar on all rows of loginlist.
					String sql = "update loginlist set avatar = ?";
					try{
						// A failure here shows a toast and returns before the relation update, the
						// result and the broadcast; the finally block still closes db.
						db.execSQL(sql, new Object[] { path });
					}catch(Exception e){
						e.printStackTrace();
						showToast(ClipPictureActivity.this, "更新失败");
						return;
						
					}finally{
						if (db != null) {
							db.close();
						}
					}

					// Single quotes are doubled so server values cannot break out of the SQL literals
					ChatDao.execSql("update relation set updatetime = '" + time.replace("'", "''") + "',avatar = '" + path.replace("'", "''") + "' where account = '" + ChatDao.getLoginAccount() + "'");
					setResult(Activity.RESULT_OK);
					Intent intent = new Intent();
					intent.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
					// Listeners for this action tell the notice apart by the TAG extra, 1144 here.
					intent.putExtra("TAG", 1144);
					DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent);
					finish();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		);
		// An 8000 ms timeout with no retries; one slow reply leads to onError.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
		// The tag lets onKeyDown cancel this request through cancelAll.
		jsonObjectRequest.setTag(avatarTag);
		requestQueue.add(jsonObjectRequest);
		showProgress(this, "");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back while the upload's progress dialog shows cancels the request and stays on
			// screen; otherwise it closes the activity.
			if(isProgressShowing()){
				requestQueue.cancelAll(avatarTag);
				dismissProgress();
			}else{
				finish();
			}
			// Returning false here means the default Back handling is not run by this method.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the cropped bitmap is recycled, and only if still live.
		if (clipBitmap != null && !clipBitmap.isRecycled()) {
			clipBitmap.recycle();
		}
	}
}
