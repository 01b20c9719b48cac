/*
 * Pull-to-refresh container for a PWebView that tells a normal refresh from a hard reset by how
 * far the finger drags down, and that lets the swipe start only while the web view sits at or near
 * its top. A touch listener tracks the drag, switches the spinner colour and sets the isHardReset
 * flag that callers read. setWebView must be called before touches arrive, since
 * onInterceptTouchEvent reads the web view with no null check.
 */
package com.dalretia.web_controllers.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalretia.web_controllers.PWebView;

public class PSwipeRefreshLayout extends SwipeRefreshLayout {
    String TAG = PSwipeRefreshLayout.class.getSimpleName();
    protected PWebView webView;
    boolean canScrollUp = true;
    boolean isHardReset = false;
    boolean isGoingDown = false;
    boolean resultForIntercept = true;
    /**
     * Replaced in initView by the display height in pixels; the drag ratio is measured against it.
     */
    int screenHeight = 1000; // default
    /**
     * Y of the first move event in a gesture; 0 means not yet recorded, and any non-move event
     * resets it.
     */
    float swipeOffset = 0;
    public PSwipeRefreshLayout(Context context) {
        super(context);
        initView();
    }

    public PSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setWebView(final PWebView _webView) {
        webView = _webView;
        listenForScrollEvent();
    }

    public boolean isHardReset() {
        return isHardReset;
    }

    private void initView() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        setColorSchemeColors(Color.BLUE);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                Log.d(TAG, "onTouch: actionIndex" + ev.getActionIndex());
                final float currentY = ev.getAxisValue(MotionEvent.AXIS_Y);
                if(ev.getAction() == MotionEvent.ACTION_MOVE) {
                    if(swipeOffset == 0)
                        swipeOffset = currentY;
                    else {
                        float diff = currentY - swipeOffset;
                        // Example: on a 1000-pixel screen, a first move at y=200 and a later one
                        // at y=800 give 600 / 1000 = 0.6, above 0.5, so the spinner turns cyan and
                        // a hard reset is flagged.
                        float ratio = (float) (diff / (screenHeight * 1.0));
                        if(ratio <= 0.5) {
                            setColorSchemeColors(Color.BLUE);
                            isHardReset = false;
                        } else {
                            setColorSchemeColors(Color.CYAN);
                            isHardReset = true;
                        }
                    }
                } else {
                    swipeOffset = 0;
                }
                // The event still goes to SwipeRefreshLayout's own handling, so the refresh
                // gesture proceeds either way.
                return PSwipeRefreshLayout.super.onTouchEvent(ev);
            }
        });
    }

    private void listenForScrollEvent() {
        webView.setScrollEventListener(new PWebView.PWebViewScrollEventListener() {
            @Override
            public void onOverScrolled() {
                if(isGoingDown){
                    canScrollUp = false;
                } else {
                    canScrollUp = true;
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        /* Intercept only if both the swipe layout and PWebView agree.
         */
        if(webView.getScrollY() > 5) {
            return false;
        }else {
            boolean result = super.onInterceptTouchEvent(ev);
            boolean intercept = webView.onInterceptTouchEvent(ev);

            // Both handlers run on every event near the top, and the layout intercepts only when
            // both return true.
            resultForIntercept = intercept ? result : false;

            return resultForIntercept;
        }
    }
}
