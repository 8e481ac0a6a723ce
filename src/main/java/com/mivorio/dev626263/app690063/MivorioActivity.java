/*
 * Gives every screen one onCreate sequence: a detail style is laid over the theme when
 * isDetailActivity() is true, then super.onCreate runs, then the subclass's setContentView() hook,
 * then the toolbar becomes the support action bar with an Up arrow when isParentReachable() is
 * true. The abstract methods are switches that each subclass answers. The empty methods are hooks
 * that a subclass may override. Up presses arrive through onOptionsItemSelected.
 */
package com.mivorio.dev626263.app690063;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of every screen: the screen's layout (its setContentView() hook), its toolbar, the detail
 * style and Up navigation (a section goes back to the home screen, a detail screen finishes).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether the named theme is the one the screens are built with. */
    public static class ThemeChecker {
        /**
         * Only the literal "material" counts; the activity argument is not consulted.
         */
        public boolean isThemeActive(android.app.Activity activity, String theme) {
            return "material".equals(theme);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and the layout, so views inflated by setContentView()
        // already see the overrides; true lets the style replace attributes the theme already
        // sets.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves no support action bar, and setToolbarTitle then
            // falls back to setTitle.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Subclasses override this to pick another detail style; it is read only when
     * isDetailActivity() is true.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A section screen starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which drops
            // screens above an existing home instance, and then finishes itself. A detail screen
            // only finishes, which returns to whatever launched it.
            if (!isDetailActivity()) {
                Intent home = new Intent(this, HomeActivity.class);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
