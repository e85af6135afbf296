/*
 * Base row holder that forwards taps and long taps on the whole row to the adapter's
 * ItemEventListener with the holder's current adapter position. It also shades the row light gray
 * while the touch helper drags or swipes it and clears the shade afterwards.
 */
package kz.dalmelia.databaseutils;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RVViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, RVCursorAdapter.ItemTouchHelperViewHolder {

    final RVCursorAdapter adapter;

    public RVViewHolder(final View itemView,RVCursorAdapter adapter) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        if (adapter.itemEventListener != null) {
            adapter.itemEventListener.onItemClick(getAdapterPosition(), v);
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // The long click is consumed only when a listener exists; without one it is left
        // unconsumed.
        if (adapter.itemEventListener != null) {
            adapter.itemEventListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(Color.TRANSPARENT);
    }

}
