/*
 * Shows the device's images from the media store in a grid, newest first, with a popup to narrow
 * the grid to one folder and an optional camera cell. Selection settings come from the fragment
 * arguments. In mode 0 a tap reports one image at once; in mode 1 checkmarks build a list of paths
 * checked against max_select_count. Results go to the host activity through ImageSelectCallback. A
 * camera photo is written to a file whose path survives recreation through the saved state.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.melvetro.huangqiu.dawm.adapter.FolderAdapter;
import com.melvetro.huangqiu.dawm.adapter.ImagePickerAdapter;
import com.melvetro.huangqiu.dawm.model.FolderDetail;
import com.melvetro.huangqiu.dawm.model.ImageDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本机图片网格：按文件夹浏览、单选或多选、拍照
 */
public class ImageGridFragment extends Fragment {

	private static final int REQUEST_CAMERA = 100;

	/**
	 * Read from the arguments in onCreateView; selectedImages may start from default_result, which
	 * is copied into a new list first.
	 */
	private int maxSelectCount;
	private int selectCountMode;
	private ArrayList<String> selectedImages = new ArrayList<String>();
	private final List<ImageDetail> allImages = new ArrayList<ImageDetail>();
	private final List<FolderDetail> folders = new ArrayList<FolderDetail>();

	private ImagePickerAdapter imageAdapter;
	private FolderAdapter folderAdapter;
	private Button categoryButton;
	private ListPopupWindow folderPopup;
	/**
	 * Set before the camera is launched and restored in onCreate, since the activity may be
	 * recreated while the camera app is open.
	 */
	private File cameraFile;
	private ImageSelectCallback callback;

	public interface ImageSelectCallback {
		void onImageSelected(String imgPath);

		void onCameraImageCaptured(File imgFile);

		void onSelectCountChanged(int selectCount);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ImageSelectCallback; otherwise this cast throws
		// ClassCastException.
		callback = (ImageSelectCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraFile = (File) savedInstanceState.getSerializable("camera_file");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("camera_file", cameraFile);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.multi_images_grid_layout, container, false);
		Bundle args = getArguments();
		// Missing ints read as 0: a maximum of 0 makes isSelectionFull true at once, and mode 0 is
		// single selection.
		maxSelectCount = args.getInt("max_select_count");
		selectCountMode = args.getInt("select_count_mode");
		if (args.getStringArrayList("default_result") != null) {
			selectedImages = new ArrayList<String>(args.getStringArrayList("default_result"));
		}

		imageAdapter = new ImagePickerAdapter(getActivity(), args.getBoolean("show_camera", true));
		// Checkmarks appear only in mode 1.
		imageAdapter.setShowCheckmark(selectCountMode == 1);
		imageAdapter.setSelectionListener(new ImagePickerAdapter.SelectionListener() {
			@Override
			public boolean isSelectionFull() {
				// Limit check for the adapter: with a maximum of 9 and 9 paths chosen it returns
				// true.
				return selectedImages.size() >= maxSelectCount;
			}

			@Override
			public void onSelectionChanged(ImageDetail image) {
				// Toggles by path, so choosing an image already in the list removes it; the new
				// count goes to the host after every change.
				if (selectedImages.contains(image.path)) {
					selectedImages.remove(image.path);
				} else {
					selectedImages.add(image.path);
				}
				callback.onSelectCountChanged(selectedImages.size());
			}
		});
		GridView gridView = (GridView) rootView.findViewById(R.id.grid);
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageDetail image = (ImageDetail) imageAdapter.getItem(position);
				// A null item is the camera cell; in mode 1 a tap on an image is ignored here.
				if (image == null) {
					openCamera();
				} else if (selectCountMode == 0) {
					callback.onImageSelected(image.path);
				}
			}
		});

		folderAdapter = new FolderAdapter(getActivity());
		categoryButton = (Button) rootView.findViewById(R.id.category_btn);
		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolders();
			}
		});
		loadImages();
		return rootView;
	}

	public ArrayList<String> getSelectedImages() {
		return selectedImages;
	}

	/**
	 * 读取媒体库中的图片，按所在文件夹归类
	 */
	private void loadImages() {
		// Columns are read by index in the order of this projection: 0 is the path, 1 the display
		// name, 2 the date added. The newest rows come first.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATE_ADDED },
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows with no path, or whose file is gone from disk, are skipped.
				if (path == null || !new File(path).exists()) {
					continue;
				}
				ImageDetail image = new ImageDetail(path, cursor.getString(1), cursor.getLong(2));
				allImages.add(image);
				FolderDetail folder = new FolderDetail();
				folder.path = new File(path).getParent();
				// The lookup uses a new FolderDetail with only its path set, so grouping rests on
				// how FolderDetail.equals compares entries.
				int index = folders.indexOf(folder);
				if (index < 0) {
					folder.name = new File(folder.path).getName();
					// Rows arrive newest first, so each folder's cover is its newest image. If
					// a.jpg was added after b.jpg in the same folder, the cover is a.jpg and
					// images hold [a, b].
					folder.cover = image;
					folder.images = new ArrayList<ImageDetail>();
					folders.add(folder);
				} else {
					folder = folders.get(index);
				}
				folder.images.add(image);
			}
			cursor.close();
		}
		// With a null cursor both adapters still receive the empty lists.
		imageAdapter.setImages(allImages, selectedImages);
		folderAdapter.setFolders(folders);
	}

	private void showFolders() {
		// The popup is built on the first tap and reused afterwards.
		if (folderPopup == null) {
			folderPopup = new ListPopupWindow(getActivity());
			folderPopup.setAdapter(folderAdapter);
			folderPopup.setAnchorView(categoryButton);
			folderPopup.setModal(true);
			folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					folderAdapter.setSelectedIndex(position);
					// A null entry stands for all images; the camera cell is shown only in that
					// view, and the button text follows the choice.
					FolderDetail folder = (FolderDetail) folderAdapter.getItem(position);
					imageAdapter.setShowCamera(folder == null);
					imageAdapter.setImages(folder == null ? allImages : folder.images, selectedImages);
					categoryButton.setText(folder == null ? "所有图片" : folder.name);
					folderPopup.dismiss();
				}
			});
		}
		folderPopup.show();
	}

	private void openCamera() {
		// Photos go to a camera folder in app-specific external storage, named by the current time
		// in milliseconds.
		File dir = new File(getActivity().getExternalFilesDir(null), "camera");
		dir.mkdirs();
		cameraFile = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAMERA) {
			// A cancelled or failed capture deletes the file reserved for it; other request codes
			// are ignored.
			if (resultCode == Activity.RESULT_OK) {
				callback.onCameraImageCaptured(cameraFile);
			} else if (cameraFile != null) {
				cameraFile.delete();
			}
		}
	}
}
