/*
 * Keeps a process-wide list of open activities in the order they were pushed, with the last one
 * pushed treated as current. Callers push and remove activities themselves. The finish methods
 * both drop entries from the list and call finish on them, and restartApp ends every activity
 * before exiting the process.
 */
package com.ty.safepolice.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityStack {

    /**
     * Static and reassigned by the constructor, so every caller shares this one list; none of the
     * methods synchronize on it.
     */
    private static Stack<Activity> activities; // 后进先出的activity堆栈
    private static ActivityStack instance; // 静态的自己

    public int activityCount() {
        return activities.size();
    }

    private ActivityStack() {
        activities = new Stack<>();
    } // 私有构造方法，单例模式

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    } // 取单例

    public void push(Activity activity) {
        activities.add(activity);
    } // 活动入栈

    public void remove(Activity activity) {
        activities.remove(activity);
    } // 删除某个活动

    public Activity currentActivity() {
        // Throws NoSuchElementException when the stack is empty, and so does finishCurrent.
        return activities.lastElement();
    } // 获取当前活动（在栈顶）

    public void finishCurrent() {
        finish(currentActivity());
    } // 结束当前活动

    /**
     * 结束指定Activity
     */
    public void finish(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    /**
     * 根据Activity的类名结束指定对象
     */
    public void finishByClass(Class<?> cls) {
        // Matches the exact class only, so subclasses are not finished. Only the first match from
        // the bottom is finished, and the break stops the loop right after finish has removed an
        // element from the list being iterated.
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                finish(activity);
                break;
            }
        }
    }

    /**
     * 结束所有Activity
     */
    public void finishAll() {
        // Copies the entries and clears the list before calling finish, so nothing is iterated
        // while it is being emptied.
        List<Activity> needFinish = new ArrayList<>();
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            if (null != activities.get(i))
                needFinish.add(activities.get(i));
        }
        activities.clear();
        for (Activity activity : needFinish) {
            if (activity != null)
                activity.finish();
        }
        needFinish.clear();
    }

    public boolean hasActivity(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 结束指定类名Activity外的所有Activity
     */
    public void finishOthers(Class<?> cls) {
        List<Activity> needFinish = new ArrayList<>();
        int size = activities.size();
        // Stops before the last index, so the top activity is kept whatever its class; with one
        // activity or none, nothing is finished.
        for (int i = 0; i < size - 1; i++) {
            if (null != activities.get(i) && !activities.get(i).getClass().equals(cls))
                needFinish.add(activities.get(i));
        }
        activities.removeAll(needFinish);
        for (Activity activity : needFinish) {
            if (activity != null)
                activity.finish();
        }
        needFinish.clear();
    }

    @SuppressWarnings("deprecation")
    public void restartApp(Context context) {
        try {
            // Any exception from here is swallowed, so System.exit always runs afterward.
            finishAll();
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.restartPackage(context.getPackageName());
        } catch (Exception e) {
        }
        System.exit(0);
    }

}
