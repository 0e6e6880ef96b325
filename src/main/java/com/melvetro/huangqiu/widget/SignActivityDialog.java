/*
 * The form is built in code in onCreate, which the Dialog runs when first shown, so the field
 * references used by confirm exist only from then on. The cancel button dismisses and reports at
 * once; the confirm button runs confirm, which checks the name and phone, builds the JSON object
 * from the trimmed field texts and the checked sex, and only then dismisses and hands it on. A
 * failed check shows a toast and leaves the dialog open.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The real-name form asked for before joining an organization or signing up for an activity:
 * name, ID card number, phone and sex. Confirm hands {name, IDcard, tel, sex ("0" man, "1"
 * woman)} to the ConfirmButtonListener, the keys the server sends back in "info"; cancel tells
 * the CancleButtonListener. Only the two buttons close it.
 */
public class SignActivityDialog extends Dialog {

	private EditText nameEdit;
	private EditText idCardEdit;
	private EditText telEdit;
	private RadioButton manButton;
	private ConfirmButtonListener confirmListener;
	private CancleButtonListener cancleListener;

	public interface ConfirmButtonListener {
		void onConfirmClicked(JSONObject info);
	}

	public interface CancleButtonListener {
		void onCancleClicked();
	}

	public SignActivityDialog(Context context) {
		// Uses the app's dialog style from resources; setCancelable(false) stops the back key and
		// outside touches from closing it.
		super(context, R.style.dialog);
		setCancelable(false);
	}

	public void setOnConfirmButtonClickListener(ConfirmButtonListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public void setOnCancleButtonClickListener(CancleButtonListener cancleListener) {
		this.cancleListener = cancleListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(context);
		title.setText("请完善真实信息");
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		layout.addView(title);
		nameEdit = addField(layout, "真实姓名", InputType.TYPE_CLASS_TEXT);
		idCardEdit = addField(layout, "身份证号码", InputType.TYPE_CLASS_TEXT);
		telEdit = addField(layout, "电话", InputType.TYPE_CLASS_PHONE);
		RadioGroup sexGroup = new RadioGroup(context);
		sexGroup.setOrientation(RadioGroup.HORIZONTAL);
		manButton = new RadioButton(context);
		manButton.setText("男");
		// Generated ids let the RadioGroup check the buttons by id and keep only one of them
		// selected.
		manButton.setId(View.generateViewId());
		RadioButton womanButton = new RadioButton(context);
		womanButton.setText("女");
		womanButton.setId(View.generateViewId());
		sexGroup.addView(manButton);
		sexGroup.addView(womanButton);
		// Man is pre-selected, so sex is "0" unless the woman button is chosen.
		sexGroup.check(manButton.getId());
		layout.addView(sexGroup);
		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses before calling back, so the listener sees the dialog already closed.
				dismiss();
				if (cancleListener != null) {
					cancleListener.onCancleClicked();
				}
			}
		});
		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		// Zero width with weight 1 each splits the row evenly between the two buttons.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		// The dialog content is 85% of the screen width, for example 918 px on a 1080 px screen.
		setContentView(layout, new ViewGroup.LayoutParams((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds one full-width, single-line field with the hint as its label and returns it for later
	 * reading.
	 */
	private EditText addField(LinearLayout layout, String hint, int inputType) {
		EditText edit = new EditText(getContext());
		edit.setHint(hint);
		edit.setInputType(inputType);
		edit.setSingleLine(true);
		layout.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return edit;
	}

	private void confirm() {
		// Trimmed, so a name or phone made only of spaces counts as empty.
		String name = nameEdit.getText().toString().trim();
		String tel = telEdit.getText().toString().trim();
		if (name.equals("")) {
			Toast.makeText(getContext(), "真实姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only name and phone are required; the ID card number is sent as typed, even when empty.
		if (tel.equals("")) {
			Toast.makeText(getContext(), "电话不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject info = new JSONObject();
		try {
			info.put("name", name);
			info.put("IDcard", idCardEdit.getText().toString().trim());
			info.put("tel", tel);
			info.put("sex", manButton.isChecked() ? "0" : "1");
		} catch (JSONException e) {
			// If building the object fails, the error is logged and the dialog stays open with no
			// callback.
			e.printStackTrace();
			return;
		}
		dismiss();
		if (confirmListener != null) {
			confirmListener.onConfirmClicked(info);
		}
	}
}
