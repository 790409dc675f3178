package flyme.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the fork's ActionBar: the two members the app calls, handed on to the support
 * library's ActionBar.
 */
public class ActionBar {

    private final android.support.v7.app.ActionBar actionBar;

    ActionBar(android.support.v7.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** The home-as-up indicator; null restores the theme's. */
    public void a(Drawable indicator) {
        actionBar.setHomeAsUpIndicator(indicator);
    }

    /** Shows home as up. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
