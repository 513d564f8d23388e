/*
 * Draws a horizontal progress bar. A rounded rectangle is filled with baseColor, a left-anchored
 * fillPaint rectangle covers progress times its width, and a stroked rounded outline goes on top.
 * Sizes scale with screen density, and the color and progress setters invalidate the view so it
 * redraws.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class ProgressRingView extends BaseView {
    public RectF bounds;
    public int baseColor = 0;
    public Path clipPath;
    public float cornerRadius;
    public Paint fillPaint;
    public float progress;
    public RectF progressRect;
    public Paint strokePaint;

    public ProgressRingView(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // This is 4.5 dp in pixels, so at density 2 the radius is 9 px.
        this.cornerRadius = 4.5f * density;
        this.strokePaint = new Paint();
        this.strokePaint.setColor(-1);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(1.0f * density);
        this.strokePaint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.fillPaint.setColor(-855638017);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.clipPath = new Path();
        this.progressRect = new RectF();
        this.bounds = new RectF();
    }

    public void setStrokeColor(int color) {
        this.strokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        this.fillPaint.setColor(color);
        invalidate();
    }

    public void setCornerRadius(float radius) {
        // There is no invalidate here, so the new radius appears on the next redraw.
        this.cornerRadius = radius;
    }

    @Override
    public void drawContent(Canvas canvas) {
        float density = getContext().getResources().getDisplayMetrics().density;
        this.bounds.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
        // Insetting by about half the 1 dp stroke keeps the outline inside the view: at density 3,
        // round(1.5) gives 2 px, and the inset is never less than 1 px.
        int halfStrokeWidth = Math.max(1, Math.round(0.5f * density));
        this.bounds.inset((float) halfStrokeWidth, (float) halfStrokeWidth);
        this.clipPath.reset();
        this.clipPath.addRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        canvas.save();
        // The clip keeps the base color and the fill inside the rounded corners, and within bounds
        // even when progress exceeds 1.
        canvas.clipPath(this.clipPath);
        canvas.drawColor(this.baseColor);
        this.progressRect.set(this.bounds);
        // The right edge is left + width * progress, so bounds from 10 to 110 with progress 0.25
        // give a right edge of 35.
        this.progressRect.right = this.progressRect.left + ((this.progressRect.right - this.progressRect.left) * this.progress);
        canvas.drawRect(this.progressRect, this.fillPaint);
        canvas.restore();
        // The outline is drawn after restore, so it is not clipped and sits over the fill.
        canvas.drawRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, this.strokePaint);
    }

    public void setBaseColor(int color) {
        this.baseColor = color;
        invalidate();
    }

    public void setProgress(float progress2) {
        this.progress = progress2;
        // The redraw is skipped while the view is GONE; the stored value is used when the view
        // draws again.
        if (getVisibility() != View.GONE) {
            invalidate();
        }
    }
}
