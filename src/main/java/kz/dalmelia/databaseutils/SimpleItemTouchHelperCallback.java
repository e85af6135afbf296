/*
 * Configures an ItemTouchHelper for the adapter lists: which directions rows may be dragged or
 * swiped, refusing moves between view types, fading swiped rows, and forwarding moves and swipes
 * as adapter positions to the ItemTouchHelperListener. Rows implementing ItemTouchHelperViewHolder
 * are told when a gesture picks them up and when it ends.
 */
package kz.dalmelia.databaseutils;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperListener mListener;
    private final boolean mSwipeEnabled;

    public SimpleItemTouchHelperCallback(ItemTouchHelperListener listener, boolean swipeable) {
        mListener = listener;
        mSwipeEnabled = swipeable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipes also need this flag, set from the adapter's swipeable argument.
        return mSwipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press never starts a drag here; drags begin only when startDrag is called on the
        // helper.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Grids drag in all four directions and never swipe; other layouts drag vertically and
        // swipe horizontally, with START and END following layout direction.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Only rows of the same view type may trade places; false tells the helper no move
        // happened.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        mListener.onMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        mListener.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(@NonNull final Canvas c, @NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades with distance: on a 1000 px row, a dX of -250 gives alpha 0.75 and a
            // full-width swipe gives 0.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags use the default translation.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state arrives with a null holder, so only a starting gesture highlights a row.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof RVCursorAdapter.ItemTouchHelperViewHolder) {
                final RVCursorAdapter.ItemTouchHelperViewHolder itemViewHolder = (RVCursorAdapter.ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
        super.clearView(rv, vh);
        // Resets the fade set during a swipe, since the view will be recycled for other rows.
        vh.itemView.setAlpha(ALPHA_FULL);
        if (vh instanceof RVCursorAdapter.ItemTouchHelperViewHolder) {
            ((RVCursorAdapter.ItemTouchHelperViewHolder) vh).onItemClear();
        }
    }
}
