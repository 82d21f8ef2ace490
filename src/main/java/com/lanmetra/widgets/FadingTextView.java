package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;

import java.util.Arrays;

@SuppressWarnings("UnusedDeclaration")
public class FadingTextView extends RelativeLayout {

	//--- Members ---//
	private boolean clickable = false;
	/**
	 * The button sits over the text view and is shown only while the widget is clickable; both
	 * receive the same text and size.
	 */
	private Button button = null;
	private TextView textView = null;


	//--- Constructors ---//

	public FadingTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}


	//--- Private Methods ---//

	/**
	 * Inflates the layout and applies the text attributes.
	 *
	 * @param context The context to get the resource.
	 * @param attrs attributes
	 * @param defStyle style
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load the form control XML layout
		View fadingLayout = View.inflate(getContext(), R.layout.fadingtextview_widget, null);

		// FadingTextView button
		button = (Button)fadingLayout.findViewById(R.id.button);
		textView = (TextView)fadingLayout.findViewById(R.id.text);

		if (attrs != null) {
			// Arguments of TextView need to be retrieved before FadingTextView can apply them to the button
			int[] buttonId = {
				android.R.attr.text,
				android.R.attr.textColor,
				android.R.attr.textSize
			};
			// obtainStyledAttributes expects the attribute array in ascending order, and the
			// indices it returns refer to this sorted order, so the switch below looks the
			// attribute up through buttonId[attr].
			Arrays.sort(buttonId);

			// Get the attrs
			TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, buttonId, 0, defStyle);
			for (int i=0; i<styledAttrs.getIndexCount(); i++) {
				final int attr = styledAttrs.getIndex(i);
				// getIndex only reports attributes that are actually set, so any attribute missing
				// from the XML or style leaves the inflated defaults of the text view and button
				// unchanged.
				switch (buttonId[attr]) {
					case android.R.attr.text:          setText(styledAttrs.getString(attr)); break;
					case android.R.attr.textColor:     textView.setTextColor(styledAttrs.getColor(attr, Color.TRANSPARENT)); break;
					// The size is read as pixels, so it is applied with COMPLEX_UNIT_PX to stop it
					// from being scaled a second time.
					case android.R.attr.textSize:      setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, styledAttrs.getDimensionPixelSize(attr, 0)); break;
				}
			}
			styledAttrs.recycle();

			// Clickable
			setClickable(clickable);
		}

		// The inflated layout is only attached after the attributes are applied, and it is
		// attached even when attrs is null.
		addView(fadingLayout);
	}

	public void setTextSizeWithUnit(int unit, float textSize) {
		button.setTextSize(unit, textSize);
		textView.setTextSize(unit, textSize);
	}


	//--- Overridden Methods ---//

	/*
	 * Display a horizontal gradient along the TextView.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (textView != null) {
			String text = textView.getText().toString();
			int measuredWidth = getMeasuredWidth();

			// The full unwrapped text width is measured with the text view's paint, so the fade
			// only appears when the text is wider than this widget.
			float textWidth = textView.getPaint().measureText(text);

			// Check if the text of the TextView is going beyond the maximum width
			if (textWidth > measuredWidth) {
				// If yes, a gradient fading out towards the right side is set
				int widthFade = getResources().getDimensionPixelSize(R.dimen.action_bar_title_fadingedge_width);

				int color = textView.getCurrentTextColor();
				int colors[] = new int[] {
					color,
					color,
					ColorUtil.withAlpha(color, 0.0f)
				};

				// The middle stop is where the fade begins, widthFade pixels from the right edge;
				// with a width of 300 and a fade of 60 it is 240/300 = 0.8.
				float positions[] = new float[] {
					0.0f,
					(float)(measuredWidth - widthFade) / (float)measuredWidth,
					1.0f
				};

				Shader sH = new LinearGradient(0.0f, 0.0f, measuredWidth, 0.0f, colors, positions, Shader.TileMode.CLAMP);
				textView.getPaint().setShader(sH);
			} else {
				// If the text of the TextView is short, no gradient is needed. Remove previous gradients.
				textView.getPaint().setShader(null);
			}
		}

		// The shader is set before the children are drawn, so the fade is applied in the same
		// frame.
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean isClickable() {
		return clickable;
	}

	@Override
	public void setClickable(boolean clickable) {
		this.clickable = clickable;

		// Visibility and clickability of the button follow the flag, so a non-clickable widget
		// shows only the faded text.
		ViewUtil.setViewVisible(button, clickable);
		button.setClickable(clickable);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Clicks are delivered through the button, so the listener only fires while the button is
		// visible and clickable.
		button.setOnClickListener(onClickListener);
	}

	public void setText(String text) {
		button.setText(text);
		textView.setText(text);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTextSize(float textSize) {
		button.setTextSize(textSize);
		textView.setTextSize(textSize);
	}
}
