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
 * Keeps a crop rectangle e in image space and its screen projection d (e mapped through f). Draws
 * the dimmed surround and the handles, and turns touches into edge flags.
 */
class b
{
    View a_4;
    boolean b_3;
    boolean c_3;
    RectF e;
    Rect d;
    Matrix f;
    private final Paint q = new Paint();
    private final Paint o = new Paint();
    private final Paint p = new Paint();
    private RectF h;
    private Drawable l;
    private Drawable m;
    private Drawable n;
    private float j;
    private a g = a.None;
    private boolean i = false;
    private boolean k = false;
    
    enum a
    {
        None, Move, Grow
    }
    
    public b(View context)
    {
        this.a_4 = context;
    }
    
    /**
     * l is drawn at the left and right edges, m at the top and bottom, and n once on the circle.
     */
    private void d()
    {
        Resources res = a_4.getResources();

        l = res.getDrawable(c.a.b);
        m = res.getDrawable(c.a.a);
        n = res.getDrawable(c.a.c);
    }

    public boolean a()
    {
        return b_3;
    }

    public void a(boolean b_3)
    {
        this.b_3 = b_3;
    }

    public void b(boolean c_3)
    {
        this.c_3 = c_3;
    }
    
    /**
     * When a() is false, only d's outline is drawn, in black, because q uses the stroke style.
     */
    protected void a(Canvas canvas)
    {
        // Ignore any requests to draw if we're hidden.
        if (c_3) return;
        
        Path path = new Path();

        if (a() == false) {
            q.setColor(Color.BLACK);
            canvas.drawRect(d, q);
        } else {
            Rect viewDrawingRect = new Rect();
            a_4.getDrawingRect(viewDrawingRect);
            // save and restore keep the DIFFERENCE clip from affecting the later drawing of the
            // outline and handles.
            if (k) {
                canvas.save();

                float width = d.width();
                float height = d.height();
                float cx = (d.left + width / 2f);
                float cy = (d.top + height / 2f);
                float r = width/2f;
                
                path.addCircle(cx, cy, r, Path.Direction.CW);
                
                q.setColor(0xFFEF04D6);
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(viewDrawingRect, a() ? o : p);

                canvas.restore();
            }
            else {
            	Rect topLayer = new Rect(viewDrawingRect.left, viewDrawingRect.top, viewDrawingRect.right, d.top);
            	
            	// Empty strips are skipped, for example when the crop touches the top of the view.
            	if(topLayer.width() > 0 && topLayer.height() > 0) {
            		canvas.drawRect(topLayer, a() ? o : p);
            	}
            	
				Rect bottomLayer = new Rect(viewDrawingRect.left, d.bottom, viewDrawingRect.right, viewDrawingRect.bottom);
            	if(bottomLayer.width() > 0 && bottomLayer.height() > 0) {
            		canvas.drawRect(bottomLayer, a() ? o : p);
            	}
            	
            	// The side strips span only between the top and bottom strips, so the corners are
            	// not dimmed twice by the translucent paint.
            	Rect leftLayer = new Rect(viewDrawingRect.left, topLayer.bottom, d.left, bottomLayer.top);
            	if(leftLayer.width() > 0 && leftLayer.height() > 0) {
            		canvas.drawRect(leftLayer, a() ? o : p);
            	}
            	
            	Rect rightLayer = new Rect(d.right, topLayer.bottom, viewDrawingRect.right, bottomLayer.top);
            	if(rightLayer.width() > 0 && rightLayer.height() > 0) {
            		canvas.drawRect(rightLayer, a() ? o : p);
            	}
            	
                path.addRect(new RectF(d), Path.Direction.CW);
                q.setColor(0xFFFF8A00);
            }
            
            canvas.drawPath(path, q);

            if (g == a.Grow) {
                
                if (k) {
                    int width = n.getIntrinsicWidth();
                    int height = n.getIntrinsicHeight();
                    
                    int left, top;

                    // Draw the handle based on the angle
                    double xr = Math.cos(Math.PI / 4);
                    // Puts the handle at 45° on the circle's upper right. For a width of 200, rad
                    // = round(0.7071 × 100) = 71, so it is centred at (cx+71, cy-71).
                    int rad = (int)Math.round(xr * (d.width() / 2D));
                    left = d.left + (d.width() / 2) + rad - width / 2;
                    top = d.top + (d.height() / 2) - rad - height / 2;

                    n.setBounds(left, top, left + n.getIntrinsicWidth(),
                        top + n.getIntrinsicHeight());
                    n.draw(canvas);
                }
                else {
                    int left = d.left + 1;
                    int right = d.right + 1;
                    int top = d.top + 4;
                    int bottom = d.bottom + 3;

                    int widthWidth = l.getIntrinsicWidth() / 2;
                    int widthHeight = l.getIntrinsicHeight() / 2;
                    int heightHeight = m.getIntrinsicHeight() / 2;
                    int heightWidth = m.getIntrinsicWidth() / 2;

                    int xMiddle = (d.left + (d.right - d.left) / 2);
                    int yMiddle = (d.top + (d.bottom - d.top) / 2);
                    l.setBounds(left - widthWidth, yMiddle - widthHeight, left + widthWidth,
                        yMiddle + widthHeight);
                    l.draw(canvas);
                    l.setBounds(right - widthWidth, yMiddle - widthHeight, right + widthWidth,
                        yMiddle + widthHeight);
                    l.draw(canvas);
                    m.setBounds(xMiddle - heightWidth, top - heightHeight, xMiddle + heightWidth,
                        top + heightHeight);
                    m.draw(canvas);
                    m.setBounds(xMiddle - heightWidth, bottom - heightHeight, xMiddle + heightWidth,
                        bottom + heightHeight);
                    m.draw(canvas);
                }
            }
        }
    }
    
    public void a(a mode)
    {
        // Redraws only when the mode actually changes.
        if (mode != this.g) {
            this.g = mode;
            a_4.invalidate();
        }
    }
    
    // Determines which edges are hit by touching at (x, y).
    // 1 = nothing, 32 = move, 2/4/8/16 = left/right/top/bottom edge.
    public int a(float x, float y)
    {
        // Bits are OR-ed onto a base of 1, so a touch near both the left and top edges gives 1|2|8
        // = 11. The circle branch reports at most one edge.
        Rect r = e();
        
        if (k) {
            float dx = x - r.centerX();
            float dy = y - r.centerY();
            int distance = (int)Math.sqrt(dx * dx + dy * dy);
            int radius = d.width() / 2;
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
    void a(int edge, float dx, float dy)
    {
        // e.width()/r.width() is image pixels per screen pixel. A crop 400 wide shown at 200 turns
        // a 10 px drag into 20.
        Rect r = e();

        if (edge == 1) {
            return;
        }
        else if (edge == 32) {
            // Convert to image space before moving
            b(
                dx * (e.width() / r.width()),
                dy * (e.height() / r.height()));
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
            float xDelta = dx * (e.width() / r.width());
            float yDelta = dy * (e.height() / r.height());
            // c grows both sides by the delta, so dragging the left edge 10 px leftwards (dx =
            // -10) flips to +10 and widens the crop by 20.
            c(((edge & 2) != 0) ? -xDelta : xDelta, ((edge & 8) != 0) ? -yDelta : yDelta);
        }
    }
    
    // Moves the cropping rectangle by (dx, dy) in image space.
    void b(float dx, float dy)
    {
        // The old screen rectangle is kept so the union repaints both the old and new positions.
        // The 10 px pad covers the stroke and handles.
        Rect invalidRect = new Rect(d);

        e.offset(dx, dy);
        // Pushes the rectangle back inside h without resizing it. If e is larger than h, the right
        // and bottom alignment wins.
        e.offset(
            Math.max(0, h.left - e.left),
            Math.max(0, h.top - e.top));

        e.offset(
            Math.min(0, h.right - e.right),
            Math.min(0, h.bottom - e.bottom));

        d = e();
        invalidRect.union(d);
        invalidRect.inset(-10, -10);
        a_4.invalidate(invalidRect);
    }
    
    // Grows the cropping rectangle by (dx, dy) in image space.
    void c(float dx, float dy)
    {
        // With the ratio locked, one delta drives the other through j = width/height. For j = 2,
        // dx = 10 gives dy = 5.
        if (i) {
            if (dx != 0) {
                dy = dx / j;
            } else if (dy != 0) {
                dx = dy * j;
            }
        }

        RectF box = new RectF(e);
        // Limits growth to the remaining slack. With h 500 wide and box 480, dx = 20 becomes 10.
        if ((dx > 0f) && (box.width() + 2 * dx > h.width())) {
            dx = (h.width() - box.width()) / 2;
            if (i) dy = dx / j;
        }

        if ((dy > 0f) && (box.height() + 2* dy > h.height())) {
            dy = (h.height() - box.height()) / 2;
            if (i) dx = dy * j;
        }

        // Negative insets grow each side by dx and dy. Negative deltas shrink the box.
        box.inset(-dx, -dy);

        // Tweak the size for our limitations
        float widthCap = 25f;
        if (box.width() < widthCap)  box.inset(-(widthCap - box.width()) / 2f, 0f);
        

        // Minimum width is 25 image px, and with the ratio locked the minimum height is 25/j. For
        // j = 0.5 that is 50.
        float heightCap = i ? (widthCap / j) : widthCap;
        if (box.height() < heightCap) box.inset(0f, -(heightCap - box.height()) / 2f);

        // Put the cropping rectangle inside the surface
        if (box.left < h.left) box.offset(h.left - box.left, 0f);
        else if (box.right > h.right) box.offset(-(box.right - h.right), 0f);
        if (box.top < h.top)  box.offset(0f, h.top - box.top);
        else if (box.bottom > h.bottom) box.offset(0f, -(box.bottom - h.bottom));

        // e is the caller's cropRect itself, so the caller sees every move and resize.
        e.set(box);
        d = e();
        a_4.invalidate();
    }
    
    public Rect b()
    {
        // Image-space crop with each edge truncated to int.
        return new Rect((int)e.left, (int)e.top, (int)e.right, (int)e.bottom);
    }
    
    private Rect e()
    {
        // Maps e through f to screen space, rounding each edge.
        RectF r = new RectF(
            e.left,
            e.top,
            e.right,
            e.bottom);
        
        f.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
    
    public void c()
    {
        // Recomputes d. It is needed whenever e or f changes without going through b or c.
        d = e();
    }
    
    public void a(Matrix matrix, Rect bounds, RectF cropRect, boolean circleCrop, boolean maintainAspectRatio)
    {
        // A circle crop always locks the ratio.
        if (circleCrop) {maintainAspectRatio = true;}

        // The matrix and bounds are copied, but cropRect is kept by reference.
        this.f = new Matrix(matrix);
        this.e = cropRect;
        this.h = new RectF(bounds);
        this.i = maintainAspectRatio;
        this.k = circleCrop;
        // j is fixed from the initial crop, which must have a non-zero height.
        this.j = this.e.width() / this.e.height();
        this.d = e();

        o.setARGB(125, 50, 50, 50);
        p.setARGB(125, 50, 50, 50);
        q.setStrokeWidth(3F);

        q.setStyle(Paint.Style.STROKE);
        q.setAntiAlias(true);

        // Starts in None mode, so no handles are drawn until the mode changes.
        this.g = a.None;
        
        d();
    }
}
