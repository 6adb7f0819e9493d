package com.zalrizo.personalmobileradio.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text in the bundled "7seg.ttf" font; every constructor sets the typeface
 * so layout-inflated and code-created views look the same.
 */
public class DigitTextView extends TextView 
{
public DigitTextView(Context context) 
	{
		super(context);
		applyDigitFont();
	}

	public DigitTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		applyDigitFont();
	}

	public DigitTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		applyDigitFont();
	}

	/**
	 * Loads the TTF font from the app assets and applies it to this view.
	 */
	private void applyDigitFont() 
	{
		// A new Typeface is loaded from assets each time a view is built; a missing asset makes
		// this call throw.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "7seg.ttf"));
    }
}
