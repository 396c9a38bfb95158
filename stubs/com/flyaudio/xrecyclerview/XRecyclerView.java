/*
 * Imitates the library view but does less: its header is a bare View with no pull gesture, so
 * nothing here ever calls onRefresh on a set listener, while the library's refresh header calls it
 * when the list is pulled down.
 */
package com.flyaudio.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Small working replacement for XRecyclerView (com.flyaudio.xrecyclerview), which no registry
 * serves: a RecyclerView that wraps the given adapter with a header row at 0 (the refresh header,
 * empty here) and a footer row at the end, and calls the load-more listener when a scroll comes
 * to rest on the footer. Only the members the app calls.
 */
public class XRecyclerView extends RecyclerView {
    private static final int HEADER = -1001;
    private static final int FOOTER = -1002;

    private LoadingListener loadingListener;
    private boolean loadingMoreEnabled = true;
    private boolean loading;
    private boolean noMore;
    private String footerText;
    private TextView footer;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        if (!enabled) {
            showFooter(null);
        }
    }

    /** The page asked for has arrived and more may follow. */
    public void loadMoreComplete() {
        loading = false;
        showFooter(null);
    }

    /** The page asked for was the last one: no more loading at the end. */
    public void noMoreLoading() {
        loading = false;
        noMore = true;
        showFooter("No more");
    }

    private void showFooter(String text) {
        footerText = text;
        if (footer != null) {
            footer.setText(text);
            footer.setVisibility(text == null ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new WrapAdapter(adapter));
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loadingListener == null || !loadingMoreEnabled || loading || noMore) {
            return;
        }
        LayoutManager layout = getLayoutManager();
        if (layout instanceof LinearLayoutManager && getAdapter() != null
                && ((LinearLayoutManager) layout).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 2) {
            loading = true;
            showFooter("Loading...");
            loadingListener.onLoadMore();
        }
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;

        WrapAdapter(Adapter inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER;
            }
            if (position == getItemCount() - 1) {
                return FOOTER;
            }
            return inner.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == HEADER) {
                return new ViewHolder(new View(parent.getContext())) {
                };
            }
            if (viewType == FOOTER) {
                footer = new TextView(parent.getContext());
                footer.setGravity(android.view.Gravity.CENTER);
                footer.setPadding(0, 24, 0, 24);
                footer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                showFooter(footerText);
                return new ViewHolder(footer) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type != HEADER && type != FOOTER) {
                inner.onBindViewHolder(holder, position - 1);
            }
        }

        // header and footer take a whole row of a grid
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            LayoutManager layout = recyclerView.getLayoutManager();
            if (layout instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) layout;
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int type = getItemViewType(position);
                        return type == HEADER || type == FOOTER ? grid.getSpanCount() : 1;
                    }
                });
            }
        }
    }
}
