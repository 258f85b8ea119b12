/*
 * A full-window overlay that hosts a floating logo and its menu. The user drags the logo with
 * ViewDragHelper, and on release it snaps to the nearest side edge. Tapping the logo toggles the
 * menu beside it, and a repeating handler message closes the menu and tucks the logo half off the
 * edge after idle periods. posX and posY hold the docked logo position, shared by the drag
 * callback, the click listener and the hide loop. FloatLayoutManager creates and releases the
 * view, and screen sizes come from the activity's visible display frame, so the context must be an
 * Activity.
 */
package com.dropbox.mfsdk.floatview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import app.model.GlobalConfig;

import com.dropbox.mfsdk.enums.Brand;

import webui.DrawableHelper;

import app.permission.ResourceHelper;
import app.permission.DisplayUtil;

public class DraggableFrameLayout extends FrameLayout {

    protected MenuView menuView;
    private LogoImageView logoView;
    private ViewDragHelper dragHelper;
    /**
     * -1 means the logo has never been placed; it stays -1 until the first tap or drag release,
     * and only while it holds does onLayout run the standard layout.
     */
    private int posX = -1;
    /**
     * Starts at half the visible screen height, set in the constructor.
     */
    private int posY = -1;
    private int[] m_iVelocity = new int[2];
    /**
     * 48 dp in pixels, used as both the logo's width and its height in every position calculation.
     */
    private int logoSize = 0;
    /**
     * Cleared while dragging and after hide(); set again on release, on tap and by show().
     */
    private boolean canAutoHide = true;

    /**
     * Message 11001 drives auto-hide. It re-posts itself every 10 s whatever canAutoHide is, so
     * the loop keeps running until the layout leaves its window. Dragging or hide() only
     * suppresses its effect.
     */
    final Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 11001) {
                if (canAutoHide) {
                    menuView.hide();
                    // Side is chosen from posX against half the screen width; before placement
                    // posX is -1, so the logo tucks to the left.
                    if (posX < getScreenWidth(getContext()) / 2) {
                        // A left of -logoSize/2 leaves half the logo visible at the edge; for
                        // example, if 48 dp is 144 px, the left becomes -72.
                        dragHelper.smoothSlideViewTo(logoView, -logoSize / 2, posY);
                    } else {
                        dragHelper.smoothSlideViewTo(logoView, getScreenWidth(getContext()) - logoSize / 2, posY);
                    }
                    invalidate();
                }
                hideHandler.sendEmptyMessageDelayed(11001, 10000);
            }
            super.handleMessage(msg);
        }
    };

    public DraggableFrameLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this removal, the queued message would keep the handler, and through it this
        // view and its activity, alive.
        hideHandler.removeMessages(11001);
        // Lets the manager drop its reference if this is still its current view.
        FloatLayoutManager.getInstance().release(this);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Drives the settle animations started by smoothSlideViewTo and settleCapturedViewAt frame
        // by frame until they finish.
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menuView = findViewById(ResourceHelper.getResId(getContext(), "ll_menu"));
        logoView = findViewById(ResourceHelper.getResId(getContext(), "logo"));
        // The logo image depends on the configured brand theme; any theme not matched uses the
        // default image.
        if (GlobalConfig.theme.equals(Brand.lky.string())) {
            logoView.setImageResource(DrawableHelper.getDrawableId(getContext(), "bz_logo"));
        } else if (GlobalConfig.theme.equals(Brand.hms.string()) || GlobalConfig.theme.equals(Brand.emt.string())) {
            logoView.setImageResource(DrawableHelper.getDrawableId(getContext(), "mf_logo_user"));
        } else {
            logoView.setImageResource(DrawableHelper.getDrawableId(getContext(), "mf_logo"));
        }
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending auto-hide so the 10 s idle period restarts from this tap at
                // the end of the listener.
                hideHandler.removeMessages(11001);
                if (posX == -1)
                    posX = 0;
                // Visible means the menu is docked; hide() sets it GONE and it starts INVISIBLE,
                // so either state opens it.
                if (DraggableFrameLayout.this.menuView.getVisibility() == VISIBLE) {
                    DraggableFrameLayout.this.menuView.hide();
                } else {
                    DraggableFrameLayout.this.menuView.dockAt(posX, posY, getScreenWidth(getContext()));
                }
                // Brings the logo fully on screen, at 0 or screenWidth - logoSize, which undoes
                // the half-hidden auto-hide position.
                if (posX < getScreenWidth(getContext()) / 2) {
                    dragHelper.smoothSlideViewTo(logoView, 0, posY);
                } else {
                    dragHelper.smoothSlideViewTo(logoView, getScreenWidth(getContext()) - logoSize, posY);
                }
                invalidate();
                canAutoHide = true;
                hideHandler.sendEmptyMessageDelayed(11001, 10000);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Once the logo has been placed, layout passes are skipped so the positions set by
        // ViewDragHelper and by MenuView.dockAt's direct layout call are not reset.
        if (posX == -1) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returns true only for touches on a visible child, so touches on empty parts of the
        // overlay fall through to the views beneath.
        return isTouchOnChild(event);
    }

    public void setBindVisible(boolean visible) {
        if (menuView != null) {
            menuView.setBindVisible(visible);
        }
    }

    public DraggableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected boolean isLogoVisible() {
        return logoView.getVisibility() == VISIBLE;
    }

    public void show() {
        logoView.setVisibility(VISIBLE);
        canAutoHide = true;
        invalidate();
    }

    public DraggableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Pixel size for 48 dp.
        logoSize = DisplayUtil.dpToPx(context, 48.0F);
        posY = getScreenHeight(context) / 2;
        initDragHelper();
        // The first auto-hide comes after 20 s; after that the handler repeats every 10 s.
        hideHandler.sendEmptyMessageDelayed(11001, 20000);
    }

    private void initDragHelper() {
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Capture is accepted for any child; starting a drag closes the menu and pauses
                // auto-hide until the logo is released.
                menuView.hide();
                canAutoHide = false;
                return true;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // No clamping while dragging; the logo is kept within bounds only when it is
                // released.
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return top;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A positive drag range lets ViewDragHelper take a gesture that starts on a
                // clickable child such as the logo.
                return getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                super.onViewCaptured(capturedChild, activePointerId);

            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                if (releasedChild.getId() == logoView.getId()) {
                    m_iVelocity[0] = (int) xvel;
                    m_iVelocity[1] = (int) yvel;
                    final int iDragViewWidth = logoSize;
                    final int iDragViewHeight = logoSize;
                    final int l = releasedChild.getLeft();
                    final int t =  releasedChild.getTop();
                    // Negative positions are clamped to 0, and the checks below keep the logo
                    // inside the layout.
                    posY = t < 0 ? 0 : t;
                    posX = l < 0 ? 0 : l;
                    if (posY + iDragViewHeight > DraggableFrameLayout.this.getHeight()) {
                        posY = DraggableFrameLayout.this.getHeight() - iDragViewHeight;
                    }
                    if (posX + iDragViewWidth > DraggableFrameLayout.this.getWidth()) {
                        posX = DraggableFrameLayout.this.getWidth() - iDragViewWidth;
                    }
                    // The side is decided from the raw left l, not the clamped value. For example,
                    // on a 1080 px screen a logo released at l=600 goes right, with posX = 1080 -
                    // 144 = 936 if the logo is 144 px.
                    if (l < getScreenWidth(getContext()) / 2) {
                        posX = 0;
                        logoView.dockLeft();
                    } else {
                        logoView.dockRight();
                        posX = getScreenWidth(getContext()) - iDragViewWidth;
                    }
                    // Animates to the docked spot; computeScroll carries the animation on.
                    dragHelper.settleCapturedViewAt(posX, posY);
                    invalidate();
                    canAutoHide = true;
                }
            }
        });
    }

    public static int getScreenWidth(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int width = frame.width();
        return width;
    }

    public void hide() {
        canAutoHide = false;
        menuView.hide();
        // INVISIBLE keeps the logo's layout space; auto-hide stays off until show().
        logoView.setVisibility(INVISIBLE);
        invalidate();
    }

    public void setDots(boolean showLogoRedDot, boolean showFeedbackRedDot) {
        if (logoView != null) {
            logoView.setIsShowDot(showLogoRedDot);
        }
        if (menuView != null) {
            menuView.setFeedbackDotVisible(showFeedbackRedDot);
        }
    }

    public void setLogoDot(boolean visible) {
        logoView.setIsShowDot(visible);
    }

    /**
     * Hit-tests against each child's current x and y, which include drag offsets, rather than its
     * layout bounds alone.
     */
    private boolean isTouchOnChild(MotionEvent ev) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View mylinearlayout = getChildAt(i);
            rect.set((int) mylinearlayout.getX(),
                    (int) mylinearlayout.getY(),
                    (int) mylinearlayout.getX() + mylinearlayout.getWidth(),
                    (int) mylinearlayout.getY() + mylinearlayout.getHeight()
            );
            if (rect.contains((int) ev.getX(), (int) ev.getY()) &&
                    mylinearlayout.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public static int getScreenHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = frame.height();
        return height;
    }
}
