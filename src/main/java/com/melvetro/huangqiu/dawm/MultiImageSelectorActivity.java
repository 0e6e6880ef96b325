/*
 * Hosts an ImageGridFragment for picking images and returns the chosen file paths to the caller
 * under the "select_result" extra. Intent extras set the maximum count (default 9), the count mode
 * (default 1) and whether a camera entry is shown; in mode 1 a "default_list" seeds the
 * preselection, and all of these are forwarded to the fragment as arguments. The fragment calls
 * back through ImageSelectCallback: a single pick or a camera capture is appended to
 * selectedImages and returned at once, while count changes only relabel the commit button. The
 * commit button returns the fragment's own selection instead of selectedImages.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends FragmentActivity implements ImageGridFragment.ImageSelectCallback {

    private int maxSelectCount;

    private ArrayList<String> selectedImages = new ArrayList<String>();

    private Button commitButton;

    private ImageGridFragment imageFragment = null;
    private TextView titleView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);

        final Intent intent = getIntent();

        maxSelectCount = intent.getIntExtra("max_select_count", 9);
        // Only mode 1 reads default_list; other modes start from the empty list created with the
        // field.
        final int selectCountMode = intent.getIntExtra("select_count_mode", 1);
        final boolean isShow = intent.getBooleanExtra("show_camera", true);

        // 多选且设置有默认值
        if (selectCountMode == 1
                && intent.hasExtra("default_list")) {
            selectedImages = intent.getStringArrayListExtra("default_list");
        }

        Bundle bundle = new Bundle();
        bundle.putInt("max_select_count", maxSelectCount);
        bundle.putInt("select_count_mode", selectCountMode);
        bundle.putBoolean("show_camera", isShow);
        // The preselection reaches the fragment as "default_result"; this bundle is used only when
        // a new fragment is created below.
        bundle.putStringArrayList("default_result", selectedImages);

        // After a recreation the restored grid stays; a new one would lie over it.
        imageFragment = (ImageGridFragment) getSupportFragmentManager().findFragmentById(R.id.image_grid);
        if (imageFragment == null) {
            imageFragment = new ImageGridFragment();
            imageFragment.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.image_grid, imageFragment)
                    .commit();
        }

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.picture));
        titleView.setOnClickListener(new OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) 
			{
				// Tapping the title cancels and returns no data.
				setResult(RESULT_CANCELED);
                finish();
			}
		});

        commitButton = (Button) findViewById(R.id.commit);
        if (selectedImages == null || selectedImages.size() <= 0) {
        	commitButton.setText("完成");
        	commitButton.setEnabled(false);
        } else {
            // Example: three preselected paths with the default limit give the label 完成(3/9).
            commitButton.setText("完成(" + selectedImages.size() + "/" + maxSelectCount + ")");
        	commitButton.setEnabled(true);
        }

        commitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Returns the fragment's current selection, so paths deselected in the grid are
            	// left out; an empty or null selection keeps the screen open.
            	ArrayList<String> r = imageFragment.getSelectedImages();
            	if (r != null && r.size() > 0)
            	{
            		Intent data = new Intent();
                    data.putStringArrayListExtra("select_result", r);
                    setResult(RESULT_OK, data);
                    finish();
            	}
            }
        });
        
    }

    @Override
    public void onImageSelected(String imgPath) {

        Intent intent = new Intent();
        // The picked path is appended after any preselected paths, so the result holds the
        // defaults plus the new one.
        selectedImages.add(imgPath);
        intent.putStringArrayListExtra("select_result", selectedImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCameraImageCaptured(File imgFile) {
        // A null file is ignored and the screen stays open; otherwise the captured path is
        // appended after any preselected ones and returned.
        if (imgFile != null) {

            // Notify system album there is a new picture
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imgFile);
            mediaScanIntent.setData(contentUri);
            MultiImageSelectorActivity.this.sendBroadcast(mediaScanIntent);

            Intent intent = new Intent();
            selectedImages.add(imgFile.getAbsolutePath());
            intent.putStringArrayListExtra("select_result", selectedImages);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onSelectCountChanged(int selectCount) {
        // Example: with a limit of 9, a count of 2 shows 完成(2/9); zero restores the plain label
        // and disables the button.
        if (selectCount > 0) {
            commitButton.setText("完成(" + selectCount + "/" + maxSelectCount + ")");
            commitButton.setEnabled(true);
        } else {
            commitButton.setText("完成");
            commitButton.setEnabled(false);
        }
    }
}
