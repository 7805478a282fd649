/*
 * Builds and drives a bottom action bar: addItem inflates icon-and-label buttons into the
 * bottom_menu_container layout, and createMoreMenu adds a "more" button that opens a themed
 * PopupMenu. The setItem* methods look an id up both among the bar's views and in the popup,
 * change whichever they find, and raise an assertion when neither has it, so one id can stand for
 * a bar button, a popup entry, or both. Bar clicks go to each item's own listener, while popup
 * picks are forwarded by id to the OnItemSelectedListener. createMoreMenu must run before
 * inflateMenu, which uses the popup without a null check.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.ImageViewCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

public class BottomMenuController {

    private View rootView;
    private View parent_view;
    private Context context;

    private LayoutInflater layoutInflater;
    /**
     * Holds the bar buttons in the order they were added; getItemView and getFirstItemId index
     * into it.
     */
    private LinearLayout container;

    /**
     * Stays null until createMoreMenu runs; every method except inflateMenu checks for that.
     */
    private PopupMenu popupMenu;

    private int itemColor = Color.WHITE;
    /**
     * Alpha for disabled bar buttons, read from the theme's disabledAlpha attribute in the
     * constructor.
     */
    private float disabledAlpha;

    private OnItemSelectedListener menuListener;

    public BottomMenuController(AppCompatActivity activity, View rootView, View parent_view) {
        context = activity;
        this.rootView = rootView;
        this.parent_view = parent_view;
        container = (LinearLayout) rootView.findViewById(R.id.bottom_menu_container);

        // Inflating with the action bar's themed context makes the buttons pick up the toolbar's
        // theme, so the activity must already have a support action bar here.
        Context actionBarContext = activity.getSupportActionBar().getThemedContext();

        layoutInflater = LayoutInflater.from(actionBarContext);
        // Falls back to 0.3 when the theme does not define disabledAlpha.
        disabledAlpha = UiUtils.getStyledFloat(actionBarContext, android.R.attr.disabledAlpha, 0.3f);

    }

    /**
     * Inflated with attachToRoot false and then added by hand, so the view gets the container's
     * layout params and can be set up before it is attached. Both label and icon tint take
     * itemColor. Every button gets the shared long-press tooltip.
     */
    public View addItem(int id, int textResource, int imageResource, View.OnClickListener clickListener) {
        View item = layoutInflater.inflate(R.layout.item_bottom_menu, container, false);
        item.setId(id);
        TextView textView = (TextView) item.findViewById(R.id.text);
        textView.setText(textResource);
        textView.setTextColor(itemColor);
        ImageView imageView = (ImageView) item.findViewById(R.id.icon);
        imageView.setImageResource(imageResource);
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(itemColor));

        container.addView(item);
        item.setOnClickListener(clickListener);
        item.setOnLongClickListener(itemLongClickListener);

        return item;
    }

    public View createMoreMenu() {
        View moreView = addItem(R.id.bottom_menu_more, R.string.menu_more, R.drawable.ic_more_vert, moreClickListener);
        // Replaces the tooltip that addItem attached, so a long press on "more" opens the popup as
        // a plain click does.
        moreView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu();
                return true;
            }
        });

        // The popup is themed separately from the bar through Bottom_Widget_PopupTheme and is
        // anchored to the "more" button.
        androidx.appcompat.view.ContextThemeWrapper dContext =
                new androidx.appcompat.view.ContextThemeWrapper(context, R.style.Bottom_Widget_PopupTheme);
        popupMenu = new PopupMenu(dContext, moreView);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The popup is closed before the id is forwarded. With no listener the click is
                // reported as unhandled.
                dismissMenu();

                if (menuListener != null)
                    return menuListener.onItemSelected(item.getItemId());
                else
                    return false;

            }
        });

        Menu menu = popupMenu.getMenu();
        // Icons in overflow popups stay hidden unless the MenuBuilder behind the menu is told to
        // show them.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return moreView;
    }

    public void dismissMenu() {
        if (popupMenu != null)
            popupMenu.dismiss();
    }

    public View getItemView(int position) {
        return container.getChildAt(position);
    }

    public View.OnLongClickListener getItemLongClickListener() {
        return itemLongClickListener;
    }

    public int getFirstItemId() {
        View item = getItemView(0);
        if (item != null)
            return item.getId();

        // -1 signals that no buttons have been added yet.
        return -1;
    }

    public int getVisibility() {
        return rootView.getVisibility();
    }

    /**
     * Replace the popup menu's items with the given menu resource.
     * @param menuId menu resource
     */
    public void inflateMenu(int menuId) {
        // Clearing first makes this a replacement; PopupMenu.inflate appends, so calling it twice
        // without the clear would duplicate the entries.
        Menu menu = popupMenu.getMenu();

        menu.clear();
        popupMenu.inflate(menuId);
    }

    public interface OnItemSelectedListener {
        boolean onItemSelected(int id);
    }

    public void setMenuListener(OnItemSelectedListener listener) {
        menuListener = listener;
    }

    /**
     * Example: setMoreEnabled(false) finds bottom_menu_more in the bar, dims it to disabledAlpha
     * and blocks clicks. The popup has no such entry, but the bar match alone keeps the assertion
     * from firing.
     */
    public void setItemEnabled(int id, boolean enabled) {
        boolean found = false;
        View item = rootView.findViewById(id);

        if (item != null) {
            found = true;
            if (enabled) {
                // Restores full opacity explicitly, because a button disabled earlier still
                // carries the dimmed alpha.
                item.setAlpha(1.0f);
            } else {
                item.setAlpha(disabledAlpha);
            }
            item.setEnabled(enabled);
        }

        if (popupMenu != null) {
            Menu menu = popupMenu.getMenu();
            MenuItem menuItem = menu.findItem(id);
            if (menuItem != null) {
                found = true;
                menuItem.setEnabled(enabled);
            }

        }

        if (!found) {
            AssertHelper.failWithMessage("MenuItem not found");
        }
    }

    public void setItemIcon(int id, int resId) {
        boolean found = false;
        View item = container.findViewById(id);
        if (item != null) {
            found = true;
            ((ImageView)item.findViewById(R.id.icon)).setImageResource(resId);
        }

        if (popupMenu != null) {
            Menu menu = popupMenu.getMenu();
            MenuItem menuItem = menu.findItem(id);
            if (menuItem != null) {
                found = true;
                menuItem.setIcon(resId);
            }

        }

        if (!found) {
            AssertHelper.failWithMessage("MenuItem not found");
        }
    }

    public void setItemText(int id, int resId) {
        boolean found = false;
        View item = rootView.findViewById(id);
        if (item != null) {
            found = true;
            ((TextView)item.findViewById(R.id.text)).setText(resId);
        }

        if (popupMenu != null) {
            Menu menu = popupMenu.getMenu();
            MenuItem menuItem = menu.findItem(id);
            if (menuItem != null) {
                found = true;
                menuItem.setTitle(resId);
            }

        }

        if (!found) {
            AssertHelper.failWithMessage("MenuItem not found");
        }

    }

    /**
     * GONE rather than INVISIBLE, so the remaining buttons in the LinearLayout close the gap.
     */
    public void setItemVisible(int id, boolean visible) {
        boolean found = false;
        View item = container.findViewById(id);
        if (item != null) {
            found = true;
            if (visible) {
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }


        if (popupMenu != null) {
            Menu menu = popupMenu.getMenu();
            MenuItem menuItem = menu.findItem(id);
            if (menuItem != null) {
                found = true;
                menuItem.setVisible(visible);
            }

        }

        if (!found) {
            AssertHelper.failWithMessage("MenuItem not found");
        }

    }

    public void setItemClickListener(int id, View.OnClickListener listener) {
        rootView.findViewById(id).setOnClickListener(listener);
    }

    public void setMoreEnabled(boolean enabled) {
        setItemEnabled(R.id.bottom_menu_more, enabled);
    }

    /**
     * parent_view is optional and, when given, is shown or hidden together with the bar.
     */
    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
        if (parent_view != null) {
            parent_view.setVisibility(visibility);
        }
    }

    public void showMenu() {
        try {
            if (popupMenu != null) {
                // Dismissing first means each call starts from a closed popup.
                popupMenu.dismiss();
                popupMenu.show();
            }
        } catch (android.view.WindowManager.BadTokenException e) {
            // If the popup's window cannot be added, the BadTokenException is sent as a BADTOKEN
            // report instead of propagating to the caller.
            ErrorReport report = Reporter.create();
            report.setTag("BADTOKEN");
            report.addLine("activestate:");
            report.send();
        }
    }

    public void playEnterAnimation() {
        Animation itemEnterAnim = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.scale_up);
        container.setAnimation(itemEnterAnim);
        itemEnterAnim.start();
    }

    /**
     * Only createMoreMenu attaches this. The "more" id opens the popup, and any other view id is
     * handed to menuListener.
     */
    private View.OnClickListener moreClickListener = new ClickListener(350L) {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.bottom_menu_more) {
                showMenu();
            } else {
                if (menuListener != null) {
                    menuListener.onItemSelected(v.getId());
                }
            }
        }
    };


    /**
     * Shows the button's label as a short toast, offset to the button's left edge and 20dp below
     * its bottom. It is package-visible and returned by getItemLongClickListener so other views
     * can reuse it.
     */
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @SuppressLint("RtlHardcoded")
        @Override
        public boolean onLongClick(View v) {
            TextView textView = ((TextView) v.findViewById(R.id.text));
            Toast toast = Toast.makeText(rootView.getContext(), textView.getText(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, v.getLeft(), v.getBottom() + DisplayUtils.dpToPx(rootView.getContext(), 20));
            toast.show();
            return true;
        }
    };

    /**
     * Changes the enabled state of "more", not its visibility. "more" stays usable only while the
     * popup has at least one visible entry.
     */
    public void updateMoreVisibility() {
        if(popupMenu != null) {
            if (popupMenu.getMenu().hasVisibleItems())
                setMoreEnabled(true);
            else
                setMoreEnabled(false);
        }
    }
}
