/*
 * Shows the cached accounts in a dialog that is never wider than 411dp or the visible screen. A
 * tapped account goes to the caller's listener through AccountAdapter, and the close button
 * dismisses the dialog.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.UserAccount;
import app.permission.AndroidUtils;
import app.permission.DisplayUtil;
import com.dropbox.mfsdk.view.AccountAdapter.OnAccountClickListener;

public class LocalAccountDialog extends Dialog {

    private final List<UserAccount> accounts;
    private final OnAccountClickListener listener;

    public LocalAccountDialog(@NonNull Context context, List<UserAccount> accounts, OnAccountClickListener listener) {
        super(context);
        this.accounts = accounts;
        this.listener = listener;
    }

    /**
     * Must run after setContentView, since every view here is found by resource name in the
     * inflated layout.
     */
    private void initRecyclerView() {

        RecyclerView recyclerView = (RecyclerView) findViewById(getContext().getResources().getIdentifier("mf_recycler", "id", getContext().getPackageName()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new AccountAdapter(getContext(), accounts, listener));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        // On API 21 and later the named divider drawable replaces the default one; older devices
        // keep the decoration's built-in divider.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            dividerItemDecoration.setDrawable(AndroidUtils.getDrawableByName(getContext(), "mf_divider"));
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        findViewById(getContext().getResources().getIdentifier("mf_close", "id", getContext().getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name at runtime and inflated with no parent before the window
        // is sized.
        setContentView(LayoutInflater.from(getContext()).inflate(getContext().getResources().getIdentifier("mf_local_account_dialog", "layout", getContext().getPackageName()), null, false));
        Window window = getWindow();
        Rect rect = new Rect();
        // The visible display frame is the part of the screen not covered by system windows, and
        // its width caps the dialog width below.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The width is the smaller of 411dp in pixels and the visible frame width. If 411dp
        // converts to 1233px and the frame is 1080px wide, the dialog is 1080px; on a 1400px frame
        // it stays 1233px.
        layoutParams.width = Math.min(DisplayUtil.dpToPx(getContext(), 411.0F), rect.width());
        window.setAttributes(layoutParams);

        initRecyclerView();
    }
}
