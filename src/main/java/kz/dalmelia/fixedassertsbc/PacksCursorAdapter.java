/*
 * Binds rows of a DataSet to RecyclerView list items. onCreateViewHolder inflates the layout whose
 * id was given to the constructor. The holder looks up its five views once, and onBindViewHolder
 * copies the _id, room, amount, comment and add_date_time columns into whichever of those views
 * the layout actually contains.
 */
package kz.dalmelia.fixedassertsbc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.RVViewHolder;
import kz.dalmelia.databaseutils.db.DataSet;

public class PacksCursorAdapter extends RVCursorAdapter<PacksCursorAdapter.PacksViewHolder> {

    public PacksCursorAdapter(RecyclerView rv, DataSet data,
                              int listId, boolean useDivider) {
        super(rv, data, listId, useDivider);
    }

    @NonNull
    @Override
    public PacksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(listId, parent, false);
        return new PacksViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PacksViewHolder holder, DataSet data) {
        // findViewById returns null for a view that is absent from the inflated layout, so every
        // field is checked before use and one holder class can serve layouts that leave some views
        // out.
        if (holder.tvPcId != null) {
            holder.tvPcId.setText(data.getString("_id", ""));
            // The check state is changed only when the row has an accepted column; a value of 1
            // checks the box and any other value clears it.
            if (data.hasField("accepted")) holder.tvPcId.setChecked(data.getInt("accepted") == 1);
        }
        if (holder.tvPcRoom != null) {
            holder.tvPcRoom.setText(data.getString("room", ""));
        }
        if (holder.tvPcCnt != null) {
            holder.tvPcCnt.setText(data.getString("amount", ""));
        }
        if (holder.tvPcComment != null) {
            holder.tvPcComment.setText(data.getString("comment", ""));
        }
        if (holder.tvPcDate != null) {
            holder.tvPcDate.setText(data.getDate("add_date_time"));
        }
    }

    class PacksViewHolder extends RVViewHolder {
        CheckBox tvPcId;
        TextView tvPcRoom;
        TextView tvPcCnt;
        TextView tvPcComment;
        TextView tvPcDate;

        PacksViewHolder(@NonNull View itemView) {
            // The enclosing adapter is passed to the base holder, which needs
            // PacksCursorAdapter.this and is why this is an inner rather than a static class.
            super(itemView, PacksCursorAdapter.this);
            tvPcId = itemView.findViewById(R.id.tvPackId);
            tvPcRoom = itemView.findViewById(R.id.tvPackRoom);
            tvPcCnt = itemView.findViewById(R.id.tvPackCnt);
            tvPcComment = itemView.findViewById(R.id.tvPackComment);
            tvPcDate = itemView.findViewById(R.id.tvPackDateTime);
        }
    }
}
