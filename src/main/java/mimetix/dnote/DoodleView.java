/*
 * Draws the doodle: each stroke is a Line, a Path with its own width and color, kept in draw order
 * in lines and painted over the background by onDraw. One finger builds a stroke point by point,
 * while two fingers, when multitouch is on, add one straight segment between them per touch event.
 * The background is one of 11 notepad drawables chosen by note, or a picture from setPicture.
 * DoodleNote drives it through color, marker, note, undo, clear and picture calls, and reads lines
 * to decide whether a shake clears.
 */
package mimetix.dnote;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DoodleView extends View {

    /**
     * Set by DoodleNote from the screen width; marker mode doubles it, and onDraw doubles it again
     * for the stroke width.
     */
    static int penSize;
    /**
     * Copied once, when the class is first initialized.
     */
    static int WIDTH = DoodleNote.width, HEIGHT = DoodleNote.height;
    /**
     * Refilled by every constructor; the indexes 0..10 match the range that setNote and DoodleNote
     * clamp to.
     */
    static int[] notepad = new int[11];
    /**
     * ARGB values indexed by color, 0..8, as set by DoodleNote.setColor.
     */
    static int[] colors = {0xff000000, 0xff888888, 0xffffffff, 0xffff0000, 0xff00ff00, 0xff0000ff,
            0xffff00ff, 0xff551a8b, 0xff9e6a34};
    boolean multitouch = true;
    ArrayList<Line> lines = new ArrayList<Line>(999);
    Paint linePaint = new Paint();
    /**
     * px and py hold the previous touch point, which Line.add uses to work out the area to redraw.
     */
    int note = 0, px, py;
    int color = 0;
    /**
     * paint is true while a finger is down and drawing.
     */
    boolean paint = false, marker = false;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        res = context.getResources();
        notepad[0] = R.drawable.notepad1;
        notepad[1] = R.drawable.notepad2;
        notepad[2] = R.drawable.notepad3;
        notepad[3] = R.drawable.notepad4;
        notepad[4] = R.drawable.notepad5;
        notepad[5] = R.drawable.notepad6;
        notepad[6] = R.drawable.notepad7;
        notepad[7] = R.drawable.notepad8;
        notepad[8] = R.drawable.notepad9;
        notepad[9] = R.drawable.notepad10;
        notepad[10] = R.drawable.notepad11;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX(), y = (int) event.getY();
        final boolean twoFingers = multitouch && event.getPointerCount() > 1;

        if (twoFingers) {
            try {
                if (paint) {
                    // Each event adds a separate straight Line between the first two pointers, so
                    // moving both fingers sweeps a band of segments.
                    int x2 = (int) event.getX(1), y2 = (int) event.getY(1);
                    if (x2 > 0 && y2 > 0)
                        lines.add(new Line(x, y, x2, y2, marker ? penSize * 2 : penSize, colors[color]));
                }
                // Lifting a finger ends two-finger drawing, so the finger left draws nothing until
                // it touches again.
                paint = event.getActionMasked() != MotionEvent.ACTION_POINTER_UP;
            } catch (Exception e) {
            }
        } else switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                paint = true;
                // A finger landing starts a new stroke, at double size in marker mode.
                startLine(x, y, marker ? penSize * 2 : penSize, colors[color]);
                px = x;
                py = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The point is appended before px and py are updated, so Line.add still sees the
                // previous point.
                if (paint) addLine(x, y);
                px = x;
                py = y;
                break;
            case MotionEvent.ACTION_UP:
                paint = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                paint = false;
            default:
                break;
        }
        return true;
    }

    public void setMultitouch(boolean v) {
        multitouch = v;
    }

    public void setNote(int n) {
        // Values outside 0..10 fall back to page 0.
        note = n > 10 | n < 0 ? 0 : n;
        setBackgroundResource(notepad[note]);
        invalidate();

    }

    public void undo() {
        int s = lines.size();
        if (s > 0) lines.remove(s - 1);
        invalidate();
    }

    public void clear() {
        lines.clear();
        invalidate();
    }

    public void clearScreen() {
        lines.clear();
        // Unlike clear, this also restores the notepad background, replacing any picture.
        setBackgroundResource(notepad[note]);
        invalidate();
    }

    Resources res;

    public void setPicture(Bitmap bitmap) {
        try {
            int picWidth = bitmap.getWidth(), picHeight = bitmap.getHeight();
            float scaleX = WIDTH / (float) picWidth;
            float scaleY = HEIGHT / (float) picHeight;
            // The larger scale makes the picture cover the view: for a 1080x1920 view and a
            // 2000x1000 picture, the scales are 0.54 and 1.92, giving 3840x1920, centered.
            float scaleFactor = Math.max(scaleX, scaleY);
            int w = Math.round(picWidth * scaleFactor), h = Math.round(picHeight * scaleFactor);
            Bitmap b = Bitmap.createScaledBitmap(bitmap, w, h, false);
            BitmapDrawable drawable = new BitmapDrawable(res, b);
            drawable.setGravity(Gravity.CENTER);
            setBackgroundDrawable(drawable);
            // Strokes are dropped when a new picture becomes the background; a null or failing
            // bitmap is ignored.
            lines.clear();
            invalidate();
        } catch (Exception e) {
        }
    }

    public void startLine(int x, int y, int size, int color) {
        lines.add(new Line(x, y, size, color));
    }

    public void addLine(int x, int y) {
        int s = lines.size();
        if (s > 0) lines.get(s - 1).add(x, y);
    }

    public void moveLine(int dx, int dy) {
        int s = lines.size();
        if (s > 0) lines.get(s - 1).offset(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Line line : lines) {
            linePaint.setColor(line.color);
            linePaint.setStrokeWidth(line.size * 2);
            canvas.drawPath(line, linePaint);
        }
    }

    /**
     * An inner class, so its constructors and add use the view's invalidate, px and py.
     */
    private final class Line extends Path {
        int size, color;

        public Line(int x, int y, int size, int color) {
            moveTo(x, y);
            // A one-pixel segment with round caps makes a single tap leave a visible dot.
            rLineTo(0, 1);
            this.size = size;
            this.color = color;
            // Redraws only the square around the point, padded by the stroke size.
            invalidate(x - size, y - size, x + size, y + size);
        }

        public Line(int x1, int y1, int x2, int y2, int size, int color) {
            moveTo(x1, y1);
            lineTo(x2, y2);
            this.size = size;
            this.color = color;
            invalidate(Math.min(x1, x2) - size, Math.min(y1, y2) - size, Math.max(x1, x2) + size, Math.max(y1, y2) + size);
        }

        public void add(int x, int y) {
            lineTo(x, y);
            // The redraw area spans the previous point and the new one, padded by size.
            invalidate(Math.min(px, x) - size, Math.min(py, y) - size, Math.max(px, x) + size, Math.max(py, y) + size);
        }
    }
}
