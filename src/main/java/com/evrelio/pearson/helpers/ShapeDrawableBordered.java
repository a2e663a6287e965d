package com.evrelio.pearson.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * ShapeDrawableBordered:
 * 
 * Provides a drawable with a shape and a border.
 */
public class ShapeDrawableBordered extends ShapeDrawable {

	private Paint strokepaint;
	private int borderWidth;

	public ShapeDrawableBordered(Shape s, int borderWidth, int borderColor) {
		super(s);
		this.borderWidth = borderWidth;
		Paint fillpaint = this.getPaint();
		// The stroke paint copies the fill paint so it keeps the fill's flags, such as
		// anti-aliasing, and only its style, width and colour change.
		strokepaint = new Paint(fillpaint);
		strokepaint.setStyle(Paint.Style.STROKE);
		strokepaint.setStrokeWidth(borderWidth);
		strokepaint.setColor(borderColor);
	}

	/**
	 * Draws the drawable.
	 * 
	 * @param shape
	 *            Shape to draw.
	 * @param canvas
	 *            Canvas to draw on.
	 * @param paint
	 *            Paint to use for drawing.
	 */
	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		float w = shape.getWidth();
		float h = shape.getHeight();
		shape.draw(canvas, paint); // draws fill
		// A stroke is centred on the outline, so half of it would fall outside the bounds.
		// Shrinking by the border width and shifting by half keeps the whole stroke inside.
		// Example: width 100 with border 4 strokes a 96-wide shape at offset 2, covering 0 to 100.
		shape.resize(shape.getWidth() - borderWidth, shape.getHeight() - borderWidth); // adjusts for stroke width
		canvas.translate(borderWidth / 2, borderWidth / 2); // moves origin to be at x = border size / 2
		shape.draw(canvas, strokepaint); // draws stroke
		// Restore the size and origin so the shape's bounds and later draws on this canvas are
		// unchanged.
		shape.resize(w, h); // re-adjusts size
		canvas.translate(-borderWidth / 2, -borderWidth / 2); // re-adjusts position
	}

	/**
	 * Sets the color of the border.
	 * 
	 * @param color
	 *            Color to use for the border.
	 */
	public void setStrokeColor(int color) {
		strokepaint.setColor(color);
	}

}
