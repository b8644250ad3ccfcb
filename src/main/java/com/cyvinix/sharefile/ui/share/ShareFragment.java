/*
 * Main share screen. Two buttons open DiscoveryActivity with an "invokedBy" extra of "sender" or
 * "receiver", and a RecyclerView lists past transfers read through DatabaseHandler. onCreateView
 * binds the views and creates the helper, onResume reloads every record and switches between the
 * list and a no-history message, and onDestroy closes the helper. HistoryItemAdapter turns each
 * TransferHistory into a row via HistoryItemHolder. It picks a send or receive icon from the mode
 * and formats the timestamp with the shared static formatter.
 */
package com.cyvinix.sharefile.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvinix.sharefile.DiscoveryActivity;
import com.cyvinix.sharefile.R;
import com.cyvinix.sharefile.model.TransferHistory;
import com.cyvinix.sharefile.ui.settings.DatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ShareFragment extends Fragment {
    /**
     * Pattern gives short weekday, two-digit day, short month name, four-digit year and a 12-hour
     * time with AM/PM marker, in the default locale; SimpleDateFormat is not thread-safe, so this
     * shared instance must only be used from one thread, as onBindViewHolder does on the main
     * thread.
     */
    public static final SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy hh:mm aa");
    private RecyclerView transferHistory;
    private TextView noHistory;
    /**
     * Created in onCreateView and closed in onDestroy; onResume reads through it, relying on the
     * lifecycle running onCreateView first.
     */
    private DatabaseHandler db;
    private Button sendBtn, receiveBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_share, container, false);

        transferHistory = root.findViewById(R.id.history_list);
        noHistory = root.findViewById(R.id.no_history);
        sendBtn = root.findViewById(R.id.sendBtn);
        receiveBtn = root.findViewById(R.id.receiveBtn);

        // Reference of DatabaseHandler class
        db = new DatabaseHandler(this.getContext());

        // Click Listeners
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DiscoveryActivity.class);
                // The two buttons differ only in this value, which tells DiscoveryActivity which
                // role to take.
                i.putExtra("invokedBy", "sender");
                startActivity(i);
            }
        });
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DiscoveryActivity.class);
                i.putExtra("invokedBy", "receiver");
                startActivity(i);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        // History is reloaded on every resume, so records added while another activity was in
        // front show up on return.
        super.onResume();

        /*
         * Fetching the list of transaction records
         * */
        List<TransferHistory> fetchedRecords = db.getAllRecords();

        // Displaying the records on screen
        if (fetchedRecords == null || fetchedRecords.isEmpty()) {
            // With no records the list is hidden and the message shown; the else branch swaps
            // both.
            transferHistory.setVisibility(View.GONE);
            noHistory.setVisibility(View.VISIBLE);
        } else {
            noHistory.setVisibility(View.GONE);

            // A new adapter and layout manager replace the old ones on every resume, so the list
            // matches the table's rows at that moment, newest first as getAllRecords orders them.
            transferHistory.setAdapter(new HistoryItemAdapter(fetchedRecords, getContext()));
            transferHistory.setLayoutManager(new LinearLayoutManager(getContext()));
            transferHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper's cached connection, including the one getAllRecords opens without
        // closing.
        db.close();
    }


    // Class for going through a list of transaction history records
    private class HistoryItemAdapter extends RecyclerView.Adapter<HistoryItemHolder> {
        /**
         * The empty default is replaced by the constructor; onResume only builds the adapter with
         * a non-empty list.
         */
        List<TransferHistory> list = Collections.emptyList();
        Context context;

        public HistoryItemAdapter(List<TransferHistory> list, Context context) {

            this.list = list;
            this.context = context;
        }

        @Override
        public HistoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the layout, initialize the View Holder
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row_items, parent, false);
            // RecyclerView calls this only for as many holders as it needs to fill the screen and
            // recycle; row data is applied separately in onBindViewHolder.
            return new HistoryItemHolder(v);
        }

        @Override
        public void onBindViewHolder(HistoryItemHolder holder, final int position) {
            // Use the provided View Holder on the onCreateViewHolder method to populate the
            // current row on the RecyclerView

            if ("S".equals(list.get(position).getMode())) {
                // Only mode "S" gets the send arrow; any other value, null included, falls through
                // to the receive arrow.
                holder.operation.setImageResource(R.drawable.ic_up_right_send);
            } else {
                holder.operation.setImageResource(R.drawable.ic_down_left_rcv);
            }
            holder.peerName.setText(list.get(position).getRecipient());
            // Appends " files" to the stored text, e.g. a totalFiles of "3" shows "3 files".
            holder.totalFiles.setText(String.format("%s files", list.get(position).getTotalFiles()));
            // The stored value is epoch milliseconds, which Date takes directly before df renders
            // it.
            Date date = new Date(list.get(position).getTimestamp());
            holder.opDate.setText(df.format(date));

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

    }

    /**
     * Looks up the four row views once per holder, so binding a recycled row sets text and images
     * without calling findViewById again.
     */
    private class HistoryItemHolder extends RecyclerView.ViewHolder {
        ImageView operation;
        TextView peerName;
        TextView totalFiles;
        TextView opDate;
        View view;

        public HistoryItemHolder(View itemView) {
            super(itemView);

            operation = itemView.findViewById(R.id.op_sign);
            peerName = itemView.findViewById(R.id.peername);
            totalFiles = itemView.findViewById(R.id.totalfiles);
            opDate = itemView.findViewById(R.id.op_date);

            // Holding row view object
            view = itemView;
        }
    }
}
