/*
 * Forwards touches that land outside a dialog's content area to the dialog as an outside event,
 * and lets touches inside pass through unconsumed. The content bounds come from the
 * android.R.id.content view found under the touched view, shifted by the padding captured at
 * construction.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect padding) {
        this.dialog = dialog;
        this.left = padding.left;
        this.top = padding.top;
        // Window touch slop in pixels, used to place rewritten events beyond the window edge.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View decorView = view.findViewById(android.R.id.content);
        int windowLeft = left + decorView.getLeft();
        int windowRight = windowLeft + decorView.getWidth();
        int windowTop = top + decorView.getTop();
        int windowBottom = windowTop + decorView.getHeight();

        RectF dialogDecorRect = new RectF(windowLeft, windowTop, windowRight, windowBottom);
        // Returning false leaves inside touches to normal dispatch.
        if (dialogDecorRect.contains(event.getX(), event.getY())) {
            return false;
        }

        // Works on a copy, so the incoming event is not changed.
        MotionEvent outsideEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Before API 28 this overrides the OUTSIDE action set above: every outside event becomes a
        // DOWN at a point more than one slop above and to the left of the origin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            outsideEvent.setAction(MotionEvent.ACTION_DOWN);
            outsideEvent.setLocation(-(touchSlop + 1), -(touchSlop + 1));
        }
        // performClick runs for every outside touch, before the dialog sees it.
        view.performClick();
        return dialog.onTouchEvent(outsideEvent);
    }
}
