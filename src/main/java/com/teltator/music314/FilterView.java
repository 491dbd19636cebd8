/*
 * Draws a yellow frame overlay in one of four styles, with an optional filled status strip, a text
 * label and a clock. onSizeChanged builds every outline, arc and corner-wedge path from the view's
 * width and height. onDraw then picks among those prepared paths by style and the rounded flag, so
 * it depends on a size having been set first. setBandStyle and setMoniker store state and request
 * a redraw, while setDate only stores the time for the next redraw.
 */
package com.teltator.music314;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

class FilterView extends View {
	static final float STROKE_WIDTH = 5;
	static final float CORNER_RADIUS = 12;
	static final int TEXT_SIZE = 16;
	static final int STATUS_HEIGHT = 25;

	/**
	 * Height of the status strip in pixels; for example, 25 dp at density 2 gives 50 px.
	 */
	float status;
	float cornerRadius;
	Paint black, yellow, alpha, stroke, fill, text, text_right;
	Rect bounds = new Rect();
	float density;
	static final int STYLE_STATUS = 0;
	static final int STYLE_BAND = 1;
	static final int STYLE_OPEN = 2;
	static final int STYLE_ERASER = 3;
	Path sides_status, sides_band, sides_open;
	/**
	 * The four-element arrays are indexed by corner, clockwise from the top left: top left, top
	 * right, bottom right, bottom left.
	 */
	Path[] erasers_status = new Path[4];
	Path[] erasers_band = new Path[4];
	Path[] roundeds_status = new Path[4];
	Path[] roundeds_band = new Path[4];
	RectF rect_icon;
	boolean rounded;
	boolean showTime;
	/**
	 * These margins are in dp and are scaled by density in onDraw; with 24 and 160 the label test
	 * passes for any positive density.
	 */
	int monikerMarginLeft = 24;  // dp
	int monikerMarginRight = 160;
	int style = STYLE_STATUS;
	String moniker;
	/**
	 * Time shown when showTime is set.
	 */
	Date dateCopy = new Date();
	boolean showStatus;

	public FilterView(Context context) {
		super(context);

		density = context.getResources().getDisplayMetrics().density;
		cornerRadius = CORNER_RADIUS * density;
		status = STATUS_HEIGHT * density;
		float dst = 17 * density;
		rect_icon = new RectF(0, 0, dst, dst);
		// A 17 dp square placed 4 dp from the left and 5 dp from the top.
		rect_icon.offset(4 * density, 5* density);

		black = new Paint();
		// Opaque black fills the corner wedges, painting over the square corners of the outline
		// outside each arc.
		black.setColor(Color.parseColor("#ff000000"));
		black.setStyle(Paint.Style.FILL_AND_STROKE);
		black.setAntiAlias(true);
		text = new Paint();
		text.setColor(Color.WHITE);
		text.setStyle(Paint.Style.STROKE);
		text.setTextSize(TEXT_SIZE * density);
		text.setTextAlign(Paint.Align.LEFT);
		// Right-aligned copy of the text paint, so the clock ends at the x given to drawText.
		text_right = new Paint(text);
		text_right.setTextAlign(Paint.Align.RIGHT);

		yellow = new Paint();
		yellow.setColor(Color.parseColor("#ffe8a800"));
		yellow.setStyle(Paint.Style.FILL_AND_STROKE);
		yellow.setAntiAlias(true);
		stroke = new Paint(yellow);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(STROKE_WIDTH * density);
		fill = new Paint(yellow);
		fill.setStyle(Paint.Style.FILL);

		alpha = new Paint(yellow);
		alpha.setAlpha(128);

		moniker = null;
		showStatus = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Each corner square has a side of twice the radius, so a 90-degree arc inside it has
		// radius cornerRadius. Status corners end at the strip height; band corners end at the
		// view height.
		RectF rect1 = new RectF(0, 0, 2 * cornerRadius, 2 * cornerRadius);
		RectF rect2 = new RectF(w - 2 * cornerRadius, 0, w, 2 * cornerRadius);
		RectF rect3 = new RectF(w - 2 * cornerRadius, status - 2 * cornerRadius, w, status);
		RectF rect4 = new RectF(0, status - 2 * cornerRadius, 2 * cornerRadius, status);
		RectF[] corners_status = { rect1, rect2, rect3, rect4 };

		RectF rect1_ = new RectF(0, 0, 2 * cornerRadius, 2 * cornerRadius);
		RectF rect2_ = new RectF(w - 2 * cornerRadius, 0, w, 2 * cornerRadius);
		RectF rect3_ = new RectF(w - 2 * cornerRadius, h - 2 * cornerRadius, w, h);
		RectF rect4_ = new RectF(0, h - 2 * cornerRadius, 2 * cornerRadius, h);
		RectF[] corners_band = { rect1_, rect2_, rect3_, rect4_ };

		RectF rect_status = new RectF(0, 0, w, status);
		RectF rect_band = new RectF(0, 0, w, h);
		// Relative steps that close each arc into a wedge. For corner 0 the arc runs from (0, r)
		// to (r, 0); the legs go to the corner (0, 0) and back to (0, r), enclosing the area
		// between the arc and the square corner.
		float[] dx = { -cornerRadius, 0, cornerRadius, 0 };
		float[] dy = { 0, -cornerRadius, 0, cornerRadius };

		for (int ii = 0; ii < 4; ++ii) {
			RectF rf = corners_status[ii];
			roundeds_status[ii] = new Path();
			// Start angles are 180, 270, 0 and 90, so each quarter arc faces its own corner.
			roundeds_status[ii].addArc(rf, ii * 90 + 180, 90f);
		}
		for (int ii = 0; ii < 4; ++ii) {
			RectF rf = corners_band[ii];
			roundeds_band[ii] = new Path();
			roundeds_band[ii].addArc(rf, ii * 90 + 180, 90f);
		}

		// eraser paths: each corner arc closed into a wedge
		for (int ii = 0; ii < 4; ++ii) {
			RectF rf = corners_status[ii];
			erasers_status[ii] = new Path();
			erasers_status[ii].addArc(rf, ii * 90 + 180, 90f);
			erasers_status[ii].rLineTo(dx[ii], dy[ii]);
			erasers_status[ii].rLineTo(-dy[ii], -dx[ii]);
			erasers_status[ii].close();
		}
		for (int ii = 0; ii < 4; ++ii) {
			RectF rf = corners_band[ii];
			erasers_band[ii] = new Path();
			erasers_band[ii].addArc(rf, ii * 90 + 180, 90f);
			erasers_band[ii].rLineTo(dx[ii], dy[ii]);
			erasers_band[ii].rLineTo(-dy[ii], -dx[ii]);
			erasers_band[ii].close();
		}

		sides_status = new Path();
		// The status outline is open at the bottom: left, top and right edges only.
		sides_status.moveTo(rect_status.left, rect_status.bottom);
		sides_status.lineTo(rect_status.left, rect_status.top);
		sides_status.lineTo(rect_status.right, rect_status.top);
		sides_status.lineTo(rect_status.right, rect_status.bottom);

		// The band outline is a closed rectangle over the whole view; the open outline is the same
		// rectangle without its bottom edge.
		sides_band = new Path();
		sides_band.addRect(rect_band, Path.Direction.CW);

		sides_open = new Path();
		sides_open.moveTo(rect_band.left, rect_band.bottom);
		sides_open.lineTo(rect_band.left, rect_band.top);
		sides_open.lineTo(rect_band.right, rect_band.top);
		sides_open.lineTo(rect_band.right, rect_band.bottom);
	}

	void setBandStyle(int bs, boolean r, boolean time) {
		style = bs;
		rounded = r;
		showTime = time;
		invalidate();
	}

	void setMoniker(String m) {
		moniker = m;
		invalidate();
	}

	void setDate(Date d) {
		dateCopy = d;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The clip bounds supply the right edge used for the strip and the clock.
		canvas.getClipBounds(bounds);
		if (showStatus) {
			canvas.drawRect(0, 0, bounds.right, status, fill);
		}
		if (moniker != null) {
			float lf = monikerMarginLeft * density;
			float rt = monikerMarginRight * density;
			if (rt > lf) {
				// The baseline sits 6 dp above the bottom of the status strip.
				canvas.drawText(moniker, bounds.left + lf, status - 6 * density, text);
			}
		}
		if (showTime) {
			// Short time style in the default locale, formatted again on each draw.
			DateFormat dateFormat =
				DateFormat.getTimeInstance(DateFormat.SHORT);
			String time = dateFormat.format(dateCopy);
			canvas.drawText(time, bounds.right - 6 * density, status - 6 * density, text_right);
		}
		// The eraser style draws no outline; the status style and any unknown value draw the
		// status outline.
		switch (style) {
		case STYLE_BAND:
			canvas.drawPath(sides_band, stroke);
			break;
		case STYLE_OPEN:
			canvas.drawPath(sides_open, stroke);
			break;
		case STYLE_ERASER:
			break;
		default:
			canvas.drawPath(sides_status, stroke);
			break;
		}
		// Arcs are drawn before the wedges, so the black wedges cover the outline's square corners
		// outside the arc.
		if (rounded) {
			switch (style) {
			case STYLE_BAND:
				for (Path p : roundeds_band) {
					canvas.drawPath(p, stroke);
				}
				for (Path p : erasers_band) {
					canvas.drawPath(p, black);
				}
				break;
			case STYLE_OPEN:
				// Open and status outlines round only corners 0 and 1, the top ones, because they
				// have no bottom edge.
				for (int ii = 0; ii < 2; ++ii) {
					canvas.drawPath(roundeds_band[ii], stroke);
					canvas.drawPath(erasers_band[ii], black);
				}
				break;
			case STYLE_ERASER:
				for (Path p : erasers_band) {
					canvas.drawPath(p, black);
				}
				break;
			default:
				for (int ii = 0; ii < 2; ++ii) {
					canvas.drawPath(roundeds_status[ii], stroke);
					canvas.drawPath(erasers_status[ii], black);
				}
				break;
			}
		}
	}
}
