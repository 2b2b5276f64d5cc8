/*
 * Robolectric tests of MapView with native graphics: they draw real frames and read their pixels.
 * setUp builds a 140 by 100 PNG with a dark wall, adds a blue dot, circle, line, label and
 * drawable, and lays the view out at 300 by 240 before attaching it. Loading and animation run on
 * MapView's own threads, so settledFrame redraws until two frames match and show blue. screen()
 * maps map pixels to view pixels for a centred map, and touch() builds multi-pointer events.
 */
package brabenia.lbsofflineclient.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    // The map is 140 x 100 map pixels; MapView's starting zoom (4.129 px per unit) is halved by setDecoder
    private static final int W = 140, H = 100;
    /**
     * Scale used by screen(): about 2.065 view pixels per map pixel.
     */
    private static final float ZOOM = 4.129425f / 2;

    private MapView map;
    private final List<PointF> clicks = new ArrayList<>();
    private int autoDisabled;

    @Before
    public void setUp() throws Exception {
        // README's example: a PNG map, its region decoder, a MapView with overlays and listeners
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        Bitmap png = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.LTGRAY);
        Paint wall = new Paint();
        wall.setColor(Color.DKGRAY);
        // The wall covers map x 60..80 and y 0..30, which screen(70, 15) falls inside.
        new Canvas(png).drawRect(60, 0, 80, 30, wall);

        map = new MapView(activity);
        map.setDecoder(decoder(png));
        map.setBlueDot(new PointF(70, 50), 10, Color.BLUE);
        map.addCircle(new PointF(110, 20), Color.RED);
        map.addLine(new PointF(10, 80), new PointF(60, 80), Color.GREEN);
        map.addLabel(new PointF(35, 40), Color.BLACK, "Cafe");
        map.addDrawable(new ColorDrawable(Color.MAGENTA), new PointF(110, 75), 20, 20);
        // Taps are recorded as map points in map pixels, not view coordinates.
        map.setOnMapClickListener(clicks::add);
        map.setOnFollowBlueDotAutoDisabled(() -> autoDisabled++);
        // The animation thread reads the view's centre once, as soon as the bitmap is loaded, which on a
        // cold start can come before the first layout pass: give the view its size before it is attached
        FrameLayout root = new FrameLayout(activity);
        root.addView(map, new FrameLayout.LayoutParams(300, 240));
        map.layout(0, 0, 300, 240);
        activity.setContentView(root);
        controller.start().resume().visible();
        // Runs pending main-looper work once; later waits sleep instead, because drawing depends
        // on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BitmapRegionDecoder decoder(Bitmap png) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless (the quality argument is ignored), so decoded pixels keep the exact
        // colours the pixel checks compare against.
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return BitmapRegionDecoder.newInstance(new ByteArrayInputStream(bytes.toByteArray()), false);
    }

    private Bitmap settledFrame() throws InterruptedException {
        return settledFrame(map);
    }

    /** A frame drawn from the view, once the loader and animation threads have settled (main looper not run). */
    private static Bitmap settledFrame(MapView map) throws InterruptedException {
        Bitmap last = null;
        // Up to 100 tries 100 ms apart, about 10 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
            map.draw(new Canvas(frame));
            // A frame counts as settled only when it is identical to the previous one and shows
            // some blue; two blank frames in a row are not enough.
            if (last != null && frame.sameAs(last) && centroid(frame, Color.BLUE) != null) {
                return frame;
            }
            last = frame;
            Thread.sleep(100);
        }
        throw new AssertionError("map not drawn");
    }

    /** Centre of the pixels of exactly this colour, or null if there are none. */
    private static PointF centroid(Bitmap frame, int color) {
        float sx = 0, sy = 0;
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) == color) {
                    sx += x + .5f;
                    sy += y + .5f;
                    n++;
                }
            }
        }
        return n == 0 ? null : new PointF(sx / n, sy / n);
    }

    /**
     * Counts matching pixels in the square of side 2r+1 around at. For example, r = 3 scans 49
     * pixels, so more than 40 means most of the square. at must lie at least r pixels inside the
     * frame, because getPixel rejects points outside it.
     */
    private static int count(Bitmap frame, int color, PointF at, int r) {
        int n = 0;
        for (int y = (int) at.y - r; y <= at.y + r; y++) {
            for (int x = (int) at.x - r; x <= at.x + r; x++) {
                n += frame.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** Where a map pixel is drawn while the map's centre is in the view's centre. */
    private PointF screen(float x, float y) {
        // Example: in a view 300 wide, map x 110 gives 150 + 2.065 × 40 ≈ 232.6, and map y 20
        // gives 120 − 2.065 × 30 ≈ 58.1.
        return new PointF(map.getWidth() / 2f + ZOOM * (x - W / 2f), map.getHeight() / 2f + ZOOM * (y - H / 2f));
    }

    private static void assertNear(PointF expected, PointF actual, float tolerance) {
        assertNotNull(actual);
        assertEquals(expected.x, actual.x, tolerance);
        assertEquals(expected.y, actual.y, tolerance);
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The trailing arguments are meta and button state
        // 0, x and y precision 1, and device, edge flags, source and flags 0.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void loadsOnLoaderThreadAndDrawsOverlaysAtTheirPoints() throws Exception {
        Bitmap frame = settledFrame();
        // Saved under target/ relative to basedir, or to the working directory when that property
        // is unset; the directory must already exist.
        File shot = new File(System.getProperty("basedir", "."), "target/mapview.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        boolean loader = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only checks that a thread with this name exists at this point.
            loader |= t.getName().equals("MAPVIEW_LOADER");
        }
        assertTrue(loader);
        // map centred in the view: its middle, where the blue dot is, and the wall at the top middle
        assertNear(screen(70, 50), centroid(frame, Color.BLUE), 3);
        // The wall's middle must be dark and a point left of it at the same height light, which
        // checks placement as well as drawing.
        assertTrue(count(frame, Color.DKGRAY, screen(70, 15), 3) > 40);
        assertTrue(count(frame, Color.LTGRAY, screen(30, 15), 3) > 40);
        assertNear(screen(110, 20), centroid(frame, Color.RED), 3);
        assertTrue(count(frame, Color.GREEN, screen(35, 80), 3) > 40);
        assertTrue(count(frame, Color.MAGENTA, screen(110, 75), 3) > 40);
        // the label's text stands above its point (the baseline), centred on it
        PointF label = screen(35, 40);
        // Checks a 61 by 61 square centred 18 px above the label point, where text drawn on that
        // baseline sits.
        assertTrue(count(frame, Color.BLACK, new PointF(label.x, label.y - 18), 30) > 100);
    }

    @Test
    public void tapReportsMapPointDragPansAndPinchZoomsAboutItsCentre() throws Exception {
        Bitmap frame = settledFrame();
        PointF circle = centroid(frame, Color.RED);
        // Down and up at one point with no move is a tap. The reported map point must be within 1
        // of the circle's centre.
        touch(MotionEvent.ACTION_DOWN, circle.x, circle.y);
        touch(MotionEvent.ACTION_UP, circle.x, circle.y);
        assertEquals(1, clicks.size());
        assertNear(new PointF(110, 20), clicks.get(0), 1);

        PointF dot = centroid(frame, Color.BLUE);
        // A 40 by 30 px drag: the dot must move by the same amount. The drag must not count as a
        // click, and it must turn blue-dot following off once.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 140, 130);
        touch(MotionEvent.ACTION_UP, 140, 130);
        assertEquals(1, clicks.size());
        assertEquals(1, autoDisabled);
        frame = settledFrame();
        assertNear(new PointF(dot.x + 40, dot.y + 30), centroid(frame, Color.BLUE), 1);

        // fingers 40 px apart spread to 80 px about a centre 20 px left of the dot: the dot goes 20 px right
        dot = centroid(frame, Color.BLUE);
        float cx = dot.x - 20, cy = dot.y;
        touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // Doubling the finger spacing doubles the zoom about the midpoint, so the dot's 20 px
        // offset from it becomes 40 px.
        touch(MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
        touch(MotionEvent.ACTION_UP, cx - 40, cy);
        assertEquals(1, clicks.size());
        assertNear(new PointF(dot.x + 20, dot.y), centroid(settledFrame(), Color.BLUE), 1);
    }

    @Test
    public void clearsRemoveWhatTheyName() throws Exception {
        settledFrame();
        // Drawn right after the clears without waiting, so the clears must take effect on the next
        // draw; the drawable is not affected by them.
        map.clearBlueDot();
        map.clearLines();
        map.clearCircles();
        Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(frame));
        assertNull(centroid(frame, Color.BLUE));
        assertNull(centroid(frame, Color.RED));
        assertNull(centroid(frame, Color.GREEN));
        assertNotNull(centroid(frame, Color.MAGENTA));
    }

    @Test
    public void blueDotShadeShrinksWithItsRadius() throws Exception {
        // the shade's radius is 10 map pixels times the starting zoom, about 41 px: 30 px below the dot is shaded
        PointF below = screen(70, 50);
        // 30 px lies inside the shade of about 41 px, but outside the shade at radius 5, about 5 ×
        // 4.129 ≈ 20.6 px.
        below.y += 30;
        assertTrue(settledFrame().getPixel((int) below.x, (int) below.y) != Color.LTGRAY);
        map.setBlueDot(new PointF(70, 50), 5, Color.BLUE);
        Thread.sleep(300);
        assertEquals(Color.LTGRAY, settledFrame().getPixel((int) below.x, (int) below.y));
    }

    @Test
    public void reattachKeepsTheZoomAndTheCacheKeepsDrawnBitmaps() throws Exception {
        // 4600 px wide: decoded at half size and scaled back to full size
        Bitmap wide = Bitmap.createBitmap(4600, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.LTGRAY);
        FrameLayout root = (FrameLayout) map.getParent(), holder = new FrameLayout(map.getContext());
        MapView big = new MapView(map.getContext());
        big.setDecoder(decoder(wide));
        big.setBlueDot(new PointF(2300, 50), 1, Color.BLUE);
        big.addCircle(new PointF(2340, 50), Color.RED);
        holder.addView(big, new FrameLayout.LayoutParams(300, 240));
        big.layout(0, 0, 300, 240);
        for (int i = 0; i < 5; i++) {
            // (re)attached while another map loads; the first map's bitmap leaves the cache at the fifth
            root.removeView(holder);
            root.addView(holder);
            MapView small = new MapView(map.getContext());
            // Each small map gets its own 2 by 2 bitmap, so every round loads another map while
            // big is reattached.
            small.setDecoder(decoder(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
            root.addView(small);
            Bitmap frame = settledFrame(big);
            // The circle is 40 map pixels right of the dot, so the gap must stay 40 × ZOOM, about
            // 82.6 px, within 2. A zoom reset on reattaching would change it.
            assertEquals(40 * ZOOM, centroid(frame, Color.RED).x - centroid(frame, Color.BLUE).x, 2);
        }
        Thread.sleep(200);
        // The first map must still draw its dot after its bitmap has been pushed out of the cache.
        assertNotNull(centroid(settledFrame(), Color.BLUE));
    }
}
