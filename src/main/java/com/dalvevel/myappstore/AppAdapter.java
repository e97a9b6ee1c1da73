/*
 * Binds the shared list of App entries to recycled row views, showing name, a version/size line,
 * description and a remotely loaded icon. While an app is downloading, its row shows a progress
 * bar with a percentage. Otherwise it shows a single action button whose label and click target
 * depend on whether the app is installed. Clicks go to the listener. The list is held by
 * reference, so the owner changes it and then calls a notify method or updateApp to refresh rows.
 */
package com.dalvevel.myappstore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {
    private Context context;
    /**
     * Not copied: the owner's clear and addAll calls show up here, and getItemCount reads its live
     * size.
     */
    private List<App> apps;
    private OnAppClickListener listener;

    public interface OnAppClickListener {
        void onDownloadClick(App app, int position);
        void onInstallClick(App app);
        void onOpenClick(App app);
    }

    public AppAdapter(Context context, List<App> apps, OnAppClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        App app = apps.get(position);
        
        holder.tvName.setText(app.getName());
        // For example, version "1.2" and size "5 MB" give "v1.2 • 5 MB".
        holder.tvVersion.setText("v" + app.getVersion() + " • " + app.getSize());
        holder.tvDescription.setText(app.getDescription());
        
        // Load icon
        Picasso.get()
            .load(app.getIcon())
            .placeholder(R.drawable.ic_app_placeholder)
            .error(R.drawable.ic_app_placeholder)
            .into(holder.ivIcon);

        // Update button state
        if (app.isDownloading()) {
            holder.btnAction.setVisibility(View.GONE);
            holder.layoutProgress.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(app.getDownloadProgress());
            holder.tvProgress.setText(app.getDownloadProgress() + "%");
        } else {
            holder.btnAction.setVisibility(View.VISIBLE);
            holder.layoutProgress.setVisibility(View.GONE);

            // Both branches reassign the click listener, so a recycled holder never keeps the
            // action of the row it showed before.
            if (app.isInstalled()) {
                holder.btnAction.setText("APRI");
                holder.btnAction.setOnClickListener(v -> listener.onOpenClick(app));
            } else {
                holder.btnAction.setText("SCARICA");
                holder.btnAction.setOnClickListener(v -> listener.onDownloadClick(app, position));
            }
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Rebinds only the row at this index, running onBindViewHolder again with the App's current
     * state.
     */
    public void updateApp(int position) {
        notifyItemChanged(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvVersion;
        TextView tvDescription;
        Button btnAction;
        LinearLayout layoutProgress;
        ProgressBar progressBar;
        TextView tvProgress;

        /**
         * Looks up every child view once per holder, so each bind reuses the references instead of
         * searching again.
         */
        ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvName = itemView.findViewById(R.id.tvName);
            tvVersion = itemView.findViewById(R.id.tvVersion);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            btnAction = itemView.findViewById(R.id.btnAction);
            layoutProgress = itemView.findViewById(R.id.layoutProgress);
            progressBar = itemView.findViewById(R.id.progressBar);
            tvProgress = itemView.findViewById(R.id.tvProgress);
        }
    }
}
