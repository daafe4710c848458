/*
 * Drives one anonymous PaginatedAdapter whose loadPage only records the requested page numbers, so
 * each test checks which pages the adapter asked for without a server. Answers are fed by calling
 * onSuccess directly, with a Pagination built by page(current, total). Entry rows are 1000 pixels
 * tall in a 1920-pixel list, so two rows already reach past the bottom edge, and scrolling decides
 * when the last row comes into view.
 */
package de.torralix.fleetbutler.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.torralix.fleetbutler_sdk.models.Pagination;

/**
 * The paging rules every list rests on: page 1 when the list is set up, a loading row while a page
 * loads, the next page when the last row shows, none after the last page.
 */
@RunWith(RobolectricTestRunner.class)
public class PaginatedAdapterTest {

    /**
     * Each loadPage call appends its page in call order with duplicates kept, so a page asked for
     * twice shows up twice.
     */
    private final List<Integer> mRequestedPages = new ArrayList<>();

    private final PaginatedAdapter<String, RecyclerView.ViewHolder> mAdapter = new PaginatedAdapter<String, RecyclerView.ViewHolder>() {
        @Override
        protected RecyclerView.ViewHolder onCreateEntryViewHolder(ViewGroup parent) {
            View row = new View(parent.getContext());
            // A fixed height makes the layout predictable: in a 1920-pixel list the first row
            // spans 0 to 1000 and the second 1000 to 2000, only partly visible.
            row.setLayoutParams(new RecyclerView.LayoutParams(1080, 1000));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        protected RecyclerView.ViewHolder onCreateLoadingViewHolder(ViewGroup parent) {
            // The loading row reuses the entry row, so it has the same 1000-pixel height and
            // counts in the scroll like an entry.
            return onCreateEntryViewHolder(parent);
        }

        @Override
        protected void onBindEntryViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        protected void loadPage(Context context, int page) {
            mRequestedPages.add(page);
        }
    };

    /**
     * Only current and total pages are set; page(1, 2) says page 1 of 2 arrived, so one more page
     * exists.
     */
    private static Pagination page(int current, int total) {
        Pagination pagination = new Pagination();
        pagination.currentPage = current;
        pagination.totalPages = total;
        return pagination;
    }

    @Test
    public void loadsPageByPageUntilTheLast() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        View empty = new View(context);
        list.setAdapter(mAdapter);
        mAdapter.applyEmptyState(list, empty);
        mAdapter.applyScrollListener(list, new LinearLayoutManager(context));

        assertEquals(Arrays.asList(1), mRequestedPages);
        assertEquals(1, mAdapter.getItemCount());
        // One row whose type is the loading type means the sole row is the loading row, not an
        // entry.
        assertEquals(SinglePageAdapter.VIEW_TYPE_LOADING, mAdapter.getItemViewType(0));
        assertEquals(View.GONE, empty.getVisibility());

        // Page 1 of 2 replaces the loading row with its two entries, hence a count of 2.
        mAdapter.onSuccess(Arrays.asList("a", "b"), page(1, 2));
        assertEquals(2, mAdapter.getItemCount());

        // Scrolled until the last row shows: page 2 is asked for once, with its loading row.
        layout(list);
        // After 500 pixels the view spans 500 to 2420, bringing the last entry (1000 to 2000) into
        // view; that asks for page 2, and the count of 3 is two entries plus its loading row.
        list.scrollBy(0, 500);
        assertEquals(Arrays.asList(1, 2), mRequestedPages);
        assertEquals(3, mAdapter.getItemCount());

        // page(2, 2) marks the last page, so the following 2000-pixel scroll to the bottom asks
        // for nothing more and the requests stay [1, 2].
        mAdapter.onSuccess(Arrays.asList("c"), page(2, 2));
        layout(list);
        list.scrollBy(0, 2000);
        assertEquals(Arrays.asList(1, 2), mRequestedPages);
        assertEquals(Arrays.asList("a", "b", "c"), mAdapter.getEntries());
    }

    private static void layout(RecyclerView list) {
        // The list is never attached to a window, so it is measured and laid out here by hand
        // before scrollBy has rows to move.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void aReloadDropsTheAnswerOfTheLoadItReplaced() {
        Context context = RuntimeEnvironment.getApplication();
        // applyScrollListener asks for page 1 and reload asks for it again, giving [1, 1]; the
        // first answer belongs to the replaced load, so only the second one's entries must remain.
        mAdapter.applyScrollListener(new RecyclerView(context), new LinearLayoutManager(context));
        mAdapter.reload(context, true);
        mAdapter.onSuccess(Arrays.asList("old"), page(1, 1));
        assertEquals(Arrays.asList(1, 1), mRequestedPages);
        mAdapter.onSuccess(Arrays.asList("new"), page(1, 1));
        assertEquals(Arrays.asList("new"), mAdapter.getEntries());
    }

    @Test
    public void emptyResultShowsTheEmptyState() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        View empty = new View(context);
        mAdapter.applyEmptyState(list, empty);
        mAdapter.applyScrollListener(list, new LinearLayoutManager(context));

        // An empty single-page answer leaves no entries and no loading row, and the empty view
        // becomes visible.
        mAdapter.onSuccess(new ArrayList<>(), page(1, 1));

        assertEquals(0, mAdapter.getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
