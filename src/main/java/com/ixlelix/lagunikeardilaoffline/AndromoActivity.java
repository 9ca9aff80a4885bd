package com.ixlelix.lagunikeardilaoffline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, reports the screen to
 * Analytics and offers Up navigation when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Finds whether a screen has a parent screen in this app, once per screen class and style.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> results = new HashMap<>();

        public boolean isReachable(AndromoActivity activity, String style) {
            String key = activity.getClass().getName() + "/" + style;
            Boolean reachable = results.get(key);
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    String className = activity.getPackageName() + "." + name;
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                            reachable = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not a screen of this app
                        }
                    }
                }
                results.put(key, reachable);
            }
            return reachable;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background colour (-1 when it has none) and its text colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
    }

    /**
     * Called once the screen has been laid out, when ads may load without delaying it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so the hooks may use them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int swatchColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            if (getHandleCustomWindowColor() && swatchColor != -1) {
                getWindow().setBackgroundDrawable(new ColorDrawable(swatchColor));
            }
            onToolbarSwatchReady(swatchColor, ThemeUtils.getContentColor(toolbar.getContext()));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the menu a screen has inflated; with tintIcons its icons take the toolbar's text
     * colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            int contentColor = ThemeUtils.getContentColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
