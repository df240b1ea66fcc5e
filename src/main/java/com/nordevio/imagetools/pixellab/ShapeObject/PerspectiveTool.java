/*
 * A View that draws an editable four-corner quad with an inner grid and lets the user drag each
 * corner. setHandles turns corners given as fractions of a reference rectangle into view pixels.
 * onTouchEvent picks a handle on press and moves it while dragging. A move that fails validPoly is
 * undone, and the corners are sent back to the listener as fractions again. setComponentReference
 * pauses rotations on shape or text components, and disable restores them. The five-argument
 * setHandles must run before the four-argument one or any drag that reports to a listener, since
 * both read relativeArea.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.AbstractComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class PerspectiveTool extends View {
	/**
	 * Corners arrive as fractions of relativeArea, so a corner on the area's bottom-right lands as
	 * (1, 1).
	 */
	public interface PerspectiveToolInterface {
		public void handlesDragged(PointF handle1, PointF handle2, PointF handle3, PointF handle4);
	}

	AbstractComponent componentRef;
	private RectF relativeArea;

	/**
	 * handleSize is the drawn circle radius in pixels, while handleTouchSize is the half-width of
	 * the square hit box, so the touch target is wider than the visible handle.
	 */
	int handleSize = dpToPixels(10);
	int handleTouchSize = dpToPixels(20);

	int handleFillColor = Color.argb(150, 255, 255, 255);
	int handleOutlineColor = Color.argb(100, 0, 0, 0);

	/**
	 * Corners in view pixels, in order around the quad; setHandles overwrites these starting
	 * values.
	 */
	PointF point1 = new PointF(10.f, 10.f);
	PointF point2 = new PointF(100.f, 0.f);
	PointF point3 = new PointF(130.f, 100.f);
	PointF point4 = new PointF(10.f, 120.f);

	/**
	 * Snapshot taken before each move so an invalid shape can be rolled back.
	 */
	PointF point1tmp = new PointF(10.f, 10.f);
	PointF point2tmp = new PointF(100.f, 0.f);
	PointF point3tmp = new PointF(130.f, 100.f);
	PointF point4tmp = new PointF(10.f, 120.f);

	/**
	 * -1 means no handle is held, so move events leave the corners as they are.
	 */
	int dragId = -1;
	static int DRAG_HANDLE_1 = 1;
	static int DRAG_HANDLE_2 = 2;
	static int DRAG_HANDLE_3 = 3;
	static int DRAG_HANDLE_4 = 4;

	Paint handleDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	PerspectiveToolInterface mInterface = null;

	public PerspectiveTool(final Context context) {
		super(context);
	}

	/**
	 * Clearing the listener stops later drags from reporting to a detached caller.
	 */
	public void disable() {
		setVisibility(View.GONE);
		if(componentRef != null) {
			if(componentRef instanceof ShapeComponent) {
				((ShapeComponent)componentRef).restoreRotations();
			} else if(componentRef instanceof TextComponent) {
				((TextComponent)componentRef).restoreRotations();
			}
		}
		componentRef = null;
		mInterface = null;
	}

	/**
	 * Only shape and text components get rotations paused; any other component is just stored.
	 */
	public void setComponentReference(AbstractComponent c) {
		componentRef = c;
		if(c instanceof ShapeComponent) {
			((ShapeComponent)c).tempDisableRotations(true, true, false);
		} else if (componentRef instanceof TextComponent) {
			((TextComponent)componentRef).tempDisableRotations(true, true, false);
		}
	}

	public void setPerspectiveToolInterface(PerspectiveToolInterface _interface) {
		mInterface = _interface;
	}

	public void setHandles(final PointF handle1, final PointF handle2, final PointF handle3,
			final PointF handle4, RectF relArea) {
		// The area is copied, so later changes to the caller's rect do not shift handles. With
		// area (100,50)-(300,250), fraction (0.5,0.25) maps to (200,100).
		relativeArea = new RectF(relArea);
		point1.set(relativeArea.left + handle1.x * relativeArea.width(),
				relativeArea.top + handle1.y * relativeArea.height());
		point2.set(relativeArea.left + handle2.x * relativeArea.width(),
				relativeArea.top + handle2.y * relativeArea.height());
		point3.set(relativeArea.left + handle3.x * relativeArea.width(),
				relativeArea.top + handle3.y * relativeArea.height());
		point4.set(relativeArea.left + handle4.x * relativeArea.width(),
				relativeArea.top + handle4.y * relativeArea.height());

		invalidate();
	}

	public void setHandles(final PointF handle1, final PointF handle2, final PointF handle3,
			final PointF handle4) {
		// Reuses relativeArea from the five-argument overload, which must have been called first.
		point1.set(relativeArea.left + handle1.x * relativeArea.width(),
				relativeArea.top + handle1.y * relativeArea.height());
		point2.set(relativeArea.left + handle2.x * relativeArea.width(),
				relativeArea.top + handle2.y * relativeArea.height());
		point3.set(relativeArea.left + handle3.x * relativeArea.width(),
				relativeArea.top + handle3.y * relativeArea.height());
		point4.set(relativeArea.left + handle4.x * relativeArea.width(),
				relativeArea.top + handle4.y * relativeArea.height());

		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		Path path = new Path();
		path.moveTo(point1.x, point1.y);
		path.lineTo(point2.x, point2.y);
		path.lineTo(point3.x, point3.y);
		path.lineTo(point4.x, point4.y);
		// close() adds the edge from corner 4 back to corner 1.
		path.close();

		// One paint is reused: a faint fill first, then its stroke settings serve the outline and
		// the grid.
		Paint quadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		quadPaint.setARGB(60, 255, 255, 255);
		canvas.drawPath(path, quadPaint);

		quadPaint.setStrokeWidth(dpToPixels(1));
		quadPaint.setStyle(Paint.Style.STROKE);
		quadPaint.setColor(handleOutlineColor);
		canvas.drawPath(path, quadPaint);

		drawGrid(canvas, quadPaint, 6);

		drawHandle(canvas, point1);
		drawHandle(canvas, point2);
		drawHandle(canvas, point3);
		drawHandle(canvas, point4);

	}

	private void drawGrid(final Canvas canvas, final Paint paint, final int div) {
		// Each direction is one 1/div step along an edge: A on 1→4, B on 2→3, C on 1→2, D on 4→3.
		// With div 6 and edge (0,0)→(0,120), the step is (0,20).
		PointF dirPA = new PointF((point4.x - point1.x) / div, (point4.y - point1.y) / div);
		PointF dirPB = new PointF((point3.x - point2.x) / div, (point3.y - point2.y) / div);

		PointF dirPC = new PointF((point2.x - point1.x) / div, (point2.y - point1.y) / div);
		PointF dirPD = new PointF((point3.x - point4.x) / div, (point3.y - point4.y) / div);

		// Starting at 1 and stopping before div skips the outer edges, which the outline already
		// draws.
		for (int i = 1; i < div; i++) {
			PointF ptA = new PointF(point1.x + dirPA.x * i, point1.y + dirPA.y * i);
			PointF ptB = new PointF(point2.x + dirPB.x * i, point2.y + dirPB.y * i);
			PointF ptC = new PointF(point1.x + dirPC.x * i, point1.y + dirPC.y * i);
			PointF ptD = new PointF(point4.x + dirPD.x * i, point4.y + dirPD.y * i);

			canvas.drawLine(ptA.x, ptA.y, ptB.x, ptB.y, paint);
			canvas.drawLine(ptC.x, ptC.y, ptD.x, ptD.y, paint);

		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		setFocusable(true);
		setFocusableInTouchMode(true);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Hit tests run in order 1 to 4, so where boxes overlap the lower-numbered handle
			// wins. A press outside all boxes keeps the current dragId, which is -1 after the last
			// release.
			if (circleToRect(point1, handleTouchSize, 0).contains(event.getX(), event.getY())) {
				dragId = DRAG_HANDLE_1;
			} else if (circleToRect(point2, handleTouchSize, 0).contains(event.getX(), event.getY())) {
				dragId = DRAG_HANDLE_2;
			} else if (circleToRect(point3, handleTouchSize, 0).contains(event.getX(), event.getY())) {
				dragId = DRAG_HANDLE_3;
			} else if (circleToRect(point4, handleTouchSize, 0).contains(event.getX(), event.getY())) {
				dragId = DRAG_HANDLE_4;
			}
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			PointF newPt = new PointF();
			newPt.set(event.getX(), event.getY());

			// The snapshot must come before the drag edit so validPoly can undo it.
			point1tmp.set(point1);
			point2tmp.set(point2);
			point3tmp.set(point3);
			point4tmp.set(point4);

			if (dragId == DRAG_HANDLE_1) {
				point1.x = newPt.x;
				point1.y = newPt.y;

			} else if (dragId == DRAG_HANDLE_2) {
				point2.x = newPt.x;
				point2.y = newPt.y;
			} else if (dragId == DRAG_HANDLE_3) {
				point3.x = newPt.x;
				point3.y = newPt.y;
			} else if (dragId == DRAG_HANDLE_4) {
				point4.x = newPt.x;
				point4.y = newPt.y;
			}

			// When the check fails, all four corners revert, so the quad stays where it was before
			// the move.
			if (!validPoly()) {
				point1.set(point1tmp);
				point2.set(point2tmp);
				point3.set(point3tmp);
				point4.set(point4tmp);
			}

			if (mInterface != null) {
				// This is the inverse of setHandles: pixel (200,100) in area (100,50)-(300,250)
				// becomes (0.5,0.25).
				PointF pt1 = new PointF((point1.x - relativeArea.left) / relativeArea.width(),
						(point1.y - relativeArea.top) / relativeArea.height());
				PointF pt2 = new PointF((point2.x - relativeArea.left) / relativeArea.width(),
						(point2.y - relativeArea.top) / relativeArea.height());
				PointF pt3 = new PointF((point3.x - relativeArea.left) / relativeArea.width(),
						(point3.y - relativeArea.top) / relativeArea.height());
				PointF pt4 = new PointF((point4.x - relativeArea.left) / relativeArea.width(),
						(point4.y - relativeArea.top) / relativeArea.height());
				this.mInterface.handlesDragged(pt1, pt2, pt3, pt4);
			}

			invalidate();

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragId = -1;

			invalidate();
			break;

		default:
			break;
		}
		// Returning true for every event keeps the press, move and release events coming to this
		// view.
		return true;

	}

	// The quad stays convex only while its two diagonals cross each other
	private boolean validPoly() {
		// The drag is rejected whenever this returns false for diagonals 1-3 and 2-4.
		return commonFuncs.intersect(point1, point3, point2, point4);
	}

	/**
	 * The square grows by expand on each side. Point (50,50) with radius 20 and expand 0 gives
	 * (30,30)-(70,70).
	 */
	RectF circleToRect(final PointF pt, final float radius, final int expand) {
		RectF res = new RectF(pt.x - radius, pt.y - radius, pt.x + radius, pt.y + radius);
		res.inset(expand * -1, expand * -1);
		return res;
	}

	int dpToPixels(final int dip) {
		final Resources r = getResources();
		final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				r.getDisplayMetrics());

		// The cast drops the fraction: at density 2.625, 10 dp gives 26.25 and returns 26.
		return (int) px;
	}

	/**
	 * The outline is drawn first and the semi-transparent fill second, with the same radius. The
	 * fill covers the stroke's inner half, leaving a dark ring outside.
	 */
	void drawHandle(final Canvas canvas, final PointF pt) {
		handleDrawPaint.setColor(handleOutlineColor);
		handleDrawPaint.setStyle(Paint.Style.STROKE);
		handleDrawPaint.setStrokeWidth(dpToPixels(2));
		canvas.drawCircle(pt.x, pt.y, handleSize, handleDrawPaint);

		handleDrawPaint.setStyle(Paint.Style.FILL);
		handleDrawPaint.setColor(handleFillColor);
		canvas.drawCircle(pt.x, pt.y, handleSize, handleDrawPaint);
	}
}
