package com.netease.androidcrashhandler.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.androidcrashhandler.thirdparty.lifecycle.Lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screenshot utility for capturing game activity screenshots
 * Supports both regular Activity and GameActivity with SurfaceView
 * Uses PixelCopy API for proper SurfaceView content capture
 */
public class ScreenShotUtil {

    private static final String GAME_ACTIVITY_CLASS = "com.google.androidgamesdk.GameActivity";
    /**
     * Limit for the longer side of the saved image. Smaller captures keep their size.
     */
    private static final int MAX_BITMAP_DIMENSION = 720;
    private static final int JPEG_QUALITY = 80;
    /**
     * Upper bound on the wait for both the pixel copy and the floating-window drawing.
     */
    private static final long CAPTURE_TIMEOUT_MS = 2000;

    /**
     * Created eagerly, so its handler thread is running before the first capture. PixelCopy
     * callbacks are posted to that thread rather than the caller's, so a caller blocked in
     * latch.await still gets its result.
     */
    private static ScreenShotUtil sInstance = new ScreenShotUtil();
    private Handler mHandler;
    private HandlerThread mHandlerThread = new HandlerThread("appdump_Shot");

    private static final int BITMAP_TYPE_SURFACE = 0;
    private static final int BITMAP_TYPE_VIEW = 1;
    
    private Bitmap mReusableSurfaceBitmap;
    private Bitmap mReusableViewBitmap;
    private int mReusableWidth;
    private int mReusableHeight;

    private ScreenShotUtil() {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public static ScreenShotUtil getInstance() {
        return sInstance;
    }

    /**
     * Capture a screenshot and save it to a file
     *
     * @param filePath the file path to save the screenshot
     */
    public void takeScreenshot(String filePath) {
        // Every failure, including errors, ends here as a log or a printed stack trace. The caller
        // never sees an exception.
        try {
            if (filePath == null || filePath.isEmpty()) {
                LogUtils.e("trace", "[ScreenShotUtil] Invalid file path");
                return;
            }

            byte[] data = takeScreenshot();
            if (data == null || data.length == 0) {
                LogUtils.e("trace", "[ScreenShotUtil] Failed to capture screenshot");
                return;
            }

            saveScreenshotToFile(data, filePath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Save screenshot data to file with proper resource management
     *
     * @param data the screenshot data
     * @param filePath the file path to save to
     */
    private void saveScreenshotToFile(byte[] data, String filePath) {
        // An existing file at this path is overwritten.
        File file = new File(filePath);
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(file);
            fs.write(data);
            fs.flush();
            LogUtils.i("trace", "[ScreenShotUtil] Screenshot saved to " + filePath);
        } catch (Exception e) {
            LogUtils.e("trace", "[ScreenShotUtil] Failed to write screenshot to file: " + e.getMessage());
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    // When reached through takeScreenshot(String), this exception is caught by its
                    // Throwable handler.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Capture screenshot from the current activity
     * Android 8.0+ only: Uses PixelCopy API to capture both regular views and SurfaceView content
     * 
     * @return byte array of JPEG image data, or null if capture failed
     */
    public byte[] takeScreenshot() {
        // Check Android version - PixelCopy requires Android O (API 26)+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            LogUtils.d("trace", "[ScreenShotUtil] Requires Android O or later for PixelCopy API.");
            return null;
        }
        
        Activity activity = Lifecycle.getInstence().getCurrentActivity();
        if (!isActivityValid(activity)) {
            LogUtils.d("trace", "[ScreenShotUtil] Activity isn't valid, not taking screenshot.");
            return null;
        }
        LogUtils.e("trace", "[ScreenShotUtil] ScreenShotUtil [takeScreenshot] activity：" + activity.getClass().getSimpleName());

        Window window = activity.getWindow();
        // peekDecorView returns null instead of creating a decor view when none exists yet.
        View decorView = (window != null) ? window.peekDecorView() : null;

        if (!checkViewValidity(window, decorView)) {
            return null;
        }

        View rootView = decorView.getRootView();
        // A zero-sized root view has not been laid out, and a bitmap of that size could not be
        // created.
        if (rootView == null || rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
            LogUtils.d("trace", "[ScreenShotUtil] Root view is invalid, not taking screenshot.");
            return null;
        }

        SurfaceView surfaceView = null;
        if (isGameActivity(activity)) {
            surfaceView = extractSurfaceViewFromGameActivity(activity);
        }

        // PixelCopy API available, capture and wait for the result
        return captureScreenWithPixelCopy(activity, window, rootView, surfaceView);
    }

    /**
     * Check if view is valid for screenshot
     * 
     * @param window the activity window
     * @param decorView the decor view
     * @return true if valid
     */
    private boolean checkViewValidity(Window window, View decorView) {
        if (window == null) {
            LogUtils.d("trace", "[ScreenShotUtil] Activity window is null, not taking screenshot.");
            return false;
        }
        if (decorView == null) {
            LogUtils.d("trace", "[ScreenShotUtil] DecorView is null, not taking screenshot.");
            return false;
        }
        if (decorView.getVisibility() != View.VISIBLE) {
            LogUtils.d("trace", "[ScreenShotUtil] DecorView visibility is invisible, not taking screenshot.");
            return false;
        }
        return true;
    }

    /**
     * Extract SurfaceView from GameActivity
     * 
     * @param activity the activity
     * @return SurfaceView instance or null
     */
    private SurfaceView extractSurfaceViewFromGameActivity(Activity activity) {
        try {
            // log the real activity hierarchy
            Class<?> activityClass = activity.getClass();
            LogUtils.d("trace", "[ScreenShotUtil] Checking for GameActivity: " + activityClass.getSimpleName());
            // use loop query
            while (activityClass != null && !GAME_ACTIVITY_CLASS.equals(activityClass.getName())) {
                activityClass = activityClass.getSuperclass();
            }
            
            if (activityClass != null) {
                Field surfaceViewField = activityClass.getDeclaredField("mSurfaceView");
                surfaceViewField.setAccessible(true);
                return (SurfaceView) surfaceViewField.get(activity);
            }
        } catch (NoSuchFieldException e) {
            LogUtils.e("trace", "[ScreenShotUtil] SurfaceView field not found: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtils.e("trace", "[ScreenShotUtil] Cannot access SurfaceView: " + e.getMessage());
        } catch (ClassCastException e) {
            LogUtils.e("trace", "[ScreenShotUtil] Field is not a SurfaceView: " + e.getMessage());
        } catch (Exception e) {
            LogUtils.e("trace", "[ScreenShotUtil] Error extracting SurfaceView: " + e.getMessage());
        }
        // Any failure yields null, and the capture then falls back to copying the whole window.
        return null;
    }

    /**
     * Capture screen using PixelCopy API (Android 8.0+)
     * This method properly captures SurfaceView content
     * 
     * @param activity the activity
     * @param window the activity window
     * @param rootView the root view
     * @param surfaceView optional SurfaceView for GameActivity
     * @return byte array of JPEG image data, or null if capture failed
     */
    private byte[] captureScreenWithPixelCopy(Activity activity, Window window, View rootView, SurfaceView surfaceView) {
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        // Both bitmaps always get the root view's size, which keeps the overlay aligned and the
        // shared reuse size valid.
        Bitmap surfaceBitmap = getBitmapForScreenshot(width, height, BITMAP_TYPE_SURFACE);
        Bitmap viewBitmap = getBitmapForScreenshot(width, height, BITMAP_TYPE_VIEW);
        boolean completed = false;
        boolean pixelCopySuccess = false;
        
        try {
            // Wait for PixelCopy and floating window drawing to complete
            CountDownLatch latch = new CountDownLatch(2);
            AtomicBoolean success = new AtomicBoolean(false);
            
            // Use PixelCopy for proper SurfaceView capture
            requestPixelCopy(window, surfaceView, surfaceBitmap, mHandler, latch, success);

            // Draw floating windows to another bitmap
            processFloatingWindows(activity, viewBitmap, latch);
            
            completed = latch.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A capture counts only if both tasks finished within CAPTURE_TIMEOUT_MS and the copy
            // itself reported SUCCESS. A timeout with a successful copy still returns null.
            pixelCopySuccess = completed && success.get();
            
            if (pixelCopySuccess) {
                // Compression happens before the bitmaps go back to their slots.
                // processBitmapsAndCompress draws over surfaceBitmap, but the next reuse erases it
                // first.
                byte[] result = processBitmapsAndCompress(surfaceBitmap, viewBitmap);
                // PixelCopy succeeded, reuse bitmaps
                saveReusableBitmap(surfaceBitmap, BITMAP_TYPE_SURFACE);
                saveReusableBitmap(viewBitmap, BITMAP_TYPE_VIEW);
                return result;
            } else {
                LogUtils.e("trace", "[ScreenShotUtil] PixelCopy failed or timed out");
            }
            
        } catch (Exception e) {
            LogUtils.e("trace", "[ScreenShotUtil] Screenshot capture failed: " + e.getMessage());
        } finally {
            // Keep the bitmaps for reuse when PixelCopy finished without success. After a timeout a
            // late copy or drawing may still write them, so they are left to the garbage collector.
            if (!pixelCopySuccess && completed) {
                saveReusableBitmap(surfaceBitmap, BITMAP_TYPE_SURFACE);
                saveReusableBitmap(viewBitmap, BITMAP_TYPE_VIEW);
            }
        }
        return null;
    }

    /**
     * Process floating windows and draw them to the bitmaps
     * @param activity the activity
     * @param bitmap the bitmap to draw on
     * @param latch the latch to count down
     */
    private void processFloatingWindows(Activity activity, Bitmap bitmap, CountDownLatch latch) {
        List<View> floatViews = getFloatWindowViewByToken(activity);
        if (floatViews.isEmpty()) {
            latch.countDown();
            return;
        }
        
        LogUtils.d("trace", "[ScreenShotUtil] Processing " + floatViews.size() + " floating windows");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Canvas canvas = new Canvas(bitmap);
                for (View view : floatViews) {
                    try {
                        drawViewToCanvas(view, canvas);
                    } catch (Exception e) {
                        LogUtils.e("trace", "[ScreenShotUtil] Error drawing floating view: " + e.getMessage());
                    }
                }
                latch.countDown();
            }
        };

        // Views are drawn on the main thread. When already on it, the drawing and its countDown
        // finish before the caller reaches await.
        if (CUtil.isMainThread()) {
            runnable.run();
        } else {
            CUtil.runOnMainThread(runnable);
        }
    }
    
    /**
     * Draw a single view to canvas
     * @param view the view to draw
     * @param canvas the canvas to draw on
     */
    private void drawViewToCanvas(View view, Canvas canvas) {
        // Bitmap.createBitmap rejects a width or height of zero, so unlaid-out views are skipped.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            LogUtils.d("trace", "[ScreenShotUtil] Skip drawing zero-sized view");
            return;
        }
        
        int[] location = new int[2];
        // Screen coordinates are used as offsets into a bitmap sized to the root view, so they
        // line up only where the root view starts at the screen origin.
        view.getLocationOnScreen(location);

        // Each floatView needs to create a new Bitmap
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            Canvas bmpCanvas = new Canvas(bmp);
            view.draw(bmpCanvas);
            canvas.drawBitmap(bmp, location[0], location[1], null);
        } finally {
            // The temporary bitmap is released even when drawing throws.
            recycleBitmapSafely(bmp);
        }
    }

    /**
     * Process bitmaps (merge, scale, recycle) and compress to JPEG
     * 
     * @param surfaceBitmap the SurfaceView screenshot bitmap
     * @param viewBitmap the view screenshot bitmap
     * @return byte array of JPEG image data
     */
    private byte[] processBitmapsAndCompress(Bitmap surfaceBitmap, Bitmap viewBitmap) {
        Canvas surfaceCanvas = new Canvas(surfaceBitmap);
        // The view bitmap is overlaid at the origin with no paint. Its transparent areas leave the
        // copied pixels visible.
        surfaceCanvas.drawBitmap(viewBitmap, 0, 0, null);
        
        Bitmap scaledBitmap = scaleBitmap(surfaceBitmap, MAX_BITMAP_DIMENSION);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        try {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
            // Only a separate scaled copy is recycled. surfaceBitmap itself is kept for reuse by
            // the caller.
            if (scaledBitmap != surfaceBitmap) {
                recycleBitmapSafely(scaledBitmap);
            }
            // An empty output is reported as null, like every other failure.
            if (output.size() > 0) {
                return output.toByteArray();
            } else {
                LogUtils.d("trace", "[ScreenShotUtil] Screenshot is 0 bytes");
                return null;
            }
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                LogUtils.e("trace", "[ScreenShotUtil] Failed to close ByteArrayOutputStream");
            }
        }
    }

    /**
     * Scale bitmap to maintain aspect ratio with max dimension
     * @param original the original bitmap
     * @param maxDimension the maximum dimension
     * @return scaled bitmap
     */
    private Bitmap scaleBitmap(Bitmap original, int maxDimension) {
        int width = original.getWidth();
        int height = original.getHeight();
        
        // Returns the same instance when no side exceeds the limit, which the identity check in
        // processBitmapsAndCompress relies on.
        if (width <= maxDimension && height <= maxDimension) {
            return original;
        }
        
        // Height is above zero because the root view was checked before capture. For example,
        // 1080x2400 gives a ratio of 0.45, so newHeight is 720 and newWidth is (int)(720 * 0.45) =
        // 324. A 2400x1080 bitmap gives 720x324. A square larger than 720 takes the else branch
        // and becomes 720x720.
        float ratio = (float) width / height;
        int newWidth, newHeight;
        
        if (ratio > 1.0f) {
            newWidth = maxDimension;
            newHeight = (int) (maxDimension / ratio);
        } else {
            newHeight = maxDimension;
            newWidth = (int) (maxDimension * ratio);
        }
        
        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * Request PixelCopy for the given window or SurfaceView
     * 
     * @param window the activity window
     * @param surfaceView optional SurfaceView
     * @param bitmap the target bitmap
     * @param handler the handler for callbacks
     * @param latch the latch to count down
     * @param success the atomic boolean to set success status
     */
    private void requestPixelCopy(Window window, SurfaceView surfaceView, 
            Bitmap bitmap, Handler handler, CountDownLatch latch, AtomicBoolean success) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PixelCopy.OnPixelCopyFinishedListener listener = new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    // Set before countDown, so the thread returning from await sees the final
                    // value.
                    success.set(copyResult == PixelCopy.SUCCESS);
                    latch.countDown();
                    LogUtils.d("trace", "[ScreenShotUtil] PixelCopy result: " + 
                            (copyResult == PixelCopy.SUCCESS ? "SUCCESS" : "FAILURE"));
                }
            };
            
            if (surfaceView != null) {
                LogUtils.d("trace", "[ScreenShotUtil] Using SurfaceView for PixelCopy");
                // With a SurfaceView, only that surface's content is copied. Floating windows are
                // added later from the view bitmap.
                PixelCopy.request(surfaceView, bitmap, listener, handler);
            } else {
                LogUtils.d("trace", "[ScreenShotUtil] Using Window for PixelCopy");
                PixelCopy.request(window, bitmap, listener, handler);
            }
        } else {
            // This branch should never be reached because we check SDK_INT >= 26 before calling this method
            // But keep it for safety
            success.set(false);
            latch.countDown();
        }
    }

    /**
     * Check if activity is valid for screenshot
     */
    private static boolean isActivityValid(Activity activity) {
        // Finishing or destroyed activities are skipped because their windows may already be gone.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Get floating window views by token
     */
    public static List<View> getFloatWindowViewByToken(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        IBinder myToken = decorView.getWindowToken();
        List<View> views = new ArrayList<>();
        // The same index is used in the views list and the params list, so index i in both must
        // describe the same window. When the decor view is not in the list, nothing is returned.
        List<View> floatViews = new ArrayList<>(UnitraceWindow.getViews());
        int index = floatViews.indexOf(decorView);
        if (index >= 0) {
            List<WindowManager.LayoutParams> params = UnitraceWindow.getParams();
            IBinder currentTaskToken = params.get(index).token;
            for (int i = 0; i < params.size(); i++) {
                IBinder iBinder = params.get(i).token;
                // Picks every other window whose token matches the decor view's window token, is
                // null, or equals the token in the decor's own layout params. Tokens are compared
                // by reference.
                if (i != index && (iBinder == myToken || iBinder == null || currentTaskToken == iBinder)) {
                    View v = floatViews.get(i);
                    LogUtils.i("trace",
                            "Lifecycle [getFloatWindowViewByToken] index:" + v.toString() + " name:" + v.getClass().getName());
                    views.add(v);
                }
            }
        }
        return views;
    }

    /**
     * Check if activity is a GameActivity
     */
    private boolean isGameActivity(Activity activity) {
        LogUtils.i("trace", "Lifecycle [isGameActivity] activity=" + activity);
        // iterate up the class hierarchy
        Class<?> clazz = activity.getClass();
        while (clazz != null) {
            LogUtils.i("trace", "Lifecycle [isGameActivity] clazz=" + clazz.getName());
            // The full class name is matched, so subclasses of GameActivity also count.
            if (GAME_ACTIVITY_CLASS.equals(clazz.getName())) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }
    
    /**
     * Get a Bitmap for screenshot, reusing existing one if possible
     * 
     * @param width bitmap width
     * @param height bitmap height
     * @param type bitmap type (BITMAP_TYPE_SURFACE or BITMAP_TYPE_VIEW)
     * @return Bitmap instance (reused or newly created)
     */
    private Bitmap getBitmapForScreenshot(int width, int height, int type) {
        // Select the reusable bitmap based on type
        Bitmap reusableBitmap;
        String bitmapName;
        
        if (type == BITMAP_TYPE_SURFACE) {
            reusableBitmap = mReusableSurfaceBitmap;
            bitmapName = "Surface";
        } else {
            reusableBitmap = mReusableViewBitmap;
            bitmapName = "View";
        }
        
        // Can reuse the bitmap if it's not null, not recycled, and has the same dimensions
        if (reusableBitmap != null && !reusableBitmap.isRecycled()) {
            // Both slots share one width/height pair. This holds because the surface and view
            // bitmaps are always created and returned with the same root-view size.
            if (mReusableWidth == width && mReusableHeight == height) {
                LogUtils.d("trace", "[ScreenShotUtil] Reusing " + bitmapName + " bitmap: " + width + "x" + height);
                // Clear the bitmap before reusing
                reusableBitmap.eraseColor(Color.TRANSPARENT);
                
                // Take it out of the reuse slot while it is in use
                if (type == BITMAP_TYPE_SURFACE) {
                    // The slot is cleared so that handing this bitmap back through
                    // saveReusableBitmap does not recycle the very bitmap being stored.
                    mReusableSurfaceBitmap = null;
                } else {
                    mReusableViewBitmap = null;
                }
                
                return reusableBitmap;
            }
        }
        
        // Create a new bitmap
        LogUtils.d("trace", "[ScreenShotUtil] Creating new " + bitmapName + " bitmap: " + width + "x" + height);
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    
    /**
     * Save a Bitmap for reuse
     * 
     * @param bitmap the Bitmap to save for reuse
     * @param type bitmap type (BITMAP_TYPE_SURFACE or BITMAP_TYPE_VIEW)
     */
    private void saveReusableBitmap(Bitmap bitmap, int type) {
        // Recycled bitmaps are never stored. The bitmap previously in the slot is recycled before
        // being replaced.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (type == BITMAP_TYPE_SURFACE) {
                // Recycle the old bitmap if it exists
                recycleBitmapSafely(mReusableSurfaceBitmap);
                mReusableSurfaceBitmap = bitmap;
                LogUtils.d("trace", "[ScreenShotUtil] Saved Surface bitmap for reuse: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            } else {
                // Recycle the old bitmap if it exists
                recycleBitmapSafely(mReusableViewBitmap);
                mReusableViewBitmap = bitmap;
                LogUtils.d("trace", "[ScreenShotUtil] Saved View bitmap for reuse: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            
            mReusableWidth = bitmap.getWidth();
            mReusableHeight = bitmap.getHeight();
        }
    }
    
    /**
     * Safely recycle a bitmap
     * 
     * @param bitmap the bitmap to recycle
     */
    private void recycleBitmapSafely(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
