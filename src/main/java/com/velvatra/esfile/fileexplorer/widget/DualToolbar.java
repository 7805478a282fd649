/*
 * Holds two inflated toolbars, one dark and one light, and installs the one picked by
 * DEFAULT_THEME as the activity's support action bar. Every title, subtitle, inset and click
 * setter writes to both toolbars, so the two always carry the same state. getToolbar, getContext
 * and getMenu go only through currentToolbar, which is the one added to the container.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvatra.esfile.fileexplorer.R;

public class DualToolbar {

    /**
     * DARK here makes darkToolbar the current toolbar in the constructor.
     */
    public static final ToolbarTheme DEFAULT_THEME = ToolbarTheme.DARK;
    public enum ToolbarTheme {
        DARK,
        LIGHT,
    }

    AppCompatActivity activity;
    ViewGroup container;

    Toolbar darkToolbar;
    TextView darkTitle;
    TextView darkSubtitle;
    View darkTitleContainer;
    /**
     * The drop-down arrow beside the title. It receives the same click listener as the title
     * container.
     */
    View darkArrow;

    Toolbar lightToolbar;
    TextView lightTitle;
    TextView lightSubtitle;
    View lightTitleContainer;
    View lightArrow;

    /**
     * The only toolbar added to the container and set as the action bar; the other stays detached.
     */
    Toolbar currentToolbar;

    public DualToolbar(AppCompatActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

        final LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated without attaching, so only the chosen toolbar is added below.
        darkToolbar = (Toolbar) inflater.inflate(R.layout.view_toolbar_dark, container, false);
        lightToolbar = (Toolbar) inflater.inflate(R.layout.view_toolbar_light, container, false);

        darkTitle = (TextView) darkToolbar.findViewById(R.id.title);
        darkSubtitle = (TextView) darkToolbar.findViewById(R.id.subtitle);
        darkToolbar.findViewById(R.id.toolbar_progress);
        darkTitleContainer = darkToolbar.findViewById(R.id.title_container);
        darkArrow = darkToolbar.findViewById(R.id.arrow_drop_down);

        lightTitle = (TextView) lightToolbar.findViewById(R.id.title);
        lightSubtitle = (TextView) lightToolbar.findViewById(R.id.subtitle);
        lightToolbar.findViewById(R.id.toolbar_progress);
        lightTitleContainer = lightToolbar.findViewById(R.id.title_container);
        lightArrow = lightToolbar.findViewById(R.id.arrow_drop_down);

        if (DEFAULT_THEME == ToolbarTheme.DARK) {
            currentToolbar = darkToolbar;
        } else {
            currentToolbar = lightToolbar;
        }

        this.container.addView(currentToolbar);

        setupActionBar();
    }


    /**
     * Install the current toolbar as the activity's action bar.
     */
    private void setupActionBar() {

        // setSupportActionBar must come first, since getSupportActionBar returns the bar that
        // wraps this toolbar.
        activity.setSupportActionBar(currentToolbar);
        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setElevation(0);
        // The built-in title is hidden because the custom title and subtitle TextViews in the
        // layout display it.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Forces the options menu to be rebuilt so its items are placed in the newly installed
        // toolbar.
        activity.supportInvalidateOptionsMenu();
    }

    public Toolbar getToolbar() {
        return currentToolbar;
    }

    /**
     * Return the Context stored by the toolbar.
     */
    public Context getContext() {
        return currentToolbar.getContext();
    }

    /**
     * Return the Menu stored by the toolbar.
     */
    public Menu getMenu() {
        return currentToolbar.getMenu();
    }

    public void clearNavigationIcons() {
        darkToolbar.setNavigationIcon(null);
        lightToolbar.setNavigationIcon(null);
    }

    /**
     * Set the toolbar insets.
     * @param enabled Toggle the inset between toolbarInsetSize and toolbarNoIconInsetSize
     */
    public void setInsetsEnabled(boolean enabled) {
        // Only the start inset changes, taken from toolbarInsetSize or toolbarNoIconInsetSize; the
        // end inset is always 0. Absolute and relative insets are both set so LTR and RTL layouts
        // match.
        if (enabled) {
            int size =  activity.getResources().getDimensionPixelSize(R.dimen.toolbarInsetSize);
            darkToolbar.setContentInsetsAbsolute(size, 0);
            darkToolbar.setContentInsetsRelative(size, 0);

            lightToolbar.setContentInsetsAbsolute(size, 0);
            lightToolbar.setContentInsetsRelative(size, 0);

        } else {
            int size =  activity.getResources().getDimensionPixelSize(R.dimen.toolbarNoIconInsetSize);
            darkToolbar.setContentInsetsAbsolute(size, 0);
            darkToolbar.setContentInsetsRelative(size, 0);

            lightToolbar.setContentInsetsAbsolute(size, 0);
            lightToolbar.setContentInsetsRelative(size, 0);
        }
    }

    public void setSubtitle(String subtitle) {
        // A null subtitle hides the view with GONE, so the title can take the freed space; any
        // other string, empty included, shows it.
        if (subtitle != null) {
            darkSubtitle.setText(subtitle);
            lightSubtitle.setText(subtitle);
            darkSubtitle.setVisibility(View.VISIBLE);
            lightSubtitle.setVisibility(View.VISIBLE);
        } else {
            darkSubtitle.setVisibility(View.GONE);
            lightSubtitle.setVisibility(View.GONE);
        }
    }

    public void setTitleRes(int resId) {
        darkTitle.setText(resId);
        lightTitle.setText(resId);
    }

    public void setTitle(String title) {
        darkTitle.setText(title);
        lightTitle.setText(title);
    }

    /**
     * Enables or disables only the title container; the arrow's own enabled state is left as it
     * is.
     */
    public void setTitleEnabled(boolean enabled) {
        darkTitleContainer.setEnabled(enabled);
        lightTitleContainer.setEnabled(enabled);
    }

    /**
     * The arrow gets the listener too, so a tap on either the title or the arrow reaches the same
     * handler.
     */
    public void setTitleClickListener(View.OnClickListener listener) {
        darkTitleContainer.setOnClickListener(listener);
        lightTitleContainer.setOnClickListener(listener);

        darkArrow.setOnClickListener(listener);
        lightArrow.setOnClickListener(listener);
    }
}
