package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.util.ColorUtil;

import java.util.Hashtable;

/**
 * <p>
 * Support custom Fonts in a TextView<br/>
 * </p>
 */
@SuppressWarnings("UnusedDeclaration")
public class TypefaceTextView extends TextView {

	public enum FadingEdge {
		NONE,
		HORIZONTAL,
		VERTICAL
	}


	//--- Members ---//

	// Cached typefaces
	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>(3);
	private String fontPath = null;

	// Gradient fading on the edge
	private FadingEdge fadingEdge = FadingEdge.NONE;


	//--- Constructors ---//
	/**
	 * <p>Initialize the Fading edge. If the text cannot be displayed on one line, a text with faded-out
	 * ellipsizes will be shown.<br />
	 * <br/>
	 * A fading edge applies to only one edge or the end of a textview.</p>
	 *
	 * @param context Context used to initialise
	 * @see TypefaceTextView#init(Context, AttributeSet, int)
	 */
	public TypefaceTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	/**
	 * <p>Initialize the Fading edge. If the text cannot be displayed on one line, a text with faded-out
	 * ellipsizes will be shown.<br />
	 * <br/>
	 * A fading edge applies to only one edge or the end of a textview.</p>
	 *
	 * @param context Context used to initialise
	 * @param attrs Set of attributes associated to the Layout (XML)
	 * @see TypefaceTextView#init(Context, AttributeSet, int)
	 */
	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	/**
	 * <p>Initialize the Fading edge. If the text cannot be displayed on one line, a text with faded-out
	 * ellipsizes will be shown.<br />
	 * <br/>
	 * A fading edge applies to only one edge or the end of a textview.</p>
	 *
	 * @param context Context used to initialise
	 * @param attrs Contains all attributes associated to the Layout
	 * @param defStyle Default style attribute
	 * @see TypefaceTextView#init(Context, AttributeSet, int)
	 */
	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}


	//--- Private Methods ---//

	/**
	 * Load the pending typeface to be applied onto the text.
	 */
	private void applyPendingTypeface() {
		// apply pending typeface, using cached if possible
		if (fontPath != null) {
			Typeface typeface = typefaceCache.get(fontPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
				typefaceCache.put(fontPath, typeface);
			}

			// set typeface and clear out
			setTypeface(typeface);
			// The path is cleared after use, so the typeface is applied only once per init;
			// onTextChanged calls after that do nothing.
			fontPath = null;
		}
	}

	/**
	 * <p>Load the typeface to have a reference to the font.</p>
	 *
	 * @param context Context used to initialise
	 * @param attrs Contains all attributes associated to the Layout
	 * @param defStyle Default style attribute
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Layout editors cannot load assets, so custom fonts and fading edges are skipped in edit
		// mode.
		if (isInEditMode()) return;

		if (attrs != null) {
			// setup custom typeface
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, defStyle, 0);
			// Index 0 is the font path and index 1 the fading edge mode, following the order of
			// attributes in R.styleable.TypefaceTextView.
			fontPath = ta.getString(0);
			if (getText() != null) {
				applyPendingTypeface();
			}

			// Fading edge
			String fadingEdgeStr = ta.getString(1);
			if (fadingEdgeStr != null) {
				try {
					// The value is matched case-insensitively with spaces trimmed; an unknown name
					// is ignored and the current mode, NONE by default, is kept.
					fadingEdge = FadingEdge.valueOf(fadingEdgeStr.trim().toUpperCase());
				} catch (Exception e) {}
			}

			ta.recycle();
		}
	}


	//--- Overriden methods ---//

	/**
	 * Set a gradient on the text, the gradient is attached to the bottom or the right side of the text.<br/>
	 * This method needs to be used if the text cannot be used in its whole on one line (a text with
	 * '...' needs to be shown)<br/>
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The gradient is rebuilt only when the layout bounds change, so changing the text or
		// color without a resize keeps the old shader.
		if (fadingEdge != FadingEdge.NONE && changed) {
			LinearGradient sH = null;

			final int color = getCurrentTextColor();
			final int viewWidth = getMeasuredWidth();
			final int viewHeight = getMeasuredHeight();

			// The horizontal fade is as wide as the view is tall; for a view 200 wide and 40 high
			// the fade begins at 160/200 = 0.8.
			if (fadingEdge == FadingEdge.HORIZONTAL && getLayout().getLineWidth(0) > viewWidth) {
				final int colors[] = new int[] {
					color,
					color,
					ColorUtil.withAlpha(color, 0.0f)
				};

				final float positions[] = new float[] {
					0.0f,
					(float)(viewWidth - viewHeight) / (float)viewWidth,
					1.0f
				};

				sH = new LinearGradient(0.0f, 0.0f, viewWidth, 0.0f, colors, positions, Shader.TileMode.CLAMP);
			} else if (fadingEdge == FadingEdge.VERTICAL) {
				// This counts how many whole lines fit between the paddings; the vertical fade
				// starts at 88% of the view height.
				int maxLines = (viewHeight - getPaddingTop() - getPaddingBottom()) / getLineHeight();
				if (getLineCount() > maxLines) {
					final int colors[] = new int[] {
							color,
							color,
							ColorUtil.withAlpha(color, 0.0f)
					};

					final float positions[] = new float[] {
							0.0f,
							0.88f,
							1.0f
					};

					sH = new LinearGradient(0.0f, 0.0f, 0.0f, viewHeight, colors, positions, Shader.TileMode.CLAMP);
				}
			}

			// Passing null removes any shader, so a view that stops overflowing loses its fade on
			// the next layout change.
			getPaint().setShader(sH);
		}
	}

    /**
     * Apply the pending typeface once text is set.
     */
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// apply typeface if text is showing up for the first time
		if (after > 0) {
			applyPendingTypeface();
		}
	}

	public void setFadingEdge(FadingEdge fadingEdge) {
		this.fadingEdge = fadingEdge;
	}
}
