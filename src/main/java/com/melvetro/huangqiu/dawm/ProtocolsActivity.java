/*
 * Shows the usage agreement page in a WebView with JavaScript enabled. While a page loads, a
 * loading overlay covers it. LoadingWebViewClient shows the overlay and hides the WebView when a
 * page starts, then swaps them back when it finishes. The title's left button and the back key
 * both simply close the activity.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProtocolsActivity extends BaseActivity {
	
	/**
	 * 标题左侧按钮
	 */
	private RelativeLayout titleLeftButton = null;
	
	/**
	 * 标题文字
	 */
	private TextView titleView = null;
	
	/**
	 * 载入中
	 */
	private RelativeLayout loadingView = null;

	/**
	 * webview
	 */
	private WebView webView = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the news detail layout, which supplies the title, loadingLayout and webView ids
		// used here.
		setContentView(R.layout.news_detail_layout);
		
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText("使用协议");
		
		titleLeftButton = (RelativeLayout)findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProtocolsActivity.this.finish();
			}
		});
		
		//初始化loading view
		loadingView = (RelativeLayout)findViewById(R.id.loadingLayout);
		
		//初始化Web View
		webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new LoadingWebViewClient(ProtocolsActivity.this));
		webView.setWebChromeClient(new ProgressWebChromeClient(ProtocolsActivity.this));
		webView.setLongClickable(true);
		// The WebView is made visible here, but onPageStarted hides it again until the first page
		// finishes.
		webView.setVisibility(View.VISIBLE);
		webView.requestFocus();
		webView.loadUrl("http://www.shop-agreement.example/agreement.html");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		//返回按钮
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen outright instead of moving back through the WebView's
			// history.
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Loading web view
	 */
	final class LoadingWebViewClient extends WebViewClient {
		Context context;

		public LoadingWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs for each finished load and undoes what onPageStarted did.
			loadingView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Progress web chrome client
	 */
	final class ProgressWebChromeClient extends WebChromeClient {
		Context context;

		public ProgressWebChromeClient(Context context) {
			this.context = context;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}
}
