// Stand-in for io.realm.RealmRecyclerViewAdapter from Realm's android-adapters (stubs/, see README): a RecyclerView adapter over a Realm collection.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/** With autoUpdate, redraws (notifyDataSetChanged) after each commit while attached to a RecyclerView. */
public abstract class RealmRecyclerViewAdapter<T, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private OrderedRealmCollection<T> adapterData;
    private RealmStore watched;
    /**
     * Every commit of the watched store redraws the whole list here, even a commit that left this
     * data alone; Realm's adapter instead notifies the inserted, deleted and changed ranges of
     * each change set.
     */
    private final Runnable redraw = this::notifyDataSetChanged;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate) {
            watch(adapterData);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        unwatch();
    }

    private void watch(OrderedRealmCollection<T> data) {
        unwatch();
        if (data instanceof RealmResults) {
            watched = ((RealmResults<T>) data).query.store;
        } else if (data instanceof RealmList) {
            watched = ((RealmList<T>) data).store;
        }
        if (watched != null) {
            watched.addObserver(redraw);
        }
    }

    private void unwatch() {
        if (watched != null) {
            watched.removeObserver(redraw);
            watched = null;
        }
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (watched != null) {
            watch(data);
        }
        adapterData = data;
        notifyDataSetChanged();
    }
}
