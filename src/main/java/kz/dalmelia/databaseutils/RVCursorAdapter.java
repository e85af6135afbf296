/*
 * Binds a DataSet cursor to RecyclerView rows, moving the cursor to each position before calling
 * the subclass's bind method. The constructor attaches an ItemTouchHelper whose callback reports
 * back to this adapter, which passes moves and swipes on to the ItemEventListener set through
 * setOnItemEventListener. swapCursor replaces the data and the id-to-position map, and mDataValid
 * gates every cursor access.
 */
package kz.dalmelia.databaseutils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import kz.dalmelia.databaseutils.db.DataSet;

//настройки:
//первая колонка в датасете должна быть _id


public abstract class RVCursorAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> implements ItemTouchHelperListener {
    /**
     * False until a non-null DataSet is swapped in; while false, getItemCount reports 0 and
     * binding or id lookup throws.
     */
    private boolean mDataValid;

    protected ItemEventListener itemEventListener;
    private DataSet mDataSet;
    /**
     * Column read for stable ids; 0 by default, the _id column.
     */
    private int mRowIDColumn;
    protected final int listId;
    /**
     * Row id to position map taken from the DataSet on each swap, read by getPosition.
     */
    private HashMap<Long, Integer> posArray;
    /**
     * Rows whose column 0 equals this id fade in whenever they are bound.
     */
    private long animatedId;

    @Override
    public void onMove(int originalPosition,int dragPosition){
        // The positions are dropped, and the listener is called without a null check, so it has to
        // be set before a drag can start.
        itemEventListener.onMove();
    }

    @Override
    public void onSwiped(int position){
        itemEventListener.onSwiped(position);
    }

    public RVCursorAdapter(RecyclerView rv, final DataSet dataSet, final int id, boolean swipeable) {
        // Stable ids must be declared before observers attach; getItemId supplies them from
        // mRowIDColumn.
        setHasStableIds(true);
        swapCursor(dataSet);
        listId = id;
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this, swipeable);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv);
    }

    public int getPosition(long id) {
        // Returns -1 for an id the map does not hold.
        if (posArray.get(id) == null) {
            return -1;
        }
        return posArray.get(id);
    }

    protected void setAnimation(View viewToAnimate, int position) {
        Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), android.R.anim.fade_in);
        // 200 ms per position; onBindViewHolder passes 1, so the fade starts after 200 ms.
        animation.setStartOffset(position * 200);
        viewToAnimate.startAnimation(animation);
    }

    public void setAnimatedId(long id) {
        animatedId = id;
    }

    @Override
    public void onBindViewHolder(@NonNull V vh, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Cannot bind view holder when cursor is in invalid state.");
        }
        if (!mDataSet.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position + " when trying to bind view holder");
        }
        // The DataSet is already at the row, so the subclass reads the current record directly.
        onBindViewHolder(vh, mDataSet);
        if (mDataSet.getLong(0) == animatedId) {
            setAnimation(vh.itemView, 1);
        }
    }

    @Override
    public int getItemCount() {
        if (mDataValid) {
            return mDataSet.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Cannot lookup item id when cursor is in invalid state.");
        }
        if (!mDataSet.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position + " when trying to get an item id");
        }
        return mDataSet.getLong(mRowIDColumn);
    }

    public DataSet getItem(int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Cannot lookup item id when cursor is in invalid state.");
        }
        if (!mDataSet.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position + " when trying to get an item id");
        }
        // Returns the shared DataSet positioned at the row; moving it elsewhere, such as by
        // another bind, changes what the caller reads.
        return mDataSet;
    }


    public abstract void onBindViewHolder(V vh, DataSet ds);

    public void swapCursor(final DataSet dataSet) {
        // The same instance produces no refresh, even if its contents changed.
        if (dataSet == mDataSet) {
            return;
        }
        if (dataSet != null) {
            mDataSet = dataSet;
            posArray = mDataSet.getPositionsArray();
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            // Counted before mDataSet is cleared, so the removed range spans the old rows.
            notifyItemRangeRemoved(0, getItemCount());
            mDataSet = null;
            mRowIDColumn = -1;
            mDataValid = false;
        }
    }

    public interface ItemTouchHelperViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    public void setOnItemEventListener(final ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    final ItemTouchHelper mItemTouchHelper;

    public interface ItemEventListener {
        void onItemClick(final int position, final View view);

        void onItemLongClick(final int position, final View view);

        void onMove();

        void onSwiped(int position);
    }
}
