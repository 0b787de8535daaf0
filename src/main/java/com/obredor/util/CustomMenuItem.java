/*
 * Holds the caption, image, id and visibility of one menu entry as plain mutable fields behind
 * getters and setters, with no checks between them.
 */
package com.obredor.util;

import android.graphics.drawable.Drawable;

public class CustomMenuItem {
    private String mCaption = null;
    /**
     * -1 marks an image resource or id that was never set, and null does the same for the caption
     * and drawable; new items start visible.
     */
    private int mImageResourceId = -1;
    private Drawable mImageDrawable = null;
    private int mId = -1;
    private boolean visable=true;


    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setImageResourceId(int imageResId) {
        mImageResourceId = imageResId;
    }

    public int getImageResourceId() {
        return mImageResourceId;
    }

    public void setImageDrawable(Drawable drawable) {
        mImageDrawable = drawable;
    }

    public Drawable getImageDrawable() {
        return mImageDrawable;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setVisable(boolean visable) {
        this.visable = visable;
    }
    public boolean getVisable() {
        return visable;
    }
}
