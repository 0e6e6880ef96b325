/*
 * A dialog showing a numeric progress bar for an upload, with progress given as an int or as a
 * decimal string.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.melvetro.huangqiu.dawm.R;

public class UploadDialog extends Dialog {

	/**
	 * Bound in onCreate; both setProgress methods use it, so they work only after the dialog has
	 * been created.
	 */
	private NumberProgressBar mNumberProgressBar = null;

	public UploadDialog(Context context) {
		super(context, R.style.dialog);
	}

	public UploadDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.upload_dialog_layout);
		mNumberProgressBar = (NumberProgressBar) findViewById(R.id.numberProgressBar);
	}
	
	public void setProgress(int progress){
		mNumberProgressBar.setProgress(progress);
	}

    public void setProgress(String progressStr){
        try {
            // A string that isn't an integer, such as "42%", throws NumberFormatException, which
            // is caught and printed, leaving the progress unchanged.
            int progress = Integer.parseInt(progressStr); // 把进度字符串转为int型
            mNumberProgressBar.setProgress(progress);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

	private static UploadDialog mUploadDialog = null;

	/**
	 * Each call builds a new dialog with the dialog style and replaces the single static
	 * reference.
	 */
	public static UploadDialog createUploadDialog(Context context) {
		mUploadDialog = new UploadDialog(context);
		return mUploadDialog;
	}
}
