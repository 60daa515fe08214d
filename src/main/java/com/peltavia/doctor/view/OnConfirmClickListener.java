/*
 * Picker callback: onClickOk is required and receives the chosen text; onClickCancel does nothing
 * unless overridden.
 */
package com.peltavia.doctor.view;

/**
 * 选择框的确定和取消
 */
public abstract class OnConfirmClickListener {

	public abstract void onClickOk(String date);

	public void onClickCancel() {
	}
}
