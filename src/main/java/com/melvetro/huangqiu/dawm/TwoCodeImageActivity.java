/*
 * Builds a QR code for the logged-in account and shows it next to the user's name and account.
 * onCreate scales the logo to 40×40 and encodes the account with AccountCodec into a link string.
 * It then passes that string to createQrBitmap, which renders the QR matrix at 70% of the screen
 * width and paints the scaled logo over the centre.
 */
package com.melvetro.huangqiu.dawm;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.AccountCodec;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;

/**
 * 用户的二维码信息
 * 
 */
public class TwoCodeImageActivity extends BaseActivity {

	int[] pixels = new int[1600];

	/**
	 * 标题左按钮
	 */
	private RelativeLayout leftButton = null;
	/**
	 * 标题
	 */
	private TextView titleView = null;

	private TextView nameView = null;
	
	private TextView accountView = null;
	
	private ImageView qrImageView;
	
	private Bitmap logoBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twocode_img_layout);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("我的二维码");

		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nameView = (TextView) this.findViewById(R.id.name);
		accountView = (TextView) this.findViewById(R.id.account);
		
		qrImageView = (ImageView) this.findViewById(R.id.twocode);
		
		//先取出logo图片
		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.logo);
		logoBitmap = drawable.getBitmap();
		//设置图片压缩后的尺寸
		int w = 40;
		int h = 40;
		//实例化一个矩阵
		Matrix matrix = new Matrix();
		//设置矩阵中缩放值
		matrix.setScale(w/(float)logoBitmap.getWidth(), h/(float)logoBitmap.getHeight());
		// The 40×40 size matters: createQrBitmap reads logo pixels at offsets 1 to 39 around the
		// code's centre.
		logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, false);

		try {
			String account = ChatDao.getLoginAccount();
			// On a missing or blank account the method returns right after the toast, leaving the
			// name, the account and the QR image unset.
			if(account == null || account.trim().equals("")) {
				showToast(this, "初始化数据失败");
				return;
			}
			nameView.setText(ChatDao.getLoginName());
			accountView.setText("账号：" + account);
			StringBuilder sb = new StringBuilder();
			sb.append("http://www.app.example/download/app.apk?code=");
			sb.append(AccountCodec.encode(account));
			
			// Re-decodes the default-charset bytes as ISO-8859-1, one char per byte, before the
			// string is encoded.
			String oo = new String(sb.toString().getBytes(), "ISO-8859-1");
			qrImageView.setImageBitmap(this.createQrBitmap(oo));
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private Bitmap createQrBitmap(String contents) throws WriterException {
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix matrix = null;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 720 px wide screen gives 720 * 70 / 100 = 504 px; the 300 px fallback
		// covers a zero width.
		int width = (dm.widthPixels * 70) / 100;
		if(width <= 0) {
			width = 300;
		}
		
		// A square size is requested, but the loop below uses the matrix's own reported width and
		// height.
		matrix = writer.encode(contents, BarcodeFormat.QR_CODE, width, width);
		
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int halfW = w / 2;
		int halfH = h / 2;
		// A new int array starts at 0, which is a fully transparent pixel, so only dark modules
		// and the logo get painted.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				//中心区域绘制logo，其余位置绘制二维码的黑色点
				if (x > halfW - 20 && x < halfW + 20
						&& y > halfH - 20 && y < halfH
								+ 20) {
					// Both bounds are strict, so the window is 39×39 pixels. With w = 504, halfW =
					// 252, x runs from 233 to 271 and reads logo columns 1 to 39.
					pixels[y * w + x] = logoBitmap.getPixel(x - halfW + 20, y
							- halfH + 20);
				} else {
					if (matrix.get(x, y)) {
						pixels[y * w + x] = 0xff000000;
					}
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w matches the row layout y * w + x used to fill pixels.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
