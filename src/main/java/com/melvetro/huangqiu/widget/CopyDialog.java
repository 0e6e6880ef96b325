/*
 * Shows a dialog with a single copy option; tapping it calls the registered ButtonClickListener,
 * if any, and then closes the dialog.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melvetro.huangqiu.dawm.R;

public class CopyDialog extends Dialog {
	
	private ButtonClickListener listner = null;

	public CopyDialog(Context context) {
		super(context, R.style.dialog);
	}
	
	/**
	 * Lets the caller pick the theme; the one-argument form uses R.style.dialog.
	 */
	public CopyDialog(Context context, int theme) {
		super(context, theme);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_dialog_layout);
		
		findViewById(R.id.copyLayout).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after the dialog is shown.
				if (listner != null) {
					listner.onCopyClicked();
				}
				dismiss();
			}
		});
		
	}
	
	public void setOnDialogListner(ButtonClickListener listner) {
		this.listner = listner;
	}
	
	public interface ButtonClickListener {
		public void onCopyClicked();
	}

}
