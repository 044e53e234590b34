/*
 * A PopupWindow subclass whose constructors each pass their arguments unchanged to the matching
 * PopupWindow constructor. Its one override adds no behavior of its own.
 */
package com.cylero.proxsocial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class QPopupWindow extends PopupWindow {
    public QPopupWindow() {
        super();
    }

    public QPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QPopupWindow(Context context) {
        super(context);
    }

    public QPopupWindow(int width, int height) {
        super(width, height);
    }

    public QPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public QPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public QPopupWindow(View contentView) {
        super(contentView);
    }

    /**
     * Only delegates, so the popup is placed exactly as PopupWindow would place it.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        
        super.showAtLocation(parent, gravity, x, y);
    }
}
