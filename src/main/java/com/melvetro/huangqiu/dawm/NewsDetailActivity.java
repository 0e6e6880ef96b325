/*
 * Shows a news page in a WebView, loading the URL passed as the "link" extra. JavaScript is on
 * while file and content access are off. The inner NewsWebViewClient swaps between the loading
 * layout and the WebView as each page starts and finishes. NewsChromeClient and the URL-override
 * method only defer to the base classes.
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

/**
 * @discription 新闻详细
 *
 */
public class NewsDetailActivity extends BaseActivity {
	
	//标题栏
	private RelativeLayout titleLeftLayout = null;
	private TextView titleText = null;
	
	private RelativeLayout loadingLayout = null;
	private WebView webView = null;

	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_layout);
		
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("新闻资讯");
		
		titleLeftLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// The "link" extra is used directly as the URL to load.
		String newsId = getIntent().getStringExtra("link");
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// JavaScript runs in the page, while file and content URLs cannot be read.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowContentAccess(false);
		webView.setWebViewClient(new NewsWebViewClient(NewsDetailActivity.this));
		webView.setWebChromeClient(new NewsChromeClient(NewsDetailActivity.this));
		webView.setLongClickable(true);
		// Shown here, but onPageStarted hides it again until the page has finished loading.
		webView.setVisibility(View.VISIBLE);
		webView.requestFocus();
		webView.loadUrl(newsId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen without going back through the WebView's history.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	final class NewsWebViewClient extends WebViewClient{
		
		Context context = null;
		
		public NewsWebViewClient(Context c){
			context = c;
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		/**
		 * Each finished page hides the loading layout and shows the WebView again.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingLayout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Each page start, including links followed inside the view, brings the loading layout
		 * back.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingLayout.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
	}
	
	final class NewsChromeClient extends WebChromeClient{
		
		Context context = null;
		
		public NewsChromeClient(Context c){
			context = c;
		}
		
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}
}
