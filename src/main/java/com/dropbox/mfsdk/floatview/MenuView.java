/*
 * A popup menu shown beside the floating logo, with entries for a user center, a Facebook page,
 * customer service, account switching and account binding. The web entries open MFActivity with an
 * int "V" and a URL "R" built from RemoteRequestUrl, AppConfig and the cached "token"; when their
 * URL is empty they show the warn_notice toast instead. dockAt places the menu at the logo and
 * moves the entry buttons by 42 dp when the side changes. Its width is the measured content plus
 * 52 dp, recomputed on attach and whenever the bind entry is toggled.
 */
package com.dropbox.mfsdk.floatview;

import app.api.AppConfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.GlobalConfig;

import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.view.MFActivity;

import app.permission.CacheStore;
import app.permission.PackageUtils;
import app.permission.ResourceHelper;
import app.permission.DisplayUtil;

public class MenuView extends LinearLayout {
    private Context context;
    private ImageView feedbackRedDot;
    /**
     * Side the logo was last docked on; left unchanged when x is exactly half the screen width.
     */
    private boolean isRightSide = false;
    private TextView accountText;
    private TextView fsText;
    private FrameLayout feedbackLayout;
    private TextView changeText;
    private FrameLayout bindLayout;
    /**
     * Toast text for entries whose URL is empty; loaded in init.
     */
    private String warnNotice = "";

    public MenuView(Context context) {
        super(context);
        init(context);
    }

    private void refreshFloatDot() {
        // Mirrors the feedback dot onto the floating logo through the manager.
        FloatLayoutManager.getInstance().setLogoDot(feedbackRedDot.getVisibility() == VISIBLE);
    }

    protected void switchAccount() {
        MF.switchMFAccount(getContext());
        hide();
    }

    protected void openCustomer() {
        if (!RemoteRequestUrl.customerUrl().equals("")) {
            String token = CacheStore.getInstance(context).getString("token");
            Intent intent = new Intent(getContext(), MFActivity.class);
            // "0".equals also handles a null csCtrl, which takes the else branch.
            if ("0".equals(GlobalConfig.csCtrl)) {
                // With csCtrl "0", the page gets V 102 and the session token, not encoded.
                intent.putExtra("V", 102);
                intent.putExtra("R", RemoteRequestUrl.customerUrl() +
                        "?app_id=" + AppConfig.appId +
                        "&token=" + token +
                        "&device_type=0");
            } else {
                // Any other csCtrl gets V 1021 and URL-encoded app, server, role, uid and username
                // fields instead of the token.
                intent.putExtra("V", 1021);
                intent.putExtra("R", RemoteRequestUrl.customerUrl() +
                        "?app_id=" + AppConfig.appId +
                        "&app_name=" + Uri.encode(PackageUtils.getAppName(getContext())) +
                        "&sname=" + Uri.encode(AppConfig.serverName) +
                        "&role=" + Uri.encode(AppConfig.roleId) +
                        "&uid=" + Uri.encode(AppConfig.uuid) +
                        "&username=" + Uri.encode(AppConfig.username)
                );
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);

            hide();
        } else {
            Toast.makeText(getContext(), warnNotice, Toast.LENGTH_SHORT).show();
        }
    }

    protected void openFacebook() {
        if (!RemoteRequestUrl.FB_Page.equals("")) {
            Intent intent = new Intent(getContext(), MFActivity.class);
            intent.putExtra("V", 102);
            intent.putExtra("R", RemoteRequestUrl.FB_Page);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            hide();
        } else {
            Toast.makeText(getContext(), warnNotice, Toast.LENGTH_SHORT).show();
        }
    }

    protected void openUserCenter() {

        if (!RemoteRequestUrl.User_Center.equals("")) {
            String token = CacheStore.getInstance(context).getString("token");
            Intent intent = new Intent(getContext(), MFActivity.class);
            intent.putExtra("V", 102);
            intent.putExtra("R", RemoteRequestUrl.User_Center + "?token=" + token + "&dv_type=0&app_id=" + AppConfig.appId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
            hide();
        } else {
            Toast.makeText(getContext(), warnNotice, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Measuring with UNSPECIFIED gives the content's natural width; the cast needs a
        // FrameLayout parent.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // The extra 52 dp widens the menu beyond its content; for example, content measured at 400
        // px with 52 dp = 156 px gives a width of 556.
        lp.width = getMeasuredWidth() + DisplayUtil.dpToPx(getContext(), 52.0F);
        setLayoutParams(lp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Uses the context saved by init, which every constructor runs before inflation finishes.
        bindViews(context);
    }

    public void setBindVisible(boolean visible) {
        // Called before inflation has finished, the bind entry does not exist yet, so nothing
        // changes.
        if (bindLayout == null) return;
        if (visible) {
            bindLayout.setVisibility(VISIBLE);
        } else {
            bindLayout.setVisibility(GONE);
        }
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = getMeasuredWidth() + DisplayUtil.dpToPx(getContext(), 52.0F);
        setLayoutParams(lp);
    }

    private void init(Context context) {
        // Starts INVISIBLE, so the first logo tap sees it as closed and docks it.
        setVisibility(INVISIBLE);
        this.context = context;
        warnNotice = ResourceHelper.getString(context, "warn_notice");
    }

    private void bindViews(Context context) {
        feedbackRedDot = findViewById(ResourceHelper.getResId(context, "feedback_red_message"));
        accountText = (TextView) findViewById(ResourceHelper.getResId(context, "tv_account"));
        accountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserCenter();
            }
        });
        fsText = (TextView) findViewById(ResourceHelper.getResId(context, "tv_fs"));
        fsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebook();
            }
        });

        feedbackLayout = (FrameLayout) findViewById(ResourceHelper.getResId(context, "tv_feedback"));
        feedbackLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomer();
                // Opening customer service clears both the menu's feedback dot and the logo's dot.
                feedbackRedDot.setVisibility(INVISIBLE);
                refreshFloatDot();
            }
        });

        changeText = (TextView) findViewById(ResourceHelper.getResId(context, "tv_change"));
        changeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount();
                hide();
            }
        });
        bindLayout = (FrameLayout) findViewById(ResourceHelper.getResId(context, "fl_bind_account"));
        bindLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bindAccount();
            }
        });

        // Switch is shown only when changeAccountVisible is set. Bind is shown only when the user type
        // is also exactly "Visitor".
        if (AppConfig.changeAccountVisible) {
            changeText.setVisibility(VISIBLE);
            if (AppConfig.userType != null && AppConfig.userType.equals("Visitor")) {
                bindLayout.setVisibility(VISIBLE);
            }
        }
    }

    public void dockAt(int x, int y, int screenWidth) {
        setVisibility(VISIBLE);
        // x is compared with half the screen width to decide the side.
        int leftD = screenWidth / 2;
        int left = x;
        if (x > leftD) {
            // On the right side the menu is moved left so its right edge lies 48 dp past x, over
            // the logo. For example, with a 1080 px screen, x=936, width 600 and 48 dp = 144 px,
            // left = 936 - 456 = 480 and the menu spans to 1080.
            left -= getWidth() - DisplayUtil.dpToPx(getContext(), 48.0F);
        }
        // Positions the menu directly; this holds because the parent skips relayout once the logo
        // has been placed.
        layout(left, y, left + getLayoutParams().width, y + getHeight());
        if (x > leftD) {
            isRightSide = true;
        } else if (x < leftD) {
            isRightSide = false;
        }
        slideButtons(isRightSide);
        invalidate();
    }

    /**
     * Side the buttons currently reflect; true at first, so the first left-side dock moves them
     * right by 42 dp.
     */
    boolean isShifted = true;

    private void slideButtons(boolean slideToRight) {
        // Shifts only on a side change, so repeated docks on one side do not add up.
        if (isShifted == slideToRight) {
            return;
        }
        isShifted = slideToRight;
        // 42 dp converted to pixels.
        int shiftAmount = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());
        // Right side moves every button left and left side moves them right, by the same amount,
        // so each change is undone by the next.
        if (slideToRight) {
            accountText.setX(accountText.getX() - shiftAmount);
            feedbackLayout.setX(feedbackLayout.getX() - shiftAmount);
            fsText.setX(fsText.getX() - shiftAmount);
            bindLayout.setX(bindLayout.getX() - shiftAmount);
            changeText.setX(changeText.getX() - shiftAmount);
        } else {
            accountText.setX(accountText.getX() + shiftAmount);
            feedbackLayout.setX(feedbackLayout.getX() + shiftAmount);
            fsText.setX(fsText.getX() + shiftAmount);
            bindLayout.setX(bindLayout.getX() + shiftAmount);
            changeText.setX(changeText.getX() + shiftAmount);
        }

    }

    protected void bindAccount() {
        MF.bindMFAccount(getContext());
        hide();
    }

    public void hide() {
        // GONE rather than INVISIBLE; DraggableFrameLayout treats any state that is not VISIBLE as
        // closed.
        setVisibility(GONE);
    }

    public void setFeedbackDotVisible(boolean visible) {
        if (visible) {
            feedbackRedDot.setVisibility(VISIBLE);
        } else {
            feedbackRedDot.setVisibility(INVISIBLE);
        }
        invalidate();
    }


    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


}
