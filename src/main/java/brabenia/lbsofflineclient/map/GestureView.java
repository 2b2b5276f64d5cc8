/*
 * Turns raw MotionEvents into two callbacks that subclasses override: onTap for a touch that never
 * left the slop, and onGesture for pans, pinches and turns. State carries over between events: the
 * down point for the tap test, and lastX/lastY/lastDistance/lastAngle as the reference each move
 * is measured against. Whenever the number of fingers changes, that reference is reset from the
 * fingers still down, so each onGesture call reports only the change since the previous event.
 */
package brabenia.lbsofflineclient.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A view which turns touch events into taps and combined pan, pinch and rotate gestures.
 */
public class GestureView extends View {
    // Squared distance a finger may move before a touch stops being a tap, in pixels
    private final float touchSlopSquare;

    // Where the first finger went down, used for the tap test
    private float downX, downY;
    // Whether the current touch can still end as a tap
    private boolean tapPossible = false;
    // Whether a one-finger drag has passed the slop and is reported as a pan
    private boolean dragging = false;

    // State of the previous event: the single finger, or the midpoint of two fingers
    private float lastX, lastY;
    // Distance and angle (degrees) between the two fingers at the previous event
    private float lastDistance, lastAngle;

    public GestureView(Context context) {
        this(context, null);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The slop is squared so the tap test compares squared distances without a square root.
        touchSlopSquare = slop * slop;
    }

    /**
     * Called for a tap.
     * @param x - The x coordinate, in view pixels.
     * @param y - The y coordinate, in view pixels.
     */
    protected void onTap(float x, float y) {
    }

    /**
     * Called for every movement of a drag, pinch or turn, relative to the previous event.
     * @param translation - [dx, dy] in view pixels.
     * @param scaling - [sx, sy, px, py]: scale factors and their pivot.
     * @param rotation - [degrees, px, py]: clockwise rotation and its pivot.
     */
    protected void onGesture(float[] translation, float[] scaling, float[] rotation) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                tapPossible = true;
                dragging = false;
                // Returning true on the down event makes Android deliver the rest of the touch to
                // this view.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends any tap and starts a pinch from the current positions
                tapPossible = false;
                // Setting dragging here means that after one of two fingers lifts, the remaining
                // finger pans at once with no slop test.
                dragging = true;
                // -1 matches no pointer index, so all current fingers are used.
                resetReference(event, -1);
                return true;
            case MotionEvent.ACTION_MOVE:
                // With three or more fingers only pointers 0 and 1 are used.
                if (event.getPointerCount() >= 2) {
                    twoFingerMove(event);
                } else {
                    oneFingerMove(event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue from the fingers that remain, so the map does not jump
                resetReference(event, event.getActionIndex());
                return true;
            case MotionEvent.ACTION_UP:
                if (tapPossible) {
                    onTap(event.getX(), event.getY());
                    // performClick is called after onTap so accessibility services see the tap as
                    // a click.
                    performClick();
                }
                tapPossible = false;
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapPossible = false;
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Pans by the movement of the single finger once it has passed the touch slop.
     */
    private void oneFingerMove(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        if (!dragging) {
            float dx = x - downX;
            float dy = y - downY;
            if (dx * dx + dy * dy <= touchSlopSquare) {
                return;
            }
            // The first pan covers the whole distance from the down position
            tapPossible = false;
            dragging = true;
        }
        float[] translation = new float[]{x - lastX, y - lastY};
        lastX = x;
        lastY = y;
        // Scale 1 and rotation 0 make the scaling and rotation parts no-ops for a one-finger pan.
        onGesture(translation, new float[]{1f, 1f, x, y}, new float[]{0f, x, y});
    }

    /**
     * Pans by the midpoint's movement, then scales and rotates about the new midpoint.
     */
    private void twoFingerMove(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0);
        float x1 = event.getX(1), y1 = event.getY(1);
        float midX = (x0 + x1) / 2f;
        float midY = (y0 + y1) / 2f;
        float distance = distance(x0, y0, x1, y1);
        float angle = angle(x0, y0, x1, y1);

        // A zero distance on either side gives factor 1 instead of dividing by zero. Example:
        // fingers 100 px apart, then 200 px, give 2.
        float factor = lastDistance > 0f && distance > 0f ? distance / lastDistance : 1f;
        float degrees = angle - lastAngle;
        // Wraps the change into (-180, 180] so crossing the atan2 seam is not a full turn.
        // Example: 170 to -170 gives -340, reported as +20.
        while (degrees > 180f) {
            degrees -= 360f;
        }
        while (degrees <= -180f) {
            degrees += 360f;
        }
        float[] translation = new float[]{midX - lastX, midY - lastY};

        lastX = midX;
        lastY = midY;
        // A zero distance leaves the previous distance and angle as the reference, so the next
        // factor is measured against a nonzero length.
        if (distance > 0f) {
            lastDistance = distance;
            lastAngle = angle;
        }
        onGesture(translation, new float[]{factor, factor, midX, midY}, new float[]{degrees, midX, midY});
    }

    /**
     * Takes the current fingers, except the one at skipIndex, as the reference for the next move.
     */
    private void resetReference(MotionEvent event, int skipIndex) {
        int[] indices = new int[2];
        int count = 0;
        // Takes the first two pointers that are not being lifted.
        for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
            if (i != skipIndex) {
                indices[count++] = i;
            }
        }
        // One remaining finger only moves the pan reference; the old distance and angle stay until
        // two fingers are down again.
        if (count == 1) {
            lastX = event.getX(indices[0]);
            lastY = event.getY(indices[0]);
        } else if (count == 2) {
            float x0 = event.getX(indices[0]), y0 = event.getY(indices[0]);
            float x1 = event.getX(indices[1]), y1 = event.getY(indices[1]);
            lastX = (x0 + x1) / 2f;
            lastY = (y0 + y1) / 2f;
            lastDistance = distance(x0, y0, x1, y1);
            lastAngle = angle(x0, y0, x1, y1);
        }
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    /**
     * The angle from the first finger to the second, in degrees, clockwise on screen.
     */
    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }
}
