/*
 * Eagerly created singleton that holds the current Activity for page naming, plus a window manager
 * and layout parameters for a small overlay window. attach is called on each resume: the first
 * call captures the managers and builds the overlay parameters, and later calls only swap the
 * current activity. Page names come from the static pageNames map, looked up first by full class
 * name and then by simple class name, with the class name itself as the fallback. getChildViews
 * flattens a view hierarchy into a list.
 */
package com.pelrovo.agent.android.ruem.agent.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityTracker {
    private WindowManager overlayWindowManager;
    private WindowManager.LayoutParams overlayParams;
    private ActivityManager activityManager;
    private boolean overlayReady = false;
    /**
     * Keys are activity class names, full or simple, and values are the names reported in their
     * place.
     */
    public static HashMap<Object, String> pageNames = new HashMap<>();
    private AtomicReference<Activity> currentActivity = new AtomicReference<>();

    public WindowManager getWindowManager() {
        return overlayWindowManager;
    }

    private static ActivityTracker instance = new ActivityTracker();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public AtomicReference<Activity> getCurrentActivityRef() {
        return currentActivity;
    }

    public String getCurrentPageName() {
        return getPageName(currentActivity.get());
    }

    /**
     * The full name wins over the simple name. For a.b.MainActivity with only "MainActivity"
     * mapped to "Home" the result is "Home", and with no mapping it is "a.b.MainActivity". A null
     * activity gives an empty string.
     */
    public String getPageName(Activity activity) {
        if (activity == null) {
            return "";
        }

        String currentPageName = activity.getClass().getName();
        String currentSimplePageName = activity.getClass().getSimpleName();

        if (pageNames.containsKey(currentPageName)) {
            return pageNames.get(currentPageName);
        }

        if (pageNames.containsKey(currentSimplePageName)) {
            return pageNames.get(currentSimplePageName);
        }

        return currentPageName;
    }

    public String getCurrentSimplePageName() {
        return getSimplePageName(currentActivity.get());
    }

    /**
     * Same lookup as getPageName, but an unmapped class falls back to its simple name, for example
     * "MainActivity".
     */
    public String getSimplePageName(Activity activity) {

        if (activity == null) {
            return "";
        }


        String currentPageName = activity.getClass().getName();
        String currentSimplePageName = activity.getClass().getSimpleName();

        if (pageNames.containsKey(currentPageName)) {
            return pageNames.get(currentPageName);
        }

        if (pageNames.containsKey(currentSimplePageName)) {
            return pageNames.get(currentSimplePageName);
        }

        return currentSimplePageName;
    }

    public void attach(WindowManager windowManager, ActivityManager activityManager, Activity activity) {
        // After the first attach, the managers and overlayParams stay fixed and only the current
        // activity reference is updated.
        if (overlayReady) {
            if (currentActivity.get() != activity) {
                currentActivity.set(activity);
            }
            return;
        }

        this.overlayWindowManager = windowManager;
        this.activityManager = activityManager;
        this.currentActivity.set(activity);

        overlayParams = new WindowManager.LayoutParams();
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for such windows;
        // TYPE_SYSTEM_ALERT is the older type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;

        // The window takes no focus, and touches outside it go to the windows behind.
        overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // A fixed 200 by 200 pixel window, placed 300 pixels from the left and top because gravity
        // is LEFT|TOP.
        overlayParams.width = 200;
        overlayParams.height = 200;

        overlayParams.x = 300;
        overlayParams.y = 300;


        overlayReady = true;
    }

    @SuppressWarnings("WeakerAccess")
    public static List<View> getChildViews(View topView) {
        List<View> allchildren = new ArrayList<>();
        if (topView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) topView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View viewchild = viewGroup.getChildAt(i);
                if (viewchild instanceof ViewGroup && !allchildren.contains(viewchild)) {
                    allchildren.add(viewchild);
                }
                allchildren.addAll(ActivityTracker.getChildViews(viewchild));
            }
        } else {
            if (topView.getVisibility() == View.VISIBLE) {
                allchildren.add(topView);
            }
        }

        return allchildren;
    }


}
