/*
 * Shows a container view in a dialog with no title bar and a transparent background, placed on
 * screen from a side bitmask. A short, still tap that reaches the dialog's own touch handler
 * becomes a click on the container view. Back presses and key events are passed on to the
 * container's ui.
 */
package com.prinovik.v1x;

import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

public class JUiContainerDialog extends AppCompatDialog {
    final JUiContainerView container_view;

    long down_time = 0;
    float downX, downY, upX, upY;
    public JUiContainerDialog(JUiContainerView container_view) {
        super(new ContextThemeWrapper(container_view.ui, android.R.style.Animation_Dialog));
        this.container_view = container_view;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
    }

    /**
     * Bits 1, 2, 4 and 8 mean left, top, right and bottom, and zero, negative or all four bits
     * give CENTER. Exactly one horizontal bit pins that side, otherwise the dialog centres
     * horizontally. Exactly one vertical bit pins top or bottom, otherwise it centres vertically.
     * For example, 3 gives LEFT|TOP and 9 gives LEFT|BOTTOM.
     */
    public void init_position(int position){
        Window window = getWindow();
        int gravity = Gravity.CENTER;
        if (position > 0) {
            boolean left, top, right, bottom;
            left = (position & 1) != 0;
            top = (position & 2) != 0;
            right = (position & 4) != 0;
            bottom = (position & 8) != 0;

            if (!left || !top || !right || !bottom) {
                int side = Gravity.CENTER_HORIZONTAL;
                if ((!left || !right) && (left || right)) {
                    side = 0;
                    if (left)
                        side |= Gravity.LEFT;
                    if (right)
                        side |= Gravity.RIGHT;
                }
                if ((top && bottom) || (!top && !bottom))
                    side |= Gravity.CENTER_VERTICAL;
                else {
                    if (top)
                        side |= Gravity.TOP;
                    if (bottom)
                        side |= Gravity.BOTTOM;
                }

                if (side != 0)
                    gravity = side;
            }
        }
        window.setGravity(gravity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            down_time = System.currentTimeMillis();
        }
        if (event.getAction() == MotionEvent.ACTION_UP){
            upX = event.getRawX();
            upY = event.getRawY();
            // The movement tolerance is ui.px(10.0) on each axis, and the time limit is 250 ms.
            // down_time is cleared on up and on cancel.
            int max = container_view.ui.px(10.0);
            long duration = System.currentTimeMillis() - down_time;
            down_time = 0;
            // a short tap without movement counts as a click
            if (duration < 250 && Math.abs(downX - upX) < max && Math.abs(downY - upY) < max){
                container_view.onClick(null);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            down_time = 0;
        }
        // Every touch event is consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // ui handles the back press first; super then closes the dialog when it is cancelable.
        container_view.ui.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key event is forwarded to ui, and the dialog still reports it as unhandled.
        container_view.ui.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        container_view.ui.onKeyLongPress(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        container_view.ui.onKeyUp(keyCode, event);
        return false;
    }
}
