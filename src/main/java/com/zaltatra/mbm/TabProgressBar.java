/*
 * A thin bar, Dimens.tinyGap tall, that draws a translucent grey track and fills the left part of
 * it in proportion to a progress value from 0 to 100. setProgress stores the value and asks for a
 * redraw, and setPos moves the bar between the top edge and a spot two button heights down.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

public class TabProgressBar extends View {
	private FrameLayout.LayoutParams layoutParams;
	private Paint paint;
	private int progress;

	public TabProgressBar(Context context) {
		super(context);
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.height = Dimens.tinyGap;
		this.setLayoutParams(layoutParams);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		paint.setColor(0x77808080);
		RectF trackRect = new RectF(0, 0, this.getWidth(), this.getHeight());
		canvas.drawRect(trackRect, paint);
		// The fill is orange below 15 percent and green from 15 percent up.
		if (progress < 15)
			paint.setColor(0xffffa238);
		else
			paint.setColor(0xff2fc415);
		// The multiplication is done before the integer division, so the fill is exact to the
		// pixel. For example, width 300 at progress 40 fills 120 pixels.
		RectF progressRect = new RectF(0, 0, this.getWidth() * progress / 100, this.getHeight());
		canvas.drawRect(progressRect, paint);		
	}
	
	public void setPos(int pos) {
		// This changes the margins on the params object held by this view; the change appears at
		// the next layout pass.
		if (pos == 0)
			layoutParams.setMargins(0, 0, 0, 0);
		else 
			layoutParams.setMargins(0, Dimens.buttonSize * 2, 0, 0);
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		// Any exception from invalidate is ignored, and the stored progress is kept either way.
		try {
			invalidate();
		} catch(Exception e) {}
	}	
}
