package com.dallarix.dangdutpantura;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view from the subclass, sets up the action bar and
 * tells the subclass the bar's colours once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Has no state, so one instance can answer for any screen.
     */
    static class ParentReachability
    {
        /**
         * A parent is reachable when one of the screen's parent classes is another screen of the
         * app. The variant names the layout family and does not change the answer here.
         */
        boolean isReachable(AndromoActivity activity, String variant)
        {
            String packagePrefix = activity.getPackageName() + ".";
            for (String parent : activity.getParentClassNamesArray())
            {
                // Each entry is a simple name, compared as package name plus "." plus the entry.
                // The first parent naming a class other than this one answers true, so an empty
                // array gives false.
                if (!activity.getClass().getName().equals(packagePrefix + parent))
                    return true;
            }
            return false;
        }
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        // A null title gives the text "null" rather than null.
        return String.valueOf(getTitle());
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Subclasses build their screen here, before the action bar is read below.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            // With the toolbar enabled, Up shows only when isParentReachable() is true, which is
            // false unless overridden. With it disabled, the bar is hidden.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // With the toolbar disabled the bar colour passed on is -1; the text colour passed is
        // always -1.
        super.onPostCreate(savedInstanceState);
        // The bar takes the theme's primary colour; its text colour comes from the bar's theme.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
    {
    }

    /**
     * Returns whether the menu is shown: it is unless hidden is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden)
    {
        super.onCreateOptionsMenu(menu);
        // The base call's result is ignored; only hidden decides whether the menu shows.
        return !hidden;
    }

    public void onDelayedAdLoad()
    {
    }
}
