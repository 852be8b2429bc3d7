/*
 * Lists saved translation pairs, showing each TranslateBean's origin and result text, and reports
 * taps and long presses on a row to an optional listener. setDataList replaces the list as a
 * whole. Each click handler looks up the bean at the position that was bound.
 */
package com.selbenia.korean.english.translator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbenia.korean.english.translator.R;

import java.util.ArrayList;
import java.util.List;

import m.xz.universal.db.TranslateBean;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    private Context          context;
    private ItemClickListener itemClickListener;
    private List<TranslateBean> historyList;

    public HistoryAdapter(Context context) {
        this.context    = context;
        historyList     = new ArrayList<>();
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list show
     * only after another call; a null list makes addAll throw.
     */
    public void setDataList(List<TranslateBean> list) {
        historyList.clear();
        historyList.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Does nothing while no listener is set, so rows can be tapped before setOnItemClickListener
     * is called.
     */
    private void dispatchItemClick(int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(historyList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.tvOrigin.setText(historyList.get(position).getStrOrigin());
        holder.tvResult.setText(historyList.get(position).getStrResult());
        // Both listeners are attached again on every bind, replacing the ones set for the row's
        // previous position.
        holder.rlParent.setOnClickListener(view -> dispatchItemClick(position, view));
        holder.rlParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The size check keeps a long press from reading past the end of a list that has
                // shrunk since the row was bound.
                if (itemClickListener != null && position < historyList.size()) {
                    itemClickListener.onItemLongClick(historyList.get(position));
                }
                // Consumed, so releasing the finger does not click the row as well.
                return true;
            }
        });
    }

    @Override
    public HistoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_trans_history, parent, false);
        return new MyViewHolder(view);
    }

    public interface ItemClickListener {
        void onItemClick(TranslateBean bean);
        void onItemLongClick(TranslateBean bean);
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rlParent;
        private TextView       tvOrigin;
        private TextView       tvResult;

        public MyViewHolder(View view) {
            super(view);
            rlParent = view.findViewById(R.id.rl_history_parent);
            tvOrigin = view.findViewById(R.id.tv_history_origin);
            tvResult = view.findViewById(R.id.tv_history_result);
        }
    }
}
