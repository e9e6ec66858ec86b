/*
 * Normalises the pre-recycle count field when it gains focus. The text is parsed as an int, and a
 * zero or unparseable value empties the field so the user can type straight away, e.g. "0" becomes
 * "" and "007" becomes "7". The cursor then moves to the end; losing focus changes nothing.
 */
package com.dravotro.disinfectsystem.modules.recycle.service;

import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class PreRecycleCountEditTextOnFocusChangeListener implements View.OnFocusChangeListener {

	private final String TAG = PreRecycleCountEditTextOnFocusChangeListener.class.getName();

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		Log.e(TAG, "onFocusChange");

		if (hasFocus) {
			EditText editText = (EditText) view;
			if (editText != null) {
				Editable ed = editText.getText();

				if (ed != null) {
					int toValue = 0;
					try {
						toValue = Integer.parseInt(ed.toString());
					} catch (final NumberFormatException e) {
						Log.e(TAG, "预回收数量不是整数");
					}
					final String str = (toValue == 0) ? "" : String.valueOf(toValue);
					editText.setText(str);
					editText.setSelection(str.length());
				}
			} else {
				Log.e(TAG, "预回收数量处理控件不是EditText");
			}
		}
	}
}
