/*
 * Wheel picker drawn by hand. data holds the items, selected is the centred index and offset is
 * the drag distance in pixels. Dragging adds to offset and moves selected by one item each time
 * offset passes half an item height, calling selecting. Lifting or cancelling resets offset and
 * calls endSelect. onDraw lays out the visible rows from these same fields.
 */
package com.peltavia.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 滚轮选择器：上下拖动选择，中间一行为选中项，松手时回调endSelect
 */
public class ScrollerNumberPicker extends View {
	/**
	 * Five rows fill the view height, so each item is height/5, for example 50 px in a 250 px
	 * view.
	 */
	private static final int SHOW_COUNT = 5;
	private ArrayList<String> data = new ArrayList<String>();
	private int selected = 0;
	private float offset, lastY;
	private OnSelectListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScrollerNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
		paint.setTextSize(textSize);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		selectedPaint.set(paint);
		selectedPaint.setColor(Color.BLACK);
	}

	public void setData(ArrayList<String> data) {
		// Null becomes an empty list, and new data always resets the selection to the first item.
		this.data = data == null ? new ArrayList<String>() : data;
		selected = 0;
		invalidate();
	}

	/**
	 * Indexes outside the current data are ignored, so call this after setData.
	 */
	public void setDefault(int index) {
		if (index >= 0 && index < data.size()) {
			selected = index;
			invalidate();
		}
	}

	public String getSelectedText() {
		// Empty data gives "" instead of throwing.
		return data.isEmpty() ? "" : data.get(selected);
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	private float itemHeight() {
		return getHeight() / (float) SHOW_COUNT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float itemHeight = itemHeight();
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the text is centred vertically.
		float centerY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
		// Draws one extra row above and below the five visible ones, i from -3 to 3, so rows
		// sliding in during a drag are already drawn.
		for (int i = -SHOW_COUNT / 2 - 1; i <= SHOW_COUNT / 2 + 1; i++) {
			int index = selected + i;
			if (index >= 0 && index < data.size()) {
				canvas.drawText(data.get(index), getWidth() / 2f, centerY + i * itemHeight + offset, i == 0 ? selectedPaint : paint);
			}
		}
		// The two lines mark the top and bottom of the middle row.
		float top = (getHeight() - itemHeight) / 2;
		canvas.drawLine(0, top, getWidth(), top, paint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float itemHeight = itemHeight();
			// Before layout the height is 0, and with a zero item height the loops below would
			// move selected to one end on any move.
			if (itemHeight == 0) {
				break;
			}
			offset += event.getY() - lastY;
			lastY = event.getY();
			// 下拉显示前面的项，上推显示后面的项
			while (offset >= itemHeight / 2 && selected > 0) {
				selected--;
				offset -= itemHeight;
			}
			while (offset <= -itemHeight / 2 && selected < data.size() - 1) {
				selected++;
				offset += itemHeight;
			}
			// At the first or last item, any further drag past the end is cancelled, so the list
			// cannot move beyond its ends.
			if ((selected == 0 && offset > 0) || (selected == data.size() - 1 && offset < 0)) {
				offset = 0;
			}
			if (listener != null) {
				listener.selecting(this, selected, getSelectedText());
			}
			invalidate();
			break;
		default:
			// Any other action, such as ACTION_UP or ACTION_CANCEL, snaps the wheel back and
			// reports the final choice.
			offset = 0;
			if (listener != null) {
				listener.endSelect(this, selected, getSelectedText());
			}
			invalidate();
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
		return true;
	}

	public interface OnSelectListener {
		void endSelect(ScrollerNumberPicker picker, int id, String text);

		void selecting(ScrollerNumberPicker picker, int id, String text);
	}
}
