/*
 * Shows each cached user account as a row with its name, its source and a sign-in button. A tapped
 * row's username and source go to an OnAccountClickListener. Layouts and view ids are looked up by
 * resource name at runtime through the adapter's context.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.UserAccount;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private final Context context;
    private final List<UserAccount> accounts;
    private final OnAccountClickListener listener;

    public AccountAdapter(Context context, List<UserAccount> accounts, OnAccountClickListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return accounts == null ? 0 : accounts.size();
    }

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = context.getResources().getIdentifier("mf_item_local_account", "layout", context.getPackageName());
        // With no parent passed, the layout_ attributes on the layout's root are not applied.
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AccountViewHolder holder, int position) {

        // The row label is the username followed by its source in parentheses: name "user1" from
        // "Facebook" reads "user1(Facebook)".
        holder.accountText.setText(accounts.get(position).getUsername() + "(" + accounts.get(position).getFrom() + ")");
        holder.signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read when the click happens, not when the row is bound, so a
                    // row that has since moved reports the item it now shows.
                    listener.onAccountSelected(accounts.get(holder.getAdapterPosition()).getUsername(), accounts.get(holder.getAdapterPosition()).getFrom());
                }
            }
        });
    }

    /**
     * Not static, so it can use the adapter's context to resolve view ids by name.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder {

        private final TextView accountText;
        private final Button signInButton;
        public AccountViewHolder(@NonNull View view) {
            super(view);
            accountText = (TextView) view.findViewById(context.getResources().getIdentifier("mf_account", "id", context.getPackageName()));
            signInButton = (Button) view.findViewById(context.getResources().getIdentifier("mf_sign_in", "id", context.getPackageName()));
        }
    }


    public interface OnAccountClickListener {
        void onAccountSelected(String account, String type);
    }
}
