/*
 * Builds a popup menu at the bottom of the screen from a list of items each time show is called.
 * Only items whose visibility flag is set are placed in the table rows. The PopupWindow reference
 * is the only "showing" state: show sets it, hide dismisses and clears it, and setMenuItems
 * refuses to run while it is set. Touching an item can hide the popup first, then the item goes to
 * the listener. The orientation and row widths are read at each show, so changes to them apply
 * from the next show.
 */
package com.obredor.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obredor.R;

import java.util.ArrayList;

/**
 * The timer's own menu: a popup at the bottom of the screen that shows the visible items, so many
 * to a row as the orientation's setting says. A touched item goes to the listener.
 */
public class CustomMenu {

    /**
     * Gets the item that was touched.
     */
    public interface OnMenuItemSelectedListener {
        void MenuItemSelectedEvent(CustomMenuItem selection);
    }

    private Context mContext;
    private OnMenuItemSelectedListener mListener;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so getMenuItemById and show work before setMenuItems is called. setMenuItems
     * keeps the caller's list itself, so later edits to that list appear at the next show.
     */
    private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
    /**
     * Set by show and cleared only by hide. isShowing reports whether this reference is set, not
     * whether the window is still on screen.
     */
    private PopupWindow mPopupWindow;
    private boolean mHideOnSelect = true;
    private int mItemsPerLinePortrait = 4;
    private int mItemsPerLineLandscape = 8;

    public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater layoutInflater) {
        mContext = context;
        mListener = listener;
        mLayoutInflater = layoutInflater;
    }

    public void setHideOnSelect(boolean hideOnSelect) {
        mHideOnSelect = hideOnSelect;
    }

    public void setItemsPerLineInPortraitOrientation(int count) {
        mItemsPerLinePortrait = count;
    }

    public void setItemsPerLineInLandscapeOrientation(int count) {
        mItemsPerLineLandscape = count;
    }

    /**
     * Items can't be replaced while the menu is showing.
     */
    public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
        if (isShowing()) {
            throw new Exception("The menu items can't be changed while the menu is showing.");
        }
        mMenuItems = items;
    }

    /**
     * Linear search in list order. If ids repeat, the first match wins; if none matches, it
     * returns null.
     */
    public CustomMenuItem getMenuItemById(int id) {
        for (CustomMenuItem item : mMenuItems) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public boolean isShowing() {
        return mPopupWindow != null;
    }

    /**
     * Lays out the items that are visible now at the bottom of the anchor's window.
     */
    public void show(View anchor) {
        // Read at every show, so a rotation between shows picks the matching row width.
        boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int itemsPerLine = landscape ? mItemsPerLineLandscape : mItemsPerLinePortrait;

        TableLayout table = (TableLayout) mLayoutInflater.inflate(R.layout.custom_menu, null);
        TableRow row = null;
        int count = 0;
        for (final CustomMenuItem item : mMenuItems) {
            if (!item.getVisable()) {
                continue;
            }
            // count counts only visible items, so hidden items leave no gaps. With 4 per line,
            // visible items 0–3 fill the first row and item 4 starts a second row.
            if (count % itemsPerLine == 0) {
                row = new TableRow(mContext);
                table.addView(row);
            }
            count++;

            // row is passed only so the item gets that row's layout params; the view is attached
            // later, at the addView below.
            View itemView = mLayoutInflater.inflate(R.layout.custom_menu_item, row, false);
            ImageView icon = itemView.findViewById(R.id.custom_menu_item_icon);
            // -1 means no resource id was set, and then the item's drawable is used instead.
            if (item.getImageResourceId() != -1) {
                icon.setImageResource(item.getImageResourceId());
            } else {
                icon.setImageDrawable(item.getImageDrawable());
            }
            ((TextView) itemView.findViewById(R.id.custom_menu_item_caption)).setText(item.getCaption());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding before notifying means the listener already sees isShowing false, so
                    // it may change the items or show the menu again.
                    if (mHideOnSelect) {
                        hide();
                    }
                    mListener.MenuItemSelectedEvent(item);
                }
            });
            row.addView(itemView);
        }

        // The table spans the full width and wraps its height. It is placed at the bottom of the
        // window that holds the anchor.
        mPopupWindow = new PopupWindow(table, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void hide() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            // Clearing the reference is what allows setMenuItems to replace the items again.
            mPopupWindow = null;
        }
    }
}
