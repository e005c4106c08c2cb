/*
 * Fills a RecyclerView with AccountManager accounts, one row per entry in the accounts list. Each
 * row shows an icon chosen from the account's provider-type user data and a display name from its
 * email, nickname or user-id user data. Taps on a row or on its delete button go to the
 * OnAccountActionListener with the row's position, so the listener must index into the same list
 * this adapter holds. All user-data keys are string resources resolved through the supplied
 * context.
 */
package com.zenmetro.android.sdk.oauth.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmetro.android.sdk.oauth.R;

import java.util.ArrayList;

public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Account> accounts;
    private AccountManager accountManager;
    private OnAccountActionListener listener;

    public AccountListAdapter(Context context, ArrayList<Account> accounts,
                              AccountManager accountManager, OnAccountActionListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.accountManager = accountManager;
        this.listener = listener;
    }

    /**
     * Only swaps the list reference. The RecyclerView shows the new list only after one of
     * RecyclerView.Adapter's notify methods is called.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }

    /**
     * Both callbacks receive the adapter position the row had when it was bound.
     */
    public interface OnAccountActionListener {
        public void deleteAccountClickListener(int accountPosition);

        public void accountClickListener(int accountPosition);
    }

    /**
     * Looks up the row's views once, when it is created, so binding does not search the view tree
     * again.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout areaLayout;
        public ImageView providerIcon;
        public TextView accountName;
        public Button deleteButton;

        public AccountViewHolder(View convertView) {
            super(convertView);

            areaLayout = (RelativeLayout) convertView.findViewById(R.id.rl_account_area);
            providerIcon = (ImageView) convertView.findViewById(R.id.ivProvider);
            accountName = (TextView) convertView.findViewById(R.id.tv_account_name);
            deleteButton = (Button) convertView.findViewById(R.id.btn_delete_account);
        }
    }

    @Override
    public int getItemCount() {
        // The accounts list must be non-null, since its size is read directly.
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final AccountViewHolder holder = (AccountViewHolder) viewHolder;

        // The provider type must be non-null, because a switch on a null String throws
        // NullPointerException. Values other than the three listed leave the icon unset.
        switch (accountManager.getUserData(accounts.get(position), context.getString(R.string.text_key_provider_type))) {
            case "zenmetro":
                holder.providerIcon.setImageResource(R.drawable.icon_zenmetro);
                break;
            case "facebook":
                holder.providerIcon.setImageResource(R.drawable.icon_facebook);
                break;
            case "google":
                holder.providerIcon.setImageResource(R.drawable.icon_google);
                break;
        }

        // The name falls back in order: email if non-empty, else nickname if non-empty, else user
        // id. For example, an empty email with nickname "kim" shows "kim".
        if(!TextUtils.isEmpty(accountManager.getUserData(accounts.get(position), context.getString(R.string.text_key_email)))){
            holder.accountName.setText(accountManager.getUserData(accounts.get(position), context.getString(R.string.text_key_email)));
        } else if(!TextUtils.isEmpty(accountManager.getUserData(accounts.get(position), context.getString(R.string.text_key_nickname)))){
            holder.accountName.setText(accountManager.getUserData(accounts.get(position), context.getString(R.string.text_key_nickname)));
        } else
            holder.accountName.setText(accountManager.getUserData(accounts.get(position), context.getString(R.string.text_key_user_id)));


        // The listener gets the position captured at bind time, not one looked up when the click
        // happens.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.deleteAccountClickListener(position);
            }
        });

        holder.areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.accountClickListener(position);

            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes the parent so the row's layout params resolve, but with attachToRoot false,
        // because RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_account_list_item, parent, false);
        return new AccountViewHolder(itemView);
    }
}
