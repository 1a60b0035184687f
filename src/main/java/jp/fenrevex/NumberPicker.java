/*
 * Builds a vertical "+", digit, "-" stack in code and keeps the digit in mCurrent. Both buttons go
 * through changeCurrent, which wraps the value into 0 to 9 and then refreshes the text through
 * updateView. Callers read the value with getCurrent; there is no setter, so every picker starts
 * at 0.
 */
package jp.fenrevex;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One-digit picker used by Select_distance and Select_tm: a "+" button, the digit, and a "-"
 * button, stacked vertically. The digit runs from 0 to 9 and wraps around in both directions.
 * The views are built here, so the layouts only name the class.
 */
public class NumberPicker extends LinearLayout {

	private static final int MIN = 0;
	private static final int MAX = 9;

	private int mCurrent = MIN;
	private TextView mText;

	public NumberPicker(Context context) {
		this(context, null);
	}

	/**
	 * This two-argument constructor is the one used when the view is inflated from a layout.
	 */
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// All three children share this 48dp width, and the digit is also 48dp tall; dp converts
		// by screen density, so at density 2 it gives 96 pixels.
		int width = dp(48);

		Button increment = new Button(context);
		increment.setText("+");
		increment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCurrent(mCurrent + 1);
			}
		});

		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

		Button decrement = new Button(context);
		decrement.setText("-");
		decrement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCurrent(mCurrent - 1);
			}
		});

		addView(increment, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		addView(mText, new LinearLayout.LayoutParams(width, dp(48)));
		addView(decrement, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));

		// Needed so that the digit shows 0 before any click.
		updateView();
	}

	/**
	 * The digit now shown, 0 to 9.
	 */
	public int getCurrent() {
		return mCurrent;
	}

	private void changeCurrent(int current) {
		// 9 + 1 gives 0 and 0 - 1 gives 9.
		if (current > MAX) {
			current = MIN;
		} else if (current < MIN) {
			current = MAX;
		}
		mCurrent = current;
		updateView();
	}

	private void updateView() {
		mText.setText(String.valueOf(mCurrent));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
