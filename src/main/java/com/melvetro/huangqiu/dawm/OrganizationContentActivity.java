/*
 * Shows an organization's introduction text, passed in the content extra, with a back button that
 * finishes the screen.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * 机构简介全文
 */
public class OrganizationContentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_content_layout);
		((TextView) findViewById(R.id.title)).setText("机构简介");
		View titleLeftButton = findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The text is parsed as HTML; a missing extra shows empty text without calling fromHtml.
		String content = getIntent().getStringExtra("content");
		((TextView) findViewById(R.id.content)).setText(content == null ? "" : Html.fromHtml(content));
	}
}
