package brabenia.lbsofflineclient.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import brabenia.lbsofflineclient.util.DisplayUtils;

/**
 * A dynamic map display.
 */
public class MapView extends GestureView {
    /**
     * Starting transform in the row-major 3x3 layout Matrix.setValues expects. Its unit x vector
     * maps to (4.129425, -0.0077566043), so the initial scale is about 4.1294 px per unit.
     */
    private static final float[] initialMatrix = new float[]{
            4.129425F, 0.0077566043F, -1769.6367F,
            -0.0077566043F, 4.129425F, 15.729126F,
            0.0F,          0.0F,      1.0F
    };

    // Use a cache for multiple instances of the map view
    private static HashMap<BitmapRegionDecoder, Bitmap> bitmapCache = new HashMap<BitmapRegionDecoder, Bitmap>();
    // Least recently used order of the cached decoders
    private static LinkedList<BitmapRegionDecoder> decoderQueue = new LinkedList<BitmapRegionDecoder>();
    // All bitmap loads and recycles will be done in a separate thread
    private static Handler loaderHandler = null;
    // Views attached to a window; a bitmap one of them still draws is not recycled
    private static final List<MapView> attachedViews = new ArrayList<MapView>();

    // Guards the matrix and the values derived from it
    private ReentrantReadWriteLock matrixLock = new ReentrantReadWriteLock();

    // All the data needed to make the map draggable, rotatable, and zoomable
    private Bitmap bitmap = null;
    private BitmapRegionDecoder decoder = null;
    private Matrix matrix = new Matrix();
    private float scale = 1.0f; // the length of a single map unit, in pixels, after mapped by the matrix
    private float rotation = 0f; // the rotation of the map, in degrees, accumulated from the gestures

    // A scaling factor for converting between screen pixels and map pixels
    private float scaleY = 1.0f;
    private float scaleX = 1.0f;

    // Overlays
    private final Paint paint = new Paint();
    private final Object blueDotLock = new Object();
    private BlueDot blueDot = null;
    private final Object animatedDotLock = new Object();
    private BlueDot animatedDot = null;
    private final Object circlesLock = new Object();
    private List<CircleMarker> circles = new ArrayList<CircleMarker>();
    private final Object labelsLock = new Object();
    private List<TextLabel> labels = new ArrayList<TextLabel>();
    private final Object linesLock = new Object();
    private List<LineSegment> lines = new ArrayList<LineSegment>();
    private final Object secondLinesLock  = new Object();
    private List<LineSegment> secondLines = new ArrayList<LineSegment>(); // a second set of lines, to be drawn on top of the first
    // Thread which animates an object to smoothly follow the blue dot. Only one should be running
    // at a time, but it is replaced once it has finished.
    private AnimationThread animator = new AnimationThread();
    // Guards replacing and starting the animator, done from the loader and the UI thread
    private final Object animatorLock = new Object();
    // An additional layer for an individual pin which is drawn on top of the other markers
    private final Object pinLock = new Object();
    private PinMarker pin = null;
    // A layer of drawables centered on their positions
    private final Object drawablesLock = new Object();
    private List<PinMarker> drawables = new ArrayList<PinMarker>();

    // Whether the bitmap has been loaded and the view is attached
    private AtomicBoolean attached = new AtomicBoolean(false);

    // Debugging options
    private boolean debugCoords = false;

    // Callback for listening for map clicks
    private OnMapClickListener mapClickListener = null;

    // Callback for listening for whether or not the auto follow blue dot feature has automatically
    // turned itself off.
    private OnFollowBlueDotAutoDisabledListener followBlueDotListener = null;

    // Whether or not our layout has been done yet
    private boolean layoutDone = false;

    // Whether or not we should center the target object to the blue dot every time it moves
    private boolean centerOnUpdate = false;

    // Options used to decode the image
    private BitmapFactory.Options decodeOptions = null;

    private Context context;

    /**
     * Creates the map view.
     * @param context - The activity context.
     */
    public MapView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Sets up map based on initial state.
     */
    private void init(){
        // The paint is shared by every draw helper, so each helper sets its own colour and size
        // before drawing.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Set the matrix to the initial state and calculate the length of a unit vector after
        // mapping, which gives the pixel size
        matrixLock.writeLock().lock();
        matrix.setValues(initialMatrix);
        PointF origin = mapPoint(new PointF(0, 0), matrix);
        PointF unit = mapPoint(new PointF(1, 0), matrix);
        // The length of the mapped unit vector, e.g. about 4.1294 for initialMatrix. This is the
        // zoom factor used for the blue dot's shaded radius.
        scale = (float) Math.sqrt(Math.pow(unit.x - origin.x, 2) + Math.pow(unit.y - origin.y, 2));
        matrixLock.writeLock().unlock();
    }

    /**
     * Sets the backing bitmap of the map.
     * @param decoder - BitmapRegionDecoder for the map bitmap
     */
    public void setDecoder(BitmapRegionDecoder decoder) {
        // Create the async image loader if it doesn't exist yet
        if(loaderHandler == null) {
            // One static loader thread is created on the first setDecoder call and shared by every
            // MapView, so loads and cache evictions from all instances run one at a time, in post
            // order.
            final HandlerThread thread = new HandlerThread("MAPVIEW_LOADER");
            thread.start();
            loaderHandler = new Handler(thread.getLooper());
        }

        // loadRegion reads decoder and decodeOptions, so this must run before the view is
        // attached.
        this.decoder = decoder;

        // Choose a sample size that keeps the decoded bitmap at about 3000 pixels at most
        int h = decoder.getHeight();
        int w = decoder.getWidth();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        if(Math.max(w, h) <= 3000) {
            decodeOptions.inSampleSize = 1;
        } else {
            // The sample size is rounded, so sizes up to 4499 px still get 1. For example, 4600
            // gives round(1.53) = 2 and 7000 gives round(2.33) = 2.
            decodeOptions.inSampleSize = Math.round(Math.max(w, h) / 3000.f);
        }
        // Applied on every call, so calling setDecoder again halves the current transform again.
        matrix.postScale(0.5f, 0.5f);
    }

    public void resetLayout() {
        layoutDone = false;
    }

    public void setCenterOnUpdate(boolean centerOnUpdate) {
        this.centerOnUpdate = centerOnUpdate;
    }

    /**
     * Adds the image to the view.
     * @param factor - Multiplier applied to the current sample size before decoding.
     */
    private void loadRegion(float factor) {
        // Runs only on the loader thread, both for the first load and for out-of-memory retries.
        // A reattach finds this view's bitmap set and its matrix already scaled to it.
        boolean firstLoad = (bitmap == null);
        int h = decoder.getHeight();
        int w = decoder.getWidth();
        // The cache is keyed by the decoder object, so another MapView given the same decoder
        // reuses the decoded bitmap instead of decoding again.
        if(bitmapCache.containsKey(decoder)) {
            // The bitmap for this decoder already exists - don't reload it
            bitmap = bitmapCache.get(decoder);

            // Update LRU queue
            decoderQueue.remove(decoder);
            // The tail of the queue is the most recently used entry; eviction takes from the head.
            decoderQueue.addLast(decoder);
        } else {
            // Load the bitmap
            try {
                Rect region = new Rect(0, 0, w, h);
                // The int is multiplied by a float and cast back. The result stays in
                // decodeOptions, so each retry with 2f compounds: 1, then 2, then 4.
                decodeOptions.inSampleSize *= factor;
                // On OutOfMemoryError the load is reposted with the sample size doubled. The retry
                // runs as a new message and keeps repeating until a decode succeeds.
                bitmap = decoder.decodeRegion(region, decodeOptions);

                // Cache the bitmap, and make sure the queue isn't over 5 items
                bitmapCache.put(decoder, bitmap);
                decoderQueue.addLast(decoder);
                // At most five decoded bitmaps stay cached. The least recently used one is removed,
                // and recycled unless an attached view still draws it.
                if(decoderQueue.size() > 5) {
                    BitmapRegionDecoder old = decoderQueue.pollFirst(); // remove from queue
                    Bitmap oldBitmap = bitmapCache.remove(old);
                    boolean drawn = false;
                    synchronized(attachedViews) {
                        for(MapView view : attachedViews) {
                            drawn |= view.bitmap == oldBitmap;
                        }
                    }
                    if(oldBitmap != null && !oldBitmap.isRecycled() && !drawn) {
                        oldBitmap.recycle();
                    }
                }
            } catch(OutOfMemoryError e) {
                // Retry with a larger sample size
                loaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MapView.this.loadRegion(2f);
                    }
                });
                return;
            }
        }

        // Ratio between the decoded bitmap and the full-size image
        scaleY = (bitmap.getHeight() * 1f) / (h);
        // The ratio of decoded size to full image size, used by toScreen and toMap. For example,
        // 6000x4000 decoded at sample size 2 gives 3000x2000, so both ratios are 0.5.
        scaleX = (bitmap.getWidth() * 1f) / (w);

        // Full size over decoded size per axis: 6000 / 3000 gives 2, 4500 / 2250 gives 2.
        if(firstLoad) {
            matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        }

        // Center on the middle of the bitmap
        updateTarget(new PointF(bitmap.getWidth()/2, bitmap.getHeight()/2));
        // Set only after bitmap is assigned, so onDraw and the animation thread's wait loop see a
        // loaded bitmap.
        attached.set(true);
        postInvalidate();
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        synchronized(attachedViews) {
            attachedViews.add(this);
        }

        // loaderHandler exists only after setDecoder, so setDecoder must be called before the view
        // is attached. On reattach this load hits the cache.
        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                MapView.this.loadRegion(1f);
            }
        });
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // While false, onDraw draws nothing. A later reattach posts loadRegion again.
        attached.set(false);
        synchronized(attachedViews) {
            attachedViews.remove(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // Don't draw if the image hasn't been loaded yet
        if(!attached.get()) {
            return;
        }

        // The read lock is held across every layer, so the animation thread's write lock cannot
        // move the matrix partway through a frame.
        matrixLock.readLock().lock(); // needs to draw cohesively

        // Set the map to reflect recent user interactions
        canvas.drawBitmap(bitmap, matrix, null);

        // Draw all lines in the first layer
        synchronized (linesLock) {
            // Line endpoints were converted by toScreen when they were added, so only the matrix
            // is applied here.
            for (LineSegment s: lines) {
                PointF start = mapPoint(s.start, matrix);
                PointF end = mapPoint(s.end, matrix);
                drawLine(canvas, start, end, s.color);
            }
        }

        // Draw the lines that need to be on top of the first layer
        synchronized (secondLinesLock) {
            for (LineSegment s: secondLines) {
                PointF start = mapPoint(s.start, matrix);
                PointF end = mapPoint(s.end, matrix);
                drawLine(canvas, start, end, s.color);
            }
        }

        // Draw all circles in the first layer
        synchronized (circlesLock) {
            // The radius is a fixed fraction of DisplayUtils.getScreenSize, so circles keep their
            // size at any zoom.
            float radius = DisplayUtils.getScreenSize(context) / 64f;

            for (CircleMarker c : circles) {
                // Circles are stored in map pixels and converted on every frame, unlike lines,
                // labels and drawables, which are converted when added.
                PointF position = toScreen(c.position); // map pixels to screen pixels
                position = mapPoint(position, matrix); // move and re-scale circle

                // Draw the circle marker with a fixed radius
                CircleMarker m = new CircleMarker(position, c.color);
                // A copy is drawn so the stored marker position is never overwritten with screen
                // coordinates.
                drawCircleMarker(canvas, m, radius);
            }
        }

        // Draw the individual drawables in the second layer, which are not scaled with the map
        synchronized(drawablesLock) {
            for (PinMarker p : drawables) {
                // Positions were converted when added. Width and height are used directly as pixel
                // bounds and do not scale with zoom.
                PinMarker pin = new PinMarker(p.drawable, mapPoint(p.position, matrix), p.width, p.height);
                drawPinCentered(canvas, pin, matrix);
            }
        }

        // Draw all labels on the second layer
        synchronized(labelsLock) {
            // Labels are drawn after drawables, so text sits above them.
            for (TextLabel l : labels) {
                PointF position = mapPoint(l.position, matrix);
                TextLabel label = new TextLabel(position, l.color, l.text);
                drawLabel(canvas, label);
            }
        }

        // Draw the pin if it exists, in the same plane as the blue dot
        synchronized(pinLock) {
            if (pin != null) {
                // The pin is copied for the same reason as the circles: the stored position stays
                // in unmapped coordinates.
                PinMarker p = new PinMarker(pin.drawable, mapPoint(pin.position, matrix), pin.width, pin.height);
                drawPin(canvas, p, matrix);
            }
        }

        // Draw the blue dot in the third layer
        synchronized(animatedDotLock) {
            if (animatedDot != null) {
                PointF position = toScreen(animatedDot.center); // convert from map pixels to screen pixels
                position = mapPoint(position, matrix); // move and scale with matrix

                // Draw the large shaded circle around the blue dot
                paint.setColor(animatedDot.darkColor);
                // The shaded circle grows and shrinks with zoom through scale. The central dot
                // below keeps a fixed screen size.
                canvas.drawCircle(position.x, position.y, (float) animatedDot.radius * scale, paint);

                // Draw the central background of the blue dot
                float r = DisplayUtils.getScreenSize(context) / 40f;
                // Opaque white, drawn 5 px wider than the foreground, shows as a ring.
                CircleMarker background = new CircleMarker(position, Color.WHITE);
                drawCircleMarker(canvas, background, r + 5f);

                // Draw the central foreground of the blue dot
                CircleMarker foreground = new CircleMarker(position, animatedDot.color);
                drawCircleMarker(canvas, foreground, r);
            }
        }

        matrixLock.readLock().unlock(); // again, needs to draw cohesively
    }

    @Override
    protected void onTap(float x, float y) {
        // Undo the matrix transformation, then adjust for scaling
        matrixLock.readLock().lock();
        // A tap is undone through the inverse matrix, then divided by the decode ratio, so the
        // listener gets map pixels.
        PointF position = new PointF(x, y);
        position = unmapPoint(position, matrix);
        matrixLock.readLock().unlock();
        position = toMap(position);
        if(mapClickListener != null) {
            mapClickListener.onMapClick(position);
        }
    }

    @Override
    protected void onGesture(float[] translation, float[] scaling, float[] rotation){
        matrixLock.writeLock().lock();
        // Order matters: translate, then scale about pivot (scaling[2], scaling[3]), then rotate
        // rotation[0] degrees about pivot (rotation[1], rotation[2]).
        matrix.postTranslate(translation[0], translation[1]);
        matrix.postScale(scaling[0], scaling[1], scaling[2], scaling[3]);
        matrix.postRotate(rotation[0], rotation[1], rotation[2]);

        // Only the x factor is tracked, so scale stays accurate only while gestures scale x and y
        // equally.
        scale *= scaling[0];
        this.rotation += rotation[0];
        matrixLock.writeLock().unlock();
        // invalidate is used here because this runs on the UI thread; other paths use
        // postInvalidate.
        invalidate();

        // We no longer need to update the pan on update since we are taking manual control
        centerOnUpdate = false;

        // The listener fires on every gesture, even if following was already off. After cancel,
        // the current animation thread ignores targets and heading for the rest of its life,
        // because stopped is never reset.
        if(followBlueDotListener != null) {
            followBlueDotListener.onAutoDisabled();
        }

        // We no longer need to update the target
        animator.cancel();
    }

    /**
     * Translates the map so that the given point is centered in the viewport.
     * @param targetMm - The point to move, in <b>map pixels</b>.
     */
    public void panTo(PointF targetMm) {
        // Converts to decoded-bitmap pixels, the space the matrix maps from.
        final PointF target = toScreen(targetMm); // convert to pixels

        // If the layout has not been done yet, wait a little before centering.
        if(layoutDone) {
            updateTarget(target);
        } else {
            // If layout is still not done after 50 ms, the pan goes ahead anyway.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTarget(target);
                }
            }, 50);
        }
    }

    /**
     * A terminated Thread cannot be restarted, so a finished animator is replaced. A running one
     * picks up the new target on its next pass.
     */
    private void updateTarget(PointF target) {
        synchronized(animatorLock) {
            // Get the current state of the animation thread
            Thread.State state = animator.getState();
            if(state.equals(Thread.State.TERMINATED)) {
                // Create a new animation thread if one has already finished
                animator = new AnimationThread();
                state = animator.getState();
            }

            // Update the animation thread's target
            animator.setTarget(target);

            // Only start the animation thread if it hasn't been started previously
            if(state.equals(Thread.State.NEW)) {
                animator.start();
            }
        }
    }

    public void redraw(){
        postInvalidate();
    }

    private PointF mapPoint(PointF point, Matrix m) {
        // mapPoints transforms the two-element array in place.
        float [] temp = new float [2];
        temp[0] = point.x;
        temp[1] = point.y;
        m.mapPoints(temp);

        return new PointF(temp[0], temp[1]);
    }

    private PointF unmapPoint(PointF point, Matrix m) {
        // The inverse is recomputed on every call; callers hold the matrix read lock while it
        // runs.
        Matrix inverse = new Matrix();
        m.invert(inverse);

        float[] temp = new float[2];
        temp[0] = point.x;
        temp[1] = point.y;
        inverse.mapPoints(temp);

        return new PointF(temp[0], temp[1]);
    }

    /**
     * Converts a point given in map pixels to screen pixels.
     * @param point - The point to transform.
     * @return The transformed point.
     */
    private PointF toScreen(PointF point) {
        // Multiplies by the decode ratio. With a ratio of 0.5, (1000, 400) becomes (500, 200).
        return new PointF(point.x * scaleX, point.y * scaleY);
    }

    /**
     * Converts a point given in screen pixels to map pixels.
     * @param point - The point to transform.
     * @return The transformed point.
     */
    private PointF toMap(PointF point) {
        // The inverse of toScreen. The ratios are nonzero whenever the decoded bitmap has a size.
        return new PointF(point.x / scaleX, point.y / scaleY);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnFollowBlueDotAutoDisabled(OnFollowBlueDotAutoDisabledListener listener) {
        followBlueDotListener = listener;
    }

    // Overlays

    /**
     * Draw a line onto the canvas.
     * @param canvas - the canvas we are drawing on.
     * @param start - starting point of line we are drawing
     * @param end - endpoint of the line we are drawing
     * @param color - colour of line we are drawing
     */
    private void drawLine(Canvas canvas, PointF start, PointF end, int color) {
        paint.setColor(color);
        // The stroke is 10 px at every zoom level, because the width is not scaled by the matrix.
        paint.setStrokeWidth(10);
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }

    /**
     * Draws a circle onto the canvas.
     * @param canvas - the canvas we are drawing on.
     * @param marker - CircleMarker containing necessary information for circle
     * @param r - radius of the drawn circle
     */
    private void drawCircleMarker(Canvas canvas, CircleMarker marker, float r) {
        paint.setColor(marker.color);
        canvas.drawCircle(marker.position.x, marker.position.y, r, paint);
    }

    /**
     * Draws a text label onto the canvas.
     * @param canvas - the canvas we are drawing on.
     * @param label - The text label to draw.
     */
    private void drawLabel(Canvas canvas, TextLabel label) {
        paint.setColor(label.color);
        paint.setTextSize(50f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Align and typeface stay set on the shared paint, so they also affect the debug text
        // drawn later.
        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        paint.setTypeface(boldTypeface);
        canvas.drawText(label.text, label.position.x, label.position.y, paint);
    }

    /**
     * Draws a pin onto the canvas.
     * @param canvas - the canvas we are drawing on.
     * @param pin - the pin we are drawing
     * @param m - the matrix used to map the pin's position
     */
    private void drawPin(Canvas canvas, PinMarker pin, Matrix m) {
        PointF position = pin.position; // Align bottom center of drawable to the given point
        // The bottom centre of the drawable sits on the point, like a pin tip. Bounds are
        // truncated to int.
        pin.drawable.setBounds((int) (position.x - (pin.width / 2f)), (int) (position.y - pin.height),
                (int) (position.x + (pin.width / 2f)), (int) position.y);
        pin.drawable.draw(canvas);

        // Draw the location as text on the UI for debugging
        if (debugCoords) {
            // Both pin kinds write their debug text at (0, 50), so the last one drawn is the one
            // visible.
            PointF pinMm = toMap(unmapPoint(pin.position, m)); // convert to map pixels
            paint.setTextSize(50f);
            canvas.drawText(pinMm.x + "," + pinMm.y, 0, 50, paint);
        }
    }

    private void drawPinCentered(Canvas canvas, PinMarker pin, Matrix m) {
        // Unlike drawPin, the drawable is centred on the point.
        PointF position = pin.position; // Center the drawable on the given point
        pin.drawable.setBounds((int) (position.x - (pin.width / 2f)), (int) (position.y - pin.height / 2f),
                (int) (position.x + (pin.width / 2f)), (int) (position.y + pin.height / 2f));
        pin.drawable.draw(canvas);

        // Draw the location as text on the UI for debugging
        if (debugCoords) {
            PointF pinMm = toMap(unmapPoint(pin.position, m)); // convert to map pixels
            paint.setTextSize(50f);
            canvas.drawText(pinMm.x + "," + pinMm.y, 0, 50, paint);
        }
    }

    /**
     * Add a circle to the overlay.
     * @param position - The position, measured in <b>map pixels</b>.
     * @param color - The color of the marker.
     */
    public void addCircle(PointF position, int color) {
        synchronized(circlesLock) {
            // The circle is stored unconverted; onDraw applies toScreen each frame.
            CircleMarker c = new CircleMarker(position, color);
            circles.add(c);
        }
    }

    /**
     * Clear all circles.
     */
    public void clearCircles() {
        synchronized(circlesLock) {
            circles.clear();
        }
    }

    /**
     * Add a text label to the overlay.
     * @param position - The position of the label, measure in <b>map pixels</b>.
     * @param color - The color of the text.
     * @param text - The label text.
     */
    public void addLabel(PointF position, int color, String text){
        synchronized(labelsLock) {
            // The label is converted with the decode ratio in effect at the time of the call. A
            // label added before loadRegion uses the default ratio of 1.0.
            TextLabel l = new TextLabel(toScreen(position), color, text);
            labels.add(l);
        }
    }

    /**
     * Add a line to the overlay.
     * @param start - The start of the line, measure in <b>map pixels</b>.
     * @param end - The end of the line, measure in <b>map pixels</b>.
     * @param color - The color of the line.
     */
    public void addLine(PointF start, PointF end, int color) {
        synchronized(linesLock) {
            // Converted now with the current decode ratio, like labels.
            LineSegment l = new LineSegment(toScreen(start), toScreen(end), color);
            lines.add(l);
        }
    }

    /**
     * Clear all lines.
     */
    public void clearLines() {
        synchronized(linesLock) {
            lines.clear();
        }
    }

    /**
     * Add a line to the overlay.
     * For example. this is for lines that need to be on top of the first layer.
     * @param start - The start of the line, measure in <b>map pixels</b>.
     * @param end - The end of the line, measure in <b>map pixels</b>.
     * @param color - The color of the line.
     */
    public void addSecondLine(PointF start, PointF end, int color) {
        synchronized(secondLinesLock) {
            // Stored in a separate list that onDraw draws after the first lines, so these always
            // end up on top.
            LineSegment l = new LineSegment(toScreen(start), toScreen(end), color);
            secondLines.add(l);
        }
    }

    /**
     * Clear all second layer lines.
     */
    public void clearSecondLines() {
        synchronized(secondLinesLock) {
            secondLines.clear();
        }
    }

    /**
     * Moves the blue dot to a new position, animating from the previous one.
     * @param position - The position, in <b>map pixels</b>.
     * @param radiusInMm - The radius of the shaded circle, in map pixels.
     * @param color - The color of the blue dot.
     */
    public void setBlueDot(PointF position, double radiusInMm, int color) {
        PointF positionInPixels = toScreen(position); // convert to screen pixels
        // The radius is converted with scaleX alone, then multiplied by scale at draw time.
        double radiusInPixels = radiusInMm * scaleX; // convert to screen pixels
        BlueDot oldBlueDot;

        // Create a new blue dot and retrieve the old one
        synchronized(blueDotLock) {
            // The previous dot becomes the animation's starting point. On the first call it is
            // null, and the dot appears at its target directly.
            oldBlueDot = blueDot; // Acquire the old blue dot
            // The centre stays in map pixels; onDraw converts it with toScreen.
            blueDot = new BlueDot(position, radiusInPixels, color); // Create the new blue dot (with map pixels)
        }

        // Only if the blue dot is set to update, we will move with it
        if(centerOnUpdate) {
            updateTarget(positionInPixels);
        }

        synchronized(animatorLock) {
            // Get the current state of the animation thread
            Thread.State state = animator.getState();
            // This duplicates updateTarget's replace-or-reuse logic for the dot animation.
            if(state.equals(Thread.State.TERMINATED)) {
                // Create a new animation thread if one has already finished
                animator = new AnimationThread();
                state = animator.getState();
            }

            // Update the thread data
            animator.setDots(oldBlueDot, blueDot);

            // Only start the animation thread if it hasn't been started previously
            if(state.equals(Thread.State.NEW)) {
                animator.start();
            }
        }
    }

    /**
     * Clear blue dot.
     */
    public void clearBlueDot() {
        // Both the logical dot and the animated copy are cleared, so onDraw stops drawing it at
        // once.
        synchronized (blueDotLock) {
            blueDot = null;
        }
        synchronized (animatedDotLock) {
            animatedDot = null;
        }

        postInvalidate();
    }

    public void addDrawable(Drawable drawable, PointF position, float dpWidth, float dpHeight) {
        // Converted now with the current decode ratio. Width and height are later used as raw
        // pixel bounds.
        PointF positionInPixels = toScreen(position); // convert to screen pixels
        synchronized (drawablesLock) {
            PinMarker marker = new PinMarker(drawable, positionInPixels, dpWidth, dpHeight);
            drawables.add(marker);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This tells us that our layout has finished.
        layoutDone = true;
    }

    // Auxiliary objects

    /**
     * A class to represent all the information necessary to create a text label.
     * @see MapView#addLabel(PointF, int, String)
     */
    private class TextLabel {
        PointF position;
        int color;
        String text;

        public TextLabel(PointF position, int color, String text) {
            this.position = position;
            this.color = color;
            this.text = text;
        }
    }

    /**
     * A class to represent all the information necessary to create a circle marker.
     * @see MapView#addCircle(PointF, int)
     */
    private class CircleMarker {
        PointF position;
        int color;

        public CircleMarker(PointF position, int color){
            this.position = position;
            this.color = color;
        }
    }

    /**
     * A class to hold only the BlueDot data, not its visual representation.
     */
    private class BlueDot {
        PointF center;
        double radius = 0.0;
        int color, darkColor;

        public BlueDot(PointF center, double radius, int color){
            this.center = center;
            this.radius = radius;
            this.color = color;

            // Create the shadow color
            float[]hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // The shadow keeps the hue, with 70% of the saturation and alpha 60 out of 255.
            hsv[1] *= 0.7;
            darkColor = Color.HSVToColor(60, hsv);
        }
    }

    /**
     * A class to represent all the information necessary to draw a drawable marker.
     * @see MapView#addDrawable(Drawable, PointF, float, float)
     */
    private class PinMarker {
        Drawable drawable;
        PointF position;
        float width;
        float height;

        public PinMarker(Drawable drawable, PointF position, float width, float height) {
            this.drawable = drawable;
            this.position = position;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A class to represent all the information necessary to create a line segment.
     * @see MapView#addLine(PointF, PointF, int)
     */
    private class LineSegment {
        PointF start;
        PointF end;
        int color;

        public LineSegment(PointF start, PointF end, int color) {
            this.start = start;
            this.end = end;
            this.color = color;
        }
    }

    /**
     * Helper thread for animating the map so that the target object smoothly follows the blue dot.
     */
    private class AnimationThread extends Thread {
        private boolean stopped = false;
        // Target object
        private final Object targetLock = new Object();
        private PointF targetPoint = null;

        // Blue dot
        private final Object dotLock = new Object();
        private BlueDot currentDot = null;
        private BlueDot targetDot = null;

        // Heading (not used yet)
        private final Object headingLock = new Object();
        private float targetHeading = Float.NaN;

        /**
         * Update the target.
         * @param target - The new target, in pixels.
         */
        public void setTarget(PointF target) {
            synchronized(targetLock) {
                this.targetPoint = target;
            }
        }

        /**
         * Update the blue dot
         * @param current - The old dot.
         * @param target - The new dot.
         */
        public void setDots(BlueDot current, BlueDot target) {
            synchronized(dotLock) {
                // Only set when empty, so a dot already in motion keeps its interpolated position
                // and just heads for the new target.
                if(currentDot == null) {
                    currentDot = current;
                }
                targetDot = target;
            }
        }

        // Stop updating our target
        public void cancel() {
            // Only the pan and heading work stops. The blue-dot animation in run() continues until
            // it settles.
            this.stopped = true;
        }

        /**
         * Polls every 50 ms until the bitmap is loaded. The view centre is read once, so a later
         * resize is not picked up by this thread.
         */
        public void run() {
            // Wait for the view to attach itself
            while(!attached.get()) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Where we want objects to be centered
            PointF center = new PointF(getWidth()/2f, (getHeight())/2f);

            // Loop often to keep moving our target
            while(true) {
                // Whether the animation has settled
                boolean done = true;

                // Lock the matrix
                matrixLock.writeLock().lock();

                // If the thread has been cancelled, we will end here: we are done
                if(!stopped) {

                    synchronized(targetLock) {
                        // Make sure we have a target point and aren't just floating around
                        if (targetPoint != null) {
                            // Adjust the viewport by moving the map by half the difference between the current location and the desired
                            // location.
                            PointF translation = mapPoint(targetPoint, matrix);

                            // Each pass moves half the remaining offset. An offset of 100 px needs
                            // 6 passes (50, 25, 12.5, 6.25, 3.13, 1.56), and the thread stops with
                            // 1.56 px left.
                            float dx = (center.x - translation.x) / 2;
                            float dy = (center.y - translation.y) / 2;

                            // Only move while the offset is noticeable
                            if (Math.abs(dy) > 1 || Math.abs(dx) > 1) {
                                matrix.postTranslate(dx, dy);

                                done = false;
                            }

                        }
                    }


                    // Runs only while targetHeading is not NaN.
                    synchronized (headingLock) {

                        // We are only rotating if our bearing is not NaN
                        if (!Float.isNaN(targetHeading)) {
                            // Normalize the target bearing into the range (-180, 180]
                            float targetBearing = targetHeading + MapView.this.rotation;
                            // Normalises into (-180, 180]. For example, a heading of 200 with
                            // rotation 300 gives 500, which becomes 140.
                            while (targetBearing <= -180) {
                                targetBearing += 360;
                            }
                            while (targetBearing > 180) {
                                targetBearing -= 360;
                            }

                            // Adjust the viewport
                            float adjustment = (-90f - targetBearing) / 2f;

                            // Decide whether to keep going
                            if (Math.abs(adjustment) > .01) {
                                // Halves the gap to -90 degrees each pass, stopping once the step
                                // is 0.01 degrees or less.
                                MapView.this.matrix.postRotate(adjustment, center.x, center.y);
                                MapView.this.rotation += adjustment;

                                done = false;
                            }
                        }
                    }
                }

                // Done modifying the matrix
                matrixLock.writeLock().unlock();

                // The read lock keeps the matrix steady while the dot is updated.
                matrixLock.readLock().lock();
                // Handle the blue dot API here.
                synchronized (dotLock) {
                    // Make sure we have dots to animate
                    if(targetDot != null) {
                        BlueDot dot = targetDot;
                        // With no previous dot, the target is shown directly without
                        // interpolation.
                        if(currentDot != null) {
                            // Adjust the current dot in both dimensions and radius.
                            // Note: While the movement is calculated in absolute (map) pixels, drawing is done with
                            // the matrix which operates on Android pixels.
                            float adjustmentX = (targetDot.center.x - currentDot.center.x)/2;
                            float adjustmentY = (targetDot.center.y - currentDot.center.y)/2;

                            // The centre moves by half the remaining distance each pass, like the
                            // pan, and stops once both halves are within 1 px.
                            if(Math.abs(adjustmentX) > 1 || Math.abs(adjustmentY) > 1) {
                                done = false;

                                currentDot.center.x += adjustmentX;
                                currentDot.center.y += adjustmentY;
                            }

                            double radiusDifference = targetDot.radius - currentDot.radius;
                            // A radius change above 0.1, growth or shrink, is applied in full in
                            // one step rather than halved.
                            if(Math.abs(radiusDifference) > 0.1) {
                                done = false;
                                currentDot.radius += radiusDifference;
                            }

                            dot = currentDot;
                        }

                        // Only lock after we have finished updating the current dot to
                        // create the new computed dot
                        synchronized (animatedDotLock) {
                            // onDraw gets a fresh copy, so it never reads a dot while this thread
                            // is changing it.
                            animatedDot = new BlueDot(new PointF(dot.center.x, dot.center.y), dot.radius, dot.color);
                        }
                    }
                }
                matrixLock.readLock().unlock();
                // Once all adjustments are finished, re-draw the scene
                postInvalidate();

                // If we are done updating the matrices, then we don't need to keep this thread alive.
                if(done) {
                    // The thread ends once the pan, heading and dot have all settled; the next
                    // update creates a new one.
                    return;
                }

                // Wait a little before doing this again
                try {
                    // About 33 passes per second.
                    sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
