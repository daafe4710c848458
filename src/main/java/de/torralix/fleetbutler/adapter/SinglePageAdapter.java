package de.torralix.fleetbutler.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.torralix.fleetbutler_sdk.Callback;

/**
 * Base of the lists whose entries are set from outside at once. A loading row is shown after the
 * entries while mIsLoading is set; the empty state shows when nothing is loading and there are no
 * entries. Java base on purpose: Kotlin callers use both setEntries(...) and the property entries.
 */
public abstract class SinglePageAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item);
    }

    public interface OnItemImpressionListener<T> {
        void onItemImpression(T item, int position);
    }

    protected static final int VIEW_TYPE_ENTRY = 0;
    protected static final int VIEW_TYPE_LOADING = 1;

    protected List<T> mEntries = new ArrayList<>();
    protected boolean mIsLoading;
    protected OnItemClickListener<T> mOnItemClickListener;
    protected OnItemImpressionListener<T> mOnItemImpressionListener;
    private View mEmptyState;

    protected abstract VH onCreateEntryViewHolder(ViewGroup parent);

    protected abstract VH onCreateLoadingViewHolder(ViewGroup parent);

    protected abstract void onBindEntryViewHolder(VH holder, int position);

    public List<T> getEntries() {
        return mEntries;
    }

    /**
     * A null list empties the adapter. The rows change only on the next reload().
     */
    public void setEntries(List<T> entries) {
        mEntries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemImpressionListener(OnItemImpressionListener<T> listener) {
        mOnItemImpressionListener = listener;
    }

    /**
     * Shows the entries set last. With firstLoad the loading row stays until the next reload.
     */
    public void reload(Context context, boolean firstLoad) {
        mIsLoading = firstLoad;
        notifyDataSetChanged();
        updateEmptyState();
    }

    public void applyScrollListener(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void applyEmptyState(RecyclerView recyclerView, View emptyState) {
        mEmptyState = emptyState;
        updateEmptyState();
    }

    /**
     * A failed load ends loading; the empty state shows if nothing was loaded before.
     */
    protected void onFailure(Context context, Callback.Error error, JSONObject json) {
        mIsLoading = false;
        notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Called after every change of the empty state's visibility, so subclasses can adjust it.
     */
    protected void onAfterEmptyState(View emptyState) {
    }

    protected void updateEmptyState() {
        if (mEmptyState == null) {
            return;
        }
        mEmptyState.setVisibility(!mIsLoading && mEntries.isEmpty() ? View.VISIBLE : View.GONE);
        onAfterEmptyState(mEmptyState);
    }

    @Override
    public int getItemCount() {
        return mEntries.size() + (mIsLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < mEntries.size() ? VIEW_TYPE_ENTRY : VIEW_TYPE_LOADING;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_LOADING ? onCreateLoadingViewHolder(parent) : onCreateEntryViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (getItemViewType(position) != VIEW_TYPE_ENTRY) {
            return;
        }
        onBindEntryViewHolder(holder, position);
        if (mOnItemImpressionListener != null) {
            mOnItemImpressionListener.onItemImpression(mEntries.get(position), position);
        }
    }
}
