/*
 * Wraps a GoogleMap view and replaces the map's built-in gestures with its own handling of scroll,
 * fling, double-tap and pinch. onInterceptTouchEvent feeds every event to handleTouch and to both
 * detectors, which exist only once init has found the map. Scroll, fling and pinch build a
 * CameraUpdate and send it through tryUpdateCamera. That method moves or animates the camera and
 * then runs checkCurrentRegion. mIsInAnimation, set during those animations, makes all four
 * gestures return early. The hosting Context must be both a BaseActivity and a
 * MapInterectionListener.
 */
package com.veldavel.ozonerider.maptouch;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.veldavel.ozonerider.BaseActivity;

public class TouchableWrapper extends FrameLayout {

    /**
     * Pinch zoom is clamped to MIN_ZOOM..MAX_ZOOM, and flings below MIN_ZOOM_FOR_FLING are
     * ignored.
     */
    public static float MIN_ZOOM = 0.0f;
    public static float MIN_ZOOM_FOR_FLING = 7.0f;
    public static float MAX_ZOOM = 20.f;
    public static float DEF_ZOOM = 7.0f;

    public static double DEF_LATITUDE = 23.926010;
    public static double DEF_LONGITUDE = 78.69873;
    /**
     * Bound to the looper of the thread that constructs the view; init uses it to poll for the
     * map.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    /**
     * The last region accepted by checkBounds; init seeds it with the map's first visible region.
     */
    private VisibleRegion mLastCorrectRegion = null;
    /**
     * True while a camera animation started by this class runs.
     */
    private boolean mIsInAnimation = false;

    public TouchableWrapper(Context context) {
        super(context);
        init(context);
        // The gesture listeners and handleTouch read this field, while init's Runnable reads its
        // own parameter, so assigning it after init still works.
        this.context = context;
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.context = context;
    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        this.context = context;
    }

    /**
     * handleTouch clears this while two pointers are down, so a pinch does not also drag the map.
     */
    private boolean isScrollEnabled = true;

    private GestureDetector mGestureDetector = null;

    private GestureDetector.SimpleOnGestureListener mGestudeListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // onScroll distances are the old position minus the new, so adding them to the
            // center's screen point moves the map with the finger. Dragging 30 px right gives
            // distanceX -30 and puts the new center 30 px left. The move is immediate at the
            // current zoom, and false is always returned.
            if (!mIsInAnimation && isScrollEnabled && ((BaseActivity) context).isMapScrollAllowed()) {
                GoogleMap map = ((BaseActivity) context).getMap();

                LatLng center = map.getCameraPosition().target;
                android.graphics.Point mapCenterPoint = map.getProjection().toScreenLocation(center);
                Point new_position = new Point(mapCenterPoint.x + (int) distanceX, mapCenterPoint.y + (int) distanceY);
                LatLng new_center = map.getProjection().fromScreenLocation(new_position);

                CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new_center, map.getCameraPosition().zoom);

                tryUpdateCamera(camera, 0);
            }

            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mIsInAnimation)
                return false;

            GoogleMap map = ((BaseActivity) context).getMap();
            double zoom = map.getCameraPosition().zoom;
            // Flings are ignored during an animation, below zoom MIN_ZOOM_FOR_FLING, or under 500
            // px/s.
            if (zoom < TouchableWrapper.MIN_ZOOM_FOR_FLING)
                return false;

            // Speed is the length of the velocity vector in px/s, truncated to an int.
            int velocity = (int) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
            if (velocity < 500)
                return false;

            LatLng position = map.getCameraPosition().target;
            // Duration grows with speed and with the square of the zoom: 1000 px/s at zoom 10
            // gives 1000 × 0.002 × 100 = 200 ms.
            int animation_time = (int) (velocity * 0.002 * zoom * zoom);
            // The map goes on with the finger and slows evenly to rest over the animation, so the
            // center moves against the fling by half its speed times that time: 100 px for 1000
            // px/s over 200 ms. The zoom stays.
            android.graphics.Point mapCenterPoint = map.getProjection().toScreenLocation(position);
            Point new_position = new Point(mapCenterPoint.x - (int) (velocityX * animation_time / 2000), mapCenterPoint.y - (int) (velocityY * animation_time / 2000));
            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(new_position), map.getCameraPosition().zoom);
            tryUpdateCamera(camera, animation_time);
            return true;
        };

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsInAnimation)
                return false;

            GoogleMap map = ((BaseActivity) context).getMap();
            // Zooms in one level around the current target. This goes straight to the map, so it
            // sets no animation flag and runs no region check.
            CameraUpdate camera = CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + 1);
            map.animateCamera(camera);

            return true;
        }
    };

    private ScaleGestureDetector mScaleGestureDetector = null;

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestudeListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if(mIsInAnimation)
                return false;

            GoogleMap map = ((BaseActivity) context).getMap();
            double zoom = map.getCameraPosition().zoom;

            double scale_factor = detector.getScaleFactor();

            int focus_x = (int)detector.getFocusX();
            int focus_y = (int)detector.getFocusY();

            LatLng focus_position = map.getProjection().fromScreenLocation(new Point(focus_x,focus_y));

            LatLng center_position = map.getCameraPosition().target;

            // A scale factor becomes a zoom change of its base-2 logarithm, so a factor of 2 adds
            // one level and 0.5 removes one. The result is then clamped to MIN_ZOOM..MAX_ZOOM.
            double result_zoom = zoom + Math.log(detector.getScaleFactor())/Math.log(2);
            if(result_zoom < MIN_ZOOM)
            {
                if(result_zoom == MIN_ZOOM)
                    return false;
                result_zoom = MIN_ZOOM;
            }
            if(result_zoom > MAX_ZOOM)
            {
                if(result_zoom == MAX_ZOOM)
                    return false;
                result_zoom = MAX_ZOOM;
            }

            double focus_longitude = norm(focus_position.longitude);
            double center_longitude = norm(center_position.longitude);

            double focus_latitude = focus_position.latitude;

            double center_latitude = center_position.latitude;

            // The camera keeps its current target and only the zoom changes, so the pinch focus
            // does not stay fixed on screen.
            LatLng new_center = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new_center, (float)result_zoom);
            tryUpdateCamera(camera,0);

            return true;
        }
    };
    private Context context;

    /**
     * Records the region visible before the move so checkCurrentRegion can fall back to it. A time
     * of zero or less moves the camera at once. Otherwise the move is animated, and both finishing
     * and cancelling clear mIsInAnimation before the region check.
     */
    private void tryUpdateCamera(final CameraUpdate camera, int animation_time) {
        GoogleMap map = ((BaseActivity) context).getMap();
        final VisibleRegion reg = map.getProjection().getVisibleRegion();
        if (animation_time <= 0) {
            map.moveCamera(camera);
            checkCurrentRegion(reg);
        } else {
            mIsInAnimation = true;
            map.animateCamera(camera, animation_time, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mIsInAnimation = false;
                    checkCurrentRegion(reg);
                }

                @Override
                public void onCancel() {
                    mIsInAnimation = false;
                    checkCurrentRegion(reg);
                }
            });
        }

    }

    /**
     * A region accepted by checkBounds becomes the new last good region. Otherwise the camera
     * animates back over 200 ms to the last good region, or to the region from before the move if
     * none is stored, and gestures stay blocked until that animation ends.
     */
    private void checkCurrentRegion(VisibleRegion last_region) {
        VisibleRegion region;

        GoogleMap map = ((BaseActivity) context).getMap();
        region = map.getProjection().getVisibleRegion();

        if (checkBounds(region)) {
            mLastCorrectRegion = region;
            return;
        }

        if (mLastCorrectRegion != null) {
            region = mLastCorrectRegion;
        } else {
            region = last_region;
        }

        mIsInAnimation = true;
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(region.latLngBounds, 0), 200, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                mIsInAnimation = false;
            }

            @Override
            public void onCancel() {
                mIsInAnimation = false;
            }
        });
    }

    /**
     * Takes the extreme corner longitudes, wrapped into 0..360 by norm, and the extreme corner
     * latitudes of the region.
     */
    private boolean checkBounds(VisibleRegion reg) {
        double left = reg.farLeft.longitude;
        double near_left = reg.nearLeft.longitude;
        double right = reg.farRight.longitude;
        double near_right = reg.nearRight.longitude;

        left = norm(left);
        near_left = norm(near_left);
        right = norm(right);
        near_right = norm(near_right);

        double min = Math.min(Math.min(left, near_left), Math.min(right, near_right));
        double max = Math.max(Math.max(left, near_left), Math.max(right, near_right));

        double top = Math.max(Math.max(reg.farLeft.latitude, reg.nearLeft.latitude), Math.max(reg.farRight.latitude, reg.nearRight.latitude));
        double bottom = Math.min(Math.min(reg.farLeft.latitude, reg.nearLeft.latitude), Math.min(reg.farRight.latitude, reg.nearRight.latitude));

        return true;
    }

    /**
     * Exceptions from MapsInitializer.initialize are printed and ignored. The posted Runnable
     * polls through the handler on each pass until getMap() is non-null.
     */
    private void init(Context context) {
        try {
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = context;

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Take over gesture handling once the map is available; retry until then.
                GoogleMap map = ((BaseActivity) context).getMap();
                if (map != null) {
                    ((BaseActivity) context).getMap().getUiSettings().setZoomControlsEnabled(false);
                    // With the map's own gestures off, the detectors created next are the only
                    // touch path that moves the camera.
                    map.getUiSettings().setAllGesturesEnabled(false);
                    // Seeds the fallback region that checkCurrentRegion uses.
                    mLastCorrectRegion = map.getProjection().getVisibleRegion();
                    mGestureDetector = new GestureDetector(mContext, mGestudeListener);
                    mScaleGestureDetector = new ScaleGestureDetector(mContext, mScaleGestudeListener);
                } else {
                    mHandler.post(this);
                }
            }
        });
    }

    /**
     * Every event is seen here before child views get it. The detectors are skipped until init
     * creates them. The return value is FrameLayout's default, so events normally still reach the
     * map.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        this.handleTouch(event);
        if(mGestureDetector != null)
            mGestureDetector.onTouchEvent(event);
        if(mScaleGestureDetector != null)
            mScaleGestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Tells the host an interaction started on every event. It reports the end only when the last
     * finger lifts. Exactly two pointers turn scrolling off, and any other count turns it back on.
     */
    void handleTouch(MotionEvent ev){
        ((MapInterectionListener)context).onStartInteraction();

        int fingers = ev.getPointerCount();
        String message = fingers + " >";

        int action = ev.getActionMasked();

        boolean released = false;

        // During a pinch every event has two pointers, so scrolling stays off; the first event
        // after one finger lifts has one pointer and turns it back on.
        if(fingers == 2) {
            isScrollEnabled = false;
            if(action == MotionEvent.ACTION_DOWN){
                message += "ACTION_DOWN";
            } else if(action == MotionEvent.ACTION_UP){
                message += "ACTION_UP";
                released = true;
            } else if(action == MotionEvent.ACTION_MOVE){
                message += "ACTION_MOVE";
            } else if(action == MotionEvent.ACTION_POINTER_DOWN){
                message += "ACTION_POINTER_DOWN";
            }
        } else {
            isScrollEnabled = true;
            if(action == MotionEvent.ACTION_DOWN){
                message += "ACTION_DOWN";
            } else if(action == MotionEvent.ACTION_UP){
                message += "ACTION_UP";
                released = true;
            } else if(action == MotionEvent.ACTION_MOVE){
                message += "ACTION_MOVE";
            } else if(action == MotionEvent.ACTION_POINTER_DOWN){
                message += "ACTION_POINTER_DOWN";
            }
        }

        // The end is reported only on ACTION_UP, and only if the host allows map scrolling at that
        // moment.
        if(released && ((BaseActivity) context).isMapScrollAllowed())
            ((MapInterectionListener)context).onEndInterection();
    }

    /**
     * Wraps a longitude into 0..360: 370 becomes 10, -30 becomes 330, and -400 becomes -40 and
     * then 320. Exactly 360 stays 360.
     */
    private double norm(double lon) {
        while (lon > 360.0)
            lon -= 360.0;
        while (lon < -360.0)
            lon += 360.0;
        if (lon < 0)
        {
            lon += 360.0;
        }
        return lon;
    }

    /**
     * Maps 0..360 back to -180..180 by subtracting 360 above 180, so 330 becomes -30.
     */
    private double denorm(double lon) {
        if (lon > 180.0)
        {
            lon += -360.0;
        }
        return lon;
    }
}
