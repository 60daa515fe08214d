/*
 * TextWatcher base that ignores the before and during callbacks. It passes the final text,
 * together with the tag given at construction, to onEditTextChanged, so one subclass can tell
 * which field changed.
 */
package com.peltavia.doctor.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入框内容变化监听，tag区分是哪个输入框
 */
public abstract class EditTextChangedListener implements TextWatcher {
	private int tag;

	public EditTextChangedListener(int tag) {
		this.tag = tag;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		onEditTextChanged(s, tag);
	}

	public abstract void onEditTextChanged(Editable s, int tag);
}
