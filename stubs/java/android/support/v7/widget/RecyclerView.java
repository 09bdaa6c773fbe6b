// Stand-in for the Android support library's RecyclerView: hands the work to the framework's
// android.widget.ListView, which it holds as its only child and feeds through a BaseAdapter that
// calls the RecyclerView.Adapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;

public class RecyclerView extends FrameLayout {

    /** The framework list that lays out and scrolls the rows. */
    final ListView listView;
    private Adapter<?> adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Nothing to do: the list's size comes from its layout parameters, never from the rows.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** The manager then finds and scrolls to rows of this list. */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /** Shows the adapter's rows. */
    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        adapter.rows = new RowAdapter(adapter);
        listView.setAdapter(adapter.rows);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Makes and binds the rows that the list asks for. */
    public abstract static class Adapter<VH extends ViewHolder> {

        /** The framework adapter of the list this adapter is shown in; null until then. */
        RowAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Redraws every row from the data. */
        public final void notifyDataSetChanged() {
            if (rows != null) rows.notifyDataSetChanged();
        }
    }

    /** One row's view. */
    public abstract static class ViewHolder {

        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * The framework adapter of the list. A row view handed back for reuse keeps its holder (found
     * by the view) when its view type is still the one needed; otherwise a new holder is created.
     */
    static class RowAdapter extends BaseAdapter {

        private final Adapter<ViewHolder> adapter;
        private final HashMap<View, ViewHolder> holders = new HashMap<View, ViewHolder>();

        @SuppressWarnings("unchecked")
        RowAdapter(Adapter<?> adapter) {
            this.adapter = (Adapter<ViewHolder>) adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = null;
            if (convertView != null) holder = holders.get(convertView);
            if (holder == null || holder.itemViewType != viewType) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.itemViewType = viewType;
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
