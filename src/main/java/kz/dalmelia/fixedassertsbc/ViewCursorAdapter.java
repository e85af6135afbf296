/*
 * Binds DataSet rows to RecyclerView list items for whichever layout id the adapter was built
 * with. The holder looks up eight possible views once in its constructor. onBindViewHolder then
 * fills the views that are present from the code, name, invno, comment, depart, emp and amount
 * columns, and uses inv_amount to set the check box.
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

public class ViewCursorAdapter extends RVCursorAdapter<ViewCursorAdapter.ViewViewHolder> {

    public ViewCursorAdapter(RecyclerView rv, DataSet data,
                      int listId, boolean use_divider) {
        super(rv, data, listId, use_divider);
    }

    @NonNull
    @Override
    public ViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(listId, parent, false);
        return new ViewViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewViewHolder holder, DataSet data) {
        // Any holder field may be null when the layout lacks that view, so each write is guarded.
        if (holder.tvCode != null) {
            holder.tvCode.setText(data.getString("code", ""));
        }
        if (holder.cbName != null) {
            // The name is written to the check box label as well as to tvName, so a layout can
            // show it through either view.
            holder.cbName.setText(data.getString("name", ""));
            // An inv_amount of 1 or more checks the box; 0 or a negative value clears it.
            holder.cbName.setChecked(data.getInt("inv_amount") > 0);
        }
        if (holder.tvName != null) {
            holder.tvName.setText(data.getString("name", ""));
        }
        if (holder.tvInvno != null) {
            holder.tvInvno.setText(data.getString("invno", ""));
        }
        if (holder.tvComment != null) {
            holder.tvComment.setText(data.getString("comment", ""));
        }
        if (holder.tvDepart != null) {
            holder.tvDepart.setText(data.getString("depart", ""));
        }
        if (holder.tvEmp != null) {
            holder.tvEmp.setText(data.getString("emp", ""));
        }
        if (holder.tvAmount != null) {
            holder.tvAmount.setText(data.getString("amount", ""));
        }
    }

    class ViewViewHolder extends RVViewHolder {
        /**
         * These fields are final and set once in the constructor; a field is null when the
         * inflated layout has no view with that id.
         */
        final TextView tvCode;
        final TextView tvName;
        final CheckBox cbName;
        final TextView tvInvno;
        final TextView tvComment;
        final TextView tvDepart;
        final TextView tvEmp;
        final TextView tvAmount;

        ViewViewHolder(@NonNull View itemView) {
            super(itemView, ViewCursorAdapter.this);
            tvCode = itemView.findViewById(R.id.tvCode);
            tvName = itemView.findViewById(R.id.tvName);
            cbName = itemView.findViewById(R.id.cbName);
            tvInvno = itemView.findViewById(R.id.tvInvno);
            tvComment = itemView.findViewById(R.id.tvComment);
            tvDepart = itemView.findViewById(R.id.tvDepart);
            tvEmp = itemView.findViewById(R.id.tvEmp);
            tvAmount = itemView.findViewById(R.id.tvAmount);

        }
    }
}
