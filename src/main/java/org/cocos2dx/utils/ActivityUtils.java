/*
 * Holds one process-wide list of activities, each added in its onCreate, so they can all be
 * finished together on exit. Both methods lock the single instance, so adding and finishing never
 * interleave.
 */
package org.cocos2dx.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the game's activities so that they can all be finished on exit.
 */
public class ActivityUtils {
    private static final ActivityUtils INSTANCE = new ActivityUtils();

    private final List<Activity> activities = new ArrayList<>();

    private ActivityUtils() {
    }

    public static ActivityUtils getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Skips activities that are already finishing and then empties the list, so a second call does
     * nothing.
     */
    public synchronized void finishAllActivity() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
