/*
 * TextView subclass that sets its typeface from the bundled asset Roboto-BlackItalic.ttf in each
 * of its three constructors, so the font applies whether the view is built in code or inflated
 * from layout XML, with or without a default style.
 */
package com.zalrizo.personalmobileradio.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class LabelsTextView extends TextView 
{
public LabelsTextView(Context context) 
	{
		super(context);
		applyLabelsFont();
	}

	public LabelsTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		applyLabelsFont();
	}

	public LabelsTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		applyLabelsFont();
	}

	/**
	 * Loads the TTF font from the app assets and applies it to this view.
	 */
	private void applyLabelsFont() 
	{
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Roboto-BlackItalic.ttf"));
    }   
}
