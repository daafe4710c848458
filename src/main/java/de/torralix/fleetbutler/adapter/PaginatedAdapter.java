package de.torralix.fleetbutler.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.List;

import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Pagination;

/**
 * Base of the lists loaded page by page (pages start at 1). The first page loads when the scroll
 * listener is applied or on reload; the next one when the last row scrolls into view.
 */
public abstract class PaginatedAdapter<T, VH extends RecyclerView.ViewHolder> extends SinglePageAdapter<T, VH> {

    public interface OnPageLoadedListener<T> {
        void onPageLoaded(List<T> entries, int page);
    }

    protected boolean mHasMorePages = true;
    private int mCurrentPage;
    private OnPageLoadedListener<T> mOnPageLoadedListener;
    /** Set while a reload waits for the load it replaced: that load's answer is dropped, then the list loads again. */
    private Context mReloadContext;

    protected abstract void loadPage(Context context, int page);

    public void setOnPageLoadedListener(OnPageLoadedListener<T> listener) {
        mOnPageLoadedListener = listener;
    }

    @Override
    public void reload(Context context, boolean firstLoad) {
        mEntries.clear();
        mCurrentPage = 0;
        mHasMorePages = true;
        if (mIsLoading) {
            mReloadContext = context;
            notifyDataSetChanged();
            return;
        }
        loadNextPage(context);
    }

    /** Drops the answer of a load a reload replaced and starts the reload's own load. */
    private boolean reloadIfReplaced() {
        Context context = mReloadContext;
        if (context == null) {
            return false;
        }
        mReloadContext = null;
        mIsLoading = false;
        loadNextPage(context);
        return true;
    }

    @Override
    public void applyScrollListener(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        super.applyScrollListener(recyclerView, layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (layoutManager.findLastVisibleItemPosition() >= getItemCount() - 1) {
                    loadNextPage(view.getContext());
                }
            }
        });
        if (mCurrentPage == 0) {
            loadNextPage(recyclerView.getContext());
        }
    }

    private void loadNextPage(Context context) {
        if (mIsLoading || !mHasMorePages || context == null) {
            return;
        }
        mIsLoading = true;
        notifyDataSetChanged();
        updateEmptyState();
        loadPage(context, mCurrentPage + 1);
    }

    /**
     * Appends a loaded page. Without pagination the list counts as complete.
     */
    protected void onSuccess(List<T> entries, Pagination pagination) {
        if (reloadIfReplaced()) {
            return;
        }
        mCurrentPage = pagination != null && pagination.currentPage != null ? pagination.currentPage : mCurrentPage + 1;
        if (entries != null) {
            mEntries.addAll(entries);
        }
        mHasMorePages = pagination != null && pagination.currentPage != null && pagination.totalPages != null
                && pagination.currentPage < pagination.totalPages;
        mIsLoading = false;
        notifyDataSetChanged();
        updateEmptyState();
        if (mOnPageLoadedListener != null) {
            mOnPageLoadedListener.onPageLoaded(entries, mCurrentPage);
        }
    }

    @Override
    protected void onFailure(Context context, Callback.Error error, JSONObject json) {
        if (reloadIfReplaced()) {
            return;
        }
        mHasMorePages = false;
        super.onFailure(context, error, json);
    }
}
