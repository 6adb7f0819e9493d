/*
 * Draws a battery outline with a tip on top, and fills its body from the bottom in proportion to a
 * level from 0 to 100. startListening must be called first: it stores the context, seeds the level
 * from BatteryMonitor and registers a receiver for battery-changed broadcasts. The receiver passes
 * each new level through setLevel, which clamps it and invalidates the view, so onDraw repaints
 * with the latest value.
 */
package com.zalrizo.personalmobileradio.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalrizo.personalmobileradio.BatteryMonitor;

public class BatteryMeterImage extends ImageView {

	private float level = 0;
	private Context context;
	public static int fillColor = 0xff323232;

	public BatteryMeterImage(Context ctx) {
		super(ctx);
	}

	public BatteryMeterImage(Context ctx, AttributeSet as) {
		super(ctx, as);

	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Missing extras come back as -1, which the check below turns into 0; for example,
				// level 50 on scale 100 gives 0.5 and then 50.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				double val = 0;
				if (level >= 0 && scale > 0) {
					val = (double) level / (double) scale;
				}
				int lev = (int) (val * 100);
				setLevel(lev);
			}
		}

	};

	public void startListening(Context ctx) {
		this.context = ctx;
		// BatteryMonitor's value is scaled by 100 here, and setLevel clamps anything outside 0 to
		// 100.
		int lev = (int) (BatteryMonitor.getBatteryLevel() * 100);
		setLevel(lev);
		this.context.registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	public float getCurrLevel() {
		return this.level;
	}

	public float getMaxLevel() {
		return 100.0f;
	}

	public float getMinLevel() {
		return 1f;
	}

	/**
	 * Unregisters with the context saved in startListening; if that was never called, or the
	 * receiver was already unregistered, context is null and nothing is done.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (context != null) {
			context.unregisterReceiver(batteryReceiver);
			context = null;
		}

	}

	protected void onDraw(Canvas c) {
		super.onDraw(c);
		Rect r = c.getClipBounds();
		final Paint p = new Paint();
		p.setColor(fillColor);
		Rect fillRec = new Rect();
		int left = r.left;
		int top = r.top;
		int width = r.width();
		int height = r.height();
		int tipWidth = width / 4;
		int tipHeight = height / 10;
		int tipPadding = (width - tipWidth) / 2;
		fillRec.set(left + tipPadding, top, left + tipWidth + tipPadding, top
				+ tipHeight);
		c.drawRect(fillRec, p);

		height = height - tipHeight;
		fillRec.set(left, top + tipHeight, left + width, top + tipHeight
				+ height);
		p.setStrokeWidth(2.0f);
		p.setStyle(Style.STROKE);
		c.drawRect(fillRec, p);

		// Fill height is the body height scaled by the level percent: with top 0, a 100-pixel
		// clip, tip 10 and level 50, the body is 90 and the fill 45. The next line then puts the
		// fill's top at 10 + 90 - 45 = 55, so it ends on the bottom edge at 100.
		height = (int) (height / 100.0f * level);
		top = top + tipHeight + (r.height() - top - tipHeight) - height;
		p.setStyle(Style.FILL);
		fillRec.set(left, top, left + width, top + height);
		c.drawRect(fillRec, p);
	}

	public void setLevel(int l) {
		if (l < 0) {
			l = 0;
		}
		if (l > 100) {
			l = 100;
		}
		this.level = l;
		invalidate();
	}
}
