/*
 * Renders server locations as flag bitmaps placed by CellGeometry, plus a user icon in a fixed
 * corner rectangle, and joins them with green curves. setCountries picks a primary and an optional
 * secondary entry and redraws. With a primary set, the other flags are dimmed, and curves run from
 * the user icon to the primary flag and from there to the secondary flag or to a circle marker.
 * Positions come from a 1280-pixel-wide layout scaled to the canvas width. Double-tap, scroll and
 * fling gestures change zoomScale, and the drawing code reads it so flags and strokes shrink as
 * the view itself is scaled up.
 */
package com.zaldarel.client.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.server.ServerEntry;

import com.zaldarel.vpn.R;

public class WorldMapImageView extends ImageView {
    private static final int orangeColor = Color.parseColor("#ffff9800");
    private static final int greenColor = Color.parseColor("#ff0f9d58");
    private static final int greenDarkColor = Color.parseColor("#ff0b8043");
    private static final int redColor = Color.parseColor("#ffff1744");
    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * When true, connecting curves are drawn dashed.
     */
    private boolean dashed = false;

    /**
     * A null primary means nothing is selected, and only the user icon is drawn over the flags.
     */
    private ServerEntry primaryCountry;
    private ServerEntry secondaryCountry;

    /**
     * Bitmap caches shared by every instance and filled by loadFlags; flags are indexed by
     * CountryCode ordinal.
     */
    private static Bitmap[] flagBitmaps = null;
    private static Bitmap userBitmap = null;
    private static Bitmap globeBitmap = null;

    public WorldMapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new MapGestureListener());

        loadFlags();
    }

    /**
     * Draws in layers: all flags first, then the curves, then the user icon and the selected flags
     * on top so they cover the line ends.
     */
    private void drawMap(Canvas canvas) {
        drawCountryFlags(canvas);

        Paint localTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        float scale = canvasWidth/1280.0f; // horizontal scaling factor

        // Stroke width and marker radius are divided by zoomScale so they keep about the same
        // on-screen size when the view is scaled 7x.
        float linesSpread = scale*7.0f/zoomScale;

        float markerRadius = scale*CellGeometry.getDefaultCellSize()/zoomScale;

        if (primaryCountry != null) {
            RectF userRect = CellGeometry.getCornerRect();
            // The user icon is scaled with linearScale 1, so unlike the flags it does not shrink
            // under zoom.
            scaleRect(userRect, scale, 1.0f);

            RectF coords = CellGeometry.getCellRect(primaryCountry);
            scaleRect(coords, scale, zoomScale);

            RectF secondaryRect = secondaryCountry == null? null : CellGeometry.getCellRect(secondaryCountry);
            if (secondaryRect != null) {
                scaleRect(secondaryRect, scale, zoomScale);
            }

            // True when the secondary flag lies left of the primary one; false when there is no
            // secondary.
            boolean firstHigher = secondaryRect != null && coords.centerX() > secondaryRect.centerX();

            float firstX = userRect.centerX();
            float firstY = userRect.centerY();

            float secondX = coords.centerX();
            float secondY = coords.centerY();

            float thirdX, thirdY;

            // The Bézier control point takes a corner of the box spanned by the two ends: (user x,
            // primary y) when firstHigher, else (primary x, user y), which bows the curve one way
            // or the other.
            thirdX = firstHigher? firstX : secondX;
            thirdY = firstHigher? secondY : firstY;

            drawCurve(firstX, firstY, thirdX, thirdY, secondX, secondY, linesSpread, greenColor, canvas, dashed);

            if (secondaryRect != null) {
                // Both roles on the same server get a circle one radius below the primary flag's
                // centre instead of a second curve.
                if (primaryCountry.isSameServer(secondaryCountry)) {
                    drawMarker(coords.centerX(), coords.centerY() + markerRadius, markerRadius, linesSpread, greenColor, canvas);
                } else {
                    float firstX2 = coords.centerX();
                    float firstY2 = coords.centerY();

                    float secondX2 = secondaryRect.centerX();
                    float secondY2 = secondaryRect.centerY();

                    float thirdX2, thirdY2;

                    // The control point takes its x from whichever flag is higher on screen and
                    // its y from the lower one (larger y), so the curve sags below the upper flag.
                    thirdX2 = firstY2 < secondY2? firstX2 : secondX2;
                    thirdY2 = Math.max(firstY2, secondY2);

                    drawCurve(firstX2, firstY2, thirdX2, thirdY2, secondX2, secondY2, linesSpread, greenColor, canvas, dashed);
                }
            }

            Rect source0 = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
            canvas.drawBitmap(userBitmap, source0, userRect, localTextPaint);

            // Enum valueOf throws IllegalArgumentException for a code outside CountryCode; onDraw
            // catches it, which ends this draw early.
            CountryCode key = CountryCode.valueOf(primaryCountry.getCountryCode().toLowerCase());

            Bitmap bm1 = flagBitmaps[key.ordinal()];
            Rect source1 = new Rect(0, 0, bm1.getWidth(), bm1.getHeight());
            canvas.drawBitmap(bm1, source1, coords, localTextPaint);


            if (secondaryRect != null) {
                CountryCode key2 = CountryCode.valueOf(secondaryCountry.getCountryCode().toLowerCase());

                Bitmap bm2 = flagBitmaps[key2.ordinal()];
                Rect source2 = new Rect(0, 0, bm2.getWidth(), bm2.getHeight());
                canvas.drawBitmap(bm2, source2, secondaryRect, localTextPaint);
            }
        } else {
            drawDefaultMap(canvas);
        }

    }

    /**
     * Uses alpha 64 of 255 when a primary is selected, else the default opaque paint, so the
     * selection stands out over the rest.
     */
    private void drawCountryFlags(Canvas canvas) {
        Paint localTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (primaryCountry != null) {
            localTextPaint.setAlpha(64);
        }

        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        float scale = canvasWidth / 1280.0f; // horizontal scaling factor

        for (ServerEntry country: CellGeometry.getMapPoints().keySet()) {
            RectF coords = CellGeometry.getCellRect(country);

            scaleRect(coords, scale, zoomScale);

            CountryCode key1 = CountryCode.valueOf(country.getCountryCode().toLowerCase());
            Bitmap bm1 = flagBitmaps[key1.ordinal()];
            Rect source1 = new Rect(0, 0, bm1.getWidth(), bm1.getHeight());
            canvas.drawBitmap(bm1, source1, coords, localTextPaint);
        }
    }

    /**
     * Draws one quadratic curve from first to second, with third as the control point; with N at 1
     * the loop runs once and the offset i*linesSpread is zero.
     */
    private void drawCurve(float firstX, float firstY, float thirdX, float thirdY, float secondX, float secondY, float linesSpread, int color, Canvas canvas, boolean dashed) {
        Paint localTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        localTextPaint.setColor(color);
        localTextPaint.setStyle(Paint.Style.STROKE);
        localTextPaint.setStrokeWidth(linesSpread);
        if (dashed) {
            // Dash pattern: 10 pixels drawn, 5 skipped, starting at phase 0.
            localTextPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }

        int N = 1;

        for (int i = 0; i < N; ++i)
        {
            Path path1 = new Path();
            path1.moveTo(firstX, firstY);
            path1.quadTo(thirdX, thirdY + ((float) i) * linesSpread, secondX, secondY);

            canvas.drawPath(path1, localTextPaint);

        }

    }

    private void drawMarker(float firstX, float firstY, float radius, float linesSpread, int color, Canvas canvas) {
        Paint localTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        localTextPaint.setColor(color);
        localTextPaint.setStyle(Paint.Style.STROKE);
        localTextPaint.setStrokeWidth(linesSpread);

        canvas.drawCircle(firstX, firstY, radius, localTextPaint);
    }

    /**
     * Fallback when nothing is selected: only the user icon, since drawCountryFlags has already
     * drawn the flags.
     */
    private void drawDefaultMap(Canvas canvas) {
        Paint localTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        RectF userRect = CellGeometry.getCornerRect();

        float scale = canvasWidth/1280.0f; // horizontal scaling factor
        scaleRect(userRect, scale, 1.0f);

        Rect source0 = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
        canvas.drawBitmap(userBitmap, source0, userRect, localTextPaint);
    }

    /**
     * Runs only while the static array is null, so decoding happens once per process and later
     * instances reuse the bitmaps.
     */
    private void loadFlags() {
        if (flagBitmaps == null) {
            flagBitmaps = new Bitmap[CountryCode.values().length];

            Resources res = getContext().getResources();

            BitmapFactory.Options options = new BitmapFactory.Options();

            flagBitmaps[CountryCode.au.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.au, options);
            flagBitmaps[CountryCode.bh.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.bh, options);
            flagBitmaps[CountryCode.br.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.br, options);
            flagBitmaps[CountryCode.ca.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ca, options);
            flagBitmaps[CountryCode.de.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.de, options);
            flagBitmaps[CountryCode.es.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.es, options);
            flagBitmaps[CountryCode.fr.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.fr, options);
            flagBitmaps[CountryCode.gb.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.gb, options);
            flagBitmaps[CountryCode.hk.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.hk, options);
            flagBitmaps[CountryCode.id.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.id, options);
            flagBitmaps[CountryCode.ie.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ie, options);
            flagBitmaps[CountryCode.in.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.in, options);
            flagBitmaps[CountryCode.jp.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.jp, options);
            flagBitmaps[CountryCode.kr.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.kr, options);
            flagBitmaps[CountryCode.mx.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.mx, options);
            flagBitmaps[CountryCode.my.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.my, options);
            flagBitmaps[CountryCode.nl.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.nl, options);
            flagBitmaps[CountryCode.pl.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.pl, options);
            flagBitmaps[CountryCode.se.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.se, options);
            flagBitmaps[CountryCode.sg.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.sg, options);
            flagBitmaps[CountryCode.tw.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.tw, options);
            flagBitmaps[CountryCode.us.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.us, options);
            flagBitmaps[CountryCode.za.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.za, options);

            userBitmap = BitmapFactory.decodeResource(res, R.drawable.aauser, options);
            globeBitmap = BitmapFactory.decodeResource(res, R.drawable.aaglobe, options);
        }
    }

    /**
     * Scales the edges by scale, then resizes the rectangle about its own centre by 1/linearScale.
     * Example: left 100 and right 140 at scale 0.5 become 50 and 70; with linearScale 7 the width
     * 20 shrinks to about 2.86, giving about 58.57 to 61.43 around centre 60.
     */
    private void scaleRect(RectF rect, float scale, float linearScale) {
        rect.left *= scale;
        rect.top *= scale;
        rect.right *= scale;
        rect.bottom *= scale;

        float width = rect.width();
        float height = rect.height();

        width /= linearScale;
        height /= linearScale;

        float centerX = rect.centerX();
        float centerY = rect.centerY();

        rect.left = centerX - width/2.0f;
        rect.top = centerY - height/2.0f;
        rect.right = centerX + width/2.0f;
        rect.bottom = centerY + height/2.0f;
    }

    /**
     * Any zoom is undone and the scroll reset before the redraw, so a new selection appears in the
     * unzoomed view.
     */
    public void setCountries(ServerEntry primary, ServerEntry secondary, boolean dashed) {
        primaryCountry = primary;
        secondaryCountry = secondary;
        this.dashed = dashed;

        // The map view is looked up by id from the root view, then scaled, scrolled and
        // invalidated directly.
        View v = getRootView().findViewById(R.id.imageViewworldmap);
        if (zoomScale != 1.0f) {
            zoomScale = 1.0f;
            v.setScaleX(zoomScale);
            v.setScaleY(zoomScale);
            v.scrollTo(0, 0);
        }

        v.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An IllegalArgumentException thrown while drawing, such as an unknown country code, is
        // logged, and the rest of the map is skipped for this frame.
        try {
            drawMap(canvas);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    GestureDetector gestureDetector;
    /**
     * Shared by the gestures and the drawing code: 1 is unzoomed, 7 is the double-tap zoom.
     */
    float zoomScale = 1.0f;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // don't return false here or else none of the other
            // gestures will work
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Toggles between 1x and 7x and pivots the scale on the tapped point; zooming out also
            // clears any scroll.
            if (zoomScale == 1.0f) {
                zoomScale = 7.0f;
            } else {
                zoomScale = 1.0f;
            }
            View v = findViewById(R.id.imageViewworldmap);
            v.setPivotX(event.getX());
            v.setPivotY(event.getY());
            v.setScaleX(zoomScale);
            v.setScaleY(zoomScale);
            if (zoomScale == 1.0f) {
                v.scrollTo(0, 0);
            }
            v.invalidate();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning works only while zoomed; at 1x the scroll is declined.
            if (zoomScale <= 1.0f) {
                return false;
            }

            View v = findViewById(R.id.imageViewworldmap);
            int scrolledX = (int) distanceX;
            int scrolledY = (int) distanceY;

            // GestureDetector reports the distance since the previous event as old minus new
            // position, so adding it to the scroll offset makes the content follow the finger.
            v.scrollBy(scrolledX, scrolledY);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // A fling counts only if it travels more than 200 pixels and its main-axis velocity is
            // more than twice that of the other axis.
            int DISTANCE_THRESHOLD = 200;
            int SLOPE_RATIO = 2;

            int dy = (int) (event2.getY() - event1.getY());
            // Example: dy of -250 with vertical velocity 1500 and horizontal velocity 400 passes,
            // since 1500 exceeds 800, and the map is hidden.
            if (dy < -DISTANCE_THRESHOLD && Math.abs(velocityY) > Math.abs(velocityX)*SLOPE_RATIO) {
                View v = getRootView().findViewById(R.id.imageViewworldmap);
                v.setVisibility(GONE);
                return true;
            } else {
                // Paging happens only at 1x: a leftward fling moves to the next page, capped at
                // index 2, and a rightward fling to the previous page, floored at 0.
                if (zoomScale == 1.0f) {
                    ViewPager viewPager = findViewById(R.id.imageViewworldmap).getRootView().findViewById(R.id.container);
                    int currentItem = viewPager.getCurrentItem();
                    int dx = (int) (event2.getX() - event1.getX());

                    if (dx < -DISTANCE_THRESHOLD && Math.abs(velocityX) > Math.abs(velocityY)*SLOPE_RATIO) {
                        viewPager = findViewById(R.id.imageViewworldmap).getRootView().findViewById(R.id.container);
                        viewPager.setCurrentItem(Math.min(2, currentItem + 1));
                    } else if (dx > DISTANCE_THRESHOLD && Math.abs(velocityX) > Math.abs(velocityY)*SLOPE_RATIO) {
                        viewPager = findViewById(R.id.imageViewworldmap).getRootView().findViewById(R.id.container);
                        viewPager.setCurrentItem(Math.max(0, currentItem - 1));
                    }
                }
            }

            // Returns false after a page change or when nothing happened; only the hide case
            // returns true.
            return false;
        }
    }

}
