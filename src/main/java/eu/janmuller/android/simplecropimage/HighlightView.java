package eu.janmuller.android.simplecropimage;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Keeps a crop rectangle cropRect in image space and its screen projection drawRect (cropRect
 * mapped through matrix). Draws
 * the dimmed surround and the handles, and turns touches into edge flags.
 */
class HighlightView
{
    View view;
    boolean focused;
    boolean hidden;
    RectF cropRect;
    Rect drawRect;
    Matrix matrix;
    private final Paint outlinePaint = new Paint();
    private final Paint focusPaint = new Paint();
    private final Paint noFocusPaint = new Paint();
    private RectF imageRect;
    private Drawable resizeDrawableWidth;
    private Drawable resizeDrawableHeight;
    private Drawable resizeDrawableDiagonal;
    private float initialAspectRatio;
    private ModifyMode mode = ModifyMode.None;
    private boolean maintainAspectRatio = false;
    private boolean circle = false;
    
    enum ModifyMode
    {
        None, Move, Grow
    }
    
    public HighlightView(View view)
    {
        this.view = view;
    }
    
    /**
     * resizeDrawableWidth is drawn at the left and right edges, resizeDrawableHeight at the top and
     * bottom, and resizeDrawableDiagonal once on the circle.
     */
    private void init()
    {
        Resources res = view.getResources();

        resizeDrawableWidth = res.getDrawable(R.drawable.handle_left_right);
        resizeDrawableHeight = res.getDrawable(R.drawable.handle_top_bottom);
        resizeDrawableDiagonal = res.getDrawable(R.drawable.handle_circle);
    }

    public boolean hasFocus()
    {
        return focused;
    }

    public void setFocus(boolean focused)
    {
        this.focused = focused;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }
    
    /**
     * Without focus, only drawRect's outline is drawn, in black, because outlinePaint uses the stroke
     * style.
     */
    protected void draw(Canvas canvas)
    {
        // Ignore any requests to draw if we're hidden.
        if (hidden) return;
        
        Path path = new Path();

        if (hasFocus() == false) {
            outlinePaint.setColor(Color.BLACK);
            canvas.drawRect(drawRect, outlinePaint);
        } else {
            Rect viewDrawingRect = new Rect();
            view.getDrawingRect(viewDrawingRect);
            // save and restore keep the DIFFERENCE clip from affecting the later drawing of the
            // outline and handles.
            if (circle) {
                canvas.save();

                float width = drawRect.width();
                float height = drawRect.height();
                float cx = (drawRect.left + width / 2f);
                float cy = (drawRect.top + height / 2f);
                float r = width/2f;
                
                path.addCircle(cx, cy, r, Path.Direction.CW);
                
                outlinePaint.setColor(0xFFEF04D6);
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(viewDrawingRect, hasFocus() ? focusPaint : noFocusPaint);

                canvas.restore();
            }
            else {
            	Rect topLayer = new Rect(viewDrawingRect.left, viewDrawingRect.top, viewDrawingRect.right, drawRect.top);
            	
            	// Empty strips are skipped, for example when the crop touches the top of the view.
            	if(topLayer.width() > 0 && topLayer.height() > 0) {
            		canvas.drawRect(topLayer, hasFocus() ? focusPaint : noFocusPaint);
            	}
            	
				Rect bottomLayer = new Rect(viewDrawingRect.left, drawRect.bottom, viewDrawingRect.right, viewDrawingRect.bottom);
            	if(bottomLayer.width() > 0 && bottomLayer.height() > 0) {
            		canvas.drawRect(bottomLayer, hasFocus() ? focusPaint : noFocusPaint);
            	}
            	
            	// The side strips span only between the top and bottom strips, so the corners are
            	// not dimmed twice by the translucent paint.
            	Rect leftLayer = new Rect(viewDrawingRect.left, topLayer.bottom, drawRect.left, bottomLayer.top);
            	if(leftLayer.width() > 0 && leftLayer.height() > 0) {
            		canvas.drawRect(leftLayer, hasFocus() ? focusPaint : noFocusPaint);
            	}
            	
            	Rect rightLayer = new Rect(drawRect.right, topLayer.bottom, viewDrawingRect.right, bottomLayer.top);
            	if(rightLayer.width() > 0 && rightLayer.height() > 0) {
            		canvas.drawRect(rightLayer, hasFocus() ? focusPaint : noFocusPaint);
            	}
            	
                path.addRect(new RectF(drawRect), Path.Direction.CW);
                outlinePaint.setColor(0xFFFF8A00);
            }
            
            canvas.drawPath(path, outlinePaint);

            if (mode == ModifyMode.Grow) {
                
                if (circle) {
                    int width = resizeDrawableDiagonal.getIntrinsicWidth();
                    int height = resizeDrawableDiagonal.getIntrinsicHeight();
                    
                    int left, top;

                    // Draw the handle based on the angle
                    double xr = Math.cos(Math.PI / 4);
                    // Puts the handle at 45° on the circle's upper right. For a width of 200, rad
                    // = round(0.7071 × 100) = 71, so it is centred at (cx+71, cy-71).
                    int rad = (int)Math.round(xr * (drawRect.width() / 2D));
                    left = drawRect.left + (drawRect.width() / 2) + rad - width / 2;
                    top = drawRect.top + (drawRect.height() / 2) - rad - height / 2;

                    resizeDrawableDiagonal.setBounds(left, top, left + resizeDrawableDiagonal.getIntrinsicWidth(),
                        top + resizeDrawableDiagonal.getIntrinsicHeight());
                    resizeDrawableDiagonal.draw(canvas);
                }
                else {
                    int left = drawRect.left + 1;
                    int right = drawRect.right + 1;
                    int top = drawRect.top + 4;
                    int bottom = drawRect.bottom + 3;

                    int widthWidth = resizeDrawableWidth.getIntrinsicWidth() / 2;
                    int widthHeight = resizeDrawableWidth.getIntrinsicHeight() / 2;
                    int heightHeight = resizeDrawableHeight.getIntrinsicHeight() / 2;
                    int heightWidth = resizeDrawableHeight.getIntrinsicWidth() / 2;

                    int xMiddle = (drawRect.left + (drawRect.right - drawRect.left) / 2);
                    int yMiddle = (drawRect.top + (drawRect.bottom - drawRect.top) / 2);
                    resizeDrawableWidth.setBounds(left - widthWidth, yMiddle - widthHeight, left + widthWidth,
                        yMiddle + widthHeight);
                    resizeDrawableWidth.draw(canvas);
                    resizeDrawableWidth.setBounds(right - widthWidth, yMiddle - widthHeight, right + widthWidth,
                        yMiddle + widthHeight);
                    resizeDrawableWidth.draw(canvas);
                    resizeDrawableHeight.setBounds(xMiddle - heightWidth, top - heightHeight, xMiddle + heightWidth,
                        top + heightHeight);
                    resizeDrawableHeight.draw(canvas);
                    resizeDrawableHeight.setBounds(xMiddle - heightWidth, bottom - heightHeight, xMiddle + heightWidth,
                        bottom + heightHeight);
                    resizeDrawableHeight.draw(canvas);
                }
            }
        }
    }
    
    public void setMode(ModifyMode mode)
    {
        // Redraws only when the mode actually changes.
        if (mode != this.mode) {
            this.mode = mode;
            view.invalidate();
        }
    }
    
    // Determines which edges are hit by touching at (x, y).
    // 1 = nothing, 32 = move, 2/4/8/16 = left/right/top/bottom edge.
    public int getHit(float x, float y)
    {
        // Bits are OR-ed onto a base of 1, so a touch near both the left and top edges gives 1|2|8
        // = 11. The circle branch reports at most one edge.
        Rect r = computeLayout();
        
        if (circle) {
            float dx = x - r.centerX();
            float dy = y - r.centerY();
            int distance = (int)Math.sqrt(dx * dx + dy * dy);
            int radius = drawRect.width() / 2;
            int delta = Math.abs(distance - radius);
            float snap = 20;

            if (delta <= snap) {
                // Within 20 px of the ring, the dominant axis picks the edge. For example, above
                // the centre gives top (8).
                if (Math.abs(dy) > Math.abs(dx)) {
                    return (dy < 0) ? 8 : 16;
                }
                else {
                    return (dx < 0) ? 2 : 4;
                }
            }
            else if (distance < radius) {
                return 32;
            }
            else {
                return 1;
            }
        }
        else {
            float snap = 20;
            // An edge counts only within snap of the rectangle's span, not anywhere along its
            // extended line.
            boolean verticalCheck = (y >= r.top - snap) && (y < r.bottom + snap);
            boolean horizCheck = (x >= r.left - snap) && (x < r.right + snap);
            
            int result = 1;

            // Check which edges are near the touch
            result |= Math.abs(r.left - x) < snap && verticalCheck ? 2 : 1;
            result |= Math.abs(r.right - x) < snap && verticalCheck ? 4 : 1;
            result |= Math.abs(r.top - y) < snap && horizCheck ? 8 : 1;
            result |= Math.abs(r.bottom - y) < snap && horizCheck ? 16 : 1;

            // Allow moving only if no edge was hit and the touch was inside the rect
            if ((result == 1) && r.contains((int)x, (int)y)) {
                result = 32;
            }
            
            return result;
        }
    }
    
    // Handles motion (dx, dy) in screen space.
    // The "edge" parameter specifies which edges the user is dragging.
    void handleMotion(int edge, float dx, float dy)
    {
        // cropRect.width()/r.width() is image pixels per screen pixel. A crop 400 wide shown at 200 turns
        // a 10 px drag into 20.
        Rect r = computeLayout();

        if (edge == 1) {
            return;
        }
        else if (edge == 32) {
            // Convert to image space before moving
            moveBy(
                dx * (cropRect.width() / r.width()),
                dy * (cropRect.height() / r.height()));
        }
        else {
            // Zeroes the axis that no dragged edge lies on.
            if ((edge & (2 | 4)) == 0) {
                dx = 0;
            }

            if ((edge & (8 | 16)) == 0) {
                dy = 0;
            }

            // Convert to image space before resizing
            float xDelta = dx * (cropRect.width() / r.width());
            float yDelta = dy * (cropRect.height() / r.height());
            // growBy grows both sides by the delta, so dragging the left edge 10 px leftwards (dx =
            // -10) flips to +10 and widens the crop by 20.
            growBy(((edge & 2) != 0) ? -xDelta : xDelta, ((edge & 8) != 0) ? -yDelta : yDelta);
        }
    }
    
    // Moves the cropping rectangle by (dx, dy) in image space.
    void moveBy(float dx, float dy)
    {
        // The old screen rectangle is kept so the union repaints both the old and new positions.
        // The 10 px pad covers the stroke and handles.
        Rect invalidRect = new Rect(drawRect);

        cropRect.offset(dx, dy);
        // Pushes the rectangle back inside imageRect without resizing it. If cropRect is larger than
        // imageRect, the right and bottom alignment wins.
        cropRect.offset(
            Math.max(0, imageRect.left - cropRect.left),
            Math.max(0, imageRect.top - cropRect.top));

        cropRect.offset(
            Math.min(0, imageRect.right - cropRect.right),
            Math.min(0, imageRect.bottom - cropRect.bottom));

        drawRect = computeLayout();
        invalidRect.union(drawRect);
        invalidRect.inset(-10, -10);
        view.invalidate(invalidRect);
    }
    
    // Grows the cropping rectangle by (dx, dy) in image space.
    void growBy(float dx, float dy)
    {
        // With the ratio locked, one delta drives the other through initialAspectRatio =
        // width/height. For a ratio of 2, dx = 10 gives dy = 5.
        if (maintainAspectRatio) {
            if (dx != 0) {
                dy = dx / initialAspectRatio;
            } else if (dy != 0) {
                dx = dy * initialAspectRatio;
            }
        }

        RectF box = new RectF(cropRect);
        // Limits growth to the remaining slack. With imageRect 500 wide and box 480, dx = 20 becomes 10.
        if ((dx > 0f) && (box.width() + 2 * dx > imageRect.width())) {
            dx = (imageRect.width() - box.width()) / 2;
            if (maintainAspectRatio) dy = dx / initialAspectRatio;
        }

        if ((dy > 0f) && (box.height() + 2* dy > imageRect.height())) {
            dy = (imageRect.height() - box.height()) / 2;
            if (maintainAspectRatio) dx = dy * initialAspectRatio;
        }

        // Negative insets grow each side by dx and dy. Negative deltas shrink the box.
        box.inset(-dx, -dy);

        // Tweak the size for our limitations
        float widthCap = 25f;
        if (box.width() < widthCap)  box.inset(-(widthCap - box.width()) / 2f, 0f);
        

        // Minimum width is 25 image px, and with the ratio locked the minimum height is 25 divided by
        // the ratio. For a ratio of 0.5 that is 50.
        float heightCap = maintainAspectRatio ? (widthCap / initialAspectRatio) : widthCap;
        if (box.height() < heightCap) box.inset(0f, -(heightCap - box.height()) / 2f);

        // Put the cropping rectangle inside the surface
        if (box.left < imageRect.left) box.offset(imageRect.left - box.left, 0f);
        else if (box.right > imageRect.right) box.offset(-(box.right - imageRect.right), 0f);
        if (box.top < imageRect.top)  box.offset(0f, imageRect.top - box.top);
        else if (box.bottom > imageRect.bottom) box.offset(0f, -(box.bottom - imageRect.bottom));

        // cropRect is the caller's own rectangle, so the caller sees every move and resize.
        cropRect.set(box);
        drawRect = computeLayout();
        view.invalidate();
    }
    
    public Rect getCropRect()
    {
        // Image-space crop with each edge truncated to int.
        return new Rect((int)cropRect.left, (int)cropRect.top, (int)cropRect.right, (int)cropRect.bottom);
    }
    
    private Rect computeLayout()
    {
        // Maps cropRect through matrix to screen space, rounding each edge.
        RectF r = new RectF(
            cropRect.left,
            cropRect.top,
            cropRect.right,
            cropRect.bottom);
        
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
    
    public void invalidate()
    {
        // Recomputes drawRect. It is needed whenever cropRect or matrix changes without going through
        // moveBy or growBy.
        drawRect = computeLayout();
    }
    
    public void setup(Matrix matrix, Rect bounds, RectF cropRect, boolean circleCrop, boolean maintainAspectRatio)
    {
        // A circle crop always locks the ratio.
        if (circleCrop) {maintainAspectRatio = true;}

        // The matrix and bounds are copied, but cropRect is kept by reference.
        this.matrix = new Matrix(matrix);
        this.cropRect = cropRect;
        this.imageRect = new RectF(bounds);
        this.maintainAspectRatio = maintainAspectRatio;
        this.circle = circleCrop;
        // The ratio is fixed from the initial crop, which must have a non-zero height.
        this.initialAspectRatio = this.cropRect.width() / this.cropRect.height();
        this.drawRect = computeLayout();

        focusPaint.setARGB(125, 50, 50, 50);
        noFocusPaint.setARGB(125, 50, 50, 50);
        outlinePaint.setStrokeWidth(3F);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        // Starts in None mode, so no handles are drawn until the mode changes.
        this.mode = ModifyMode.None;
        
        init();
    }
}
