/*
 * Shows speech recognition results in a RecyclerView, one row per recognized sentence with its
 * translation, followed by one tool row that plays, copies, enlarges or shares the joined
 * translations. Callers feed pairs through setListData, which updates the row whose original text
 * already exists or appends a new one, then redraws the whole list. Each row's state comes from
 * its translation text: empty means pending and shows a progress bar, the literal "null" shows an
 * error area that asks the listener to translate again, and anything else is shown as is. Playback
 * picks its speech language from curLan.
 */
package com.selbenia.korean.english.translator.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.bean.AsrResultBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringJoiner;

import m.xz.universal.utils.ClipboardUtils;
import m.xz.universal.utils.ShareUtils;
import m.xz.universal.utils.ToastUtils;
import speech.tts.engine.TtsListener;
import speech.tts.engine.TtsManager;

public class AsrAdapter extends RecyclerView.Adapter<AsrAdapter.MyViewHolder> {
    private Context                     mContext;
    private ItemClickListener           itemClickListener;
    /**
     * Kept in insertion order; getResultList returns this same list object, so changes made
     * through it appear on the next bind.
     */
    private ArrayList<AsrResultBean>    resultList = new ArrayList<>();

    /**
     * The label of the language being recognized; the translations are in the other one.
     */
    private String curLan       = "zh";

    public AsrAdapter(Context context, ItemClickListener listener) {
        mContext            = context;
        itemClickListener   = listener;
    }

    public ArrayList<AsrResultBean> getResultList() {
        return resultList;
    }

    public void setCurLan(String newLan) {
        this.curLan = newLan;
    }

    /**
     * Finds the first row whose original text equals origStr and replaces only its translation, so
     * a sentence recognized twice keeps one row. Example: with rows ["a"], setListData("a", "x")
     * leaves one row translated as "x" and returns 1, while setListData("b", "") appends a pending
     * row and returns 2. The returned count leaves out the tool row.
     */
    public int setListData(String origStr, String transStr) {
        boolean notDuplicate = true;

        Iterator<AsrResultBean> iterator = resultList.iterator();
        while (iterator.hasNext()) {
            AsrResultBean bean = iterator.next();
            if (bean.getOrigText().equals(origStr)) {
                notDuplicate    = false;
                bean.setTransText(transStr);
                break;
            }
        }

        if (notDuplicate) {
            resultList.add(new AsrResultBean(origStr, transStr));
        }

        // The whole list is redrawn because the change may be an update or an append.
        notifyDataSetChanged();
        return resultList.size();
    }

    /**
     * Joins all translations, one a line.
     */
    public String getTransText() {
        // An empty list yields an empty string, and a pending row adds an empty line.
        StringJoiner lines      = new StringJoiner("\n");
        for (AsrResultBean asrResultBean : resultList) {
            lines.add(asrResultBean.getTransText());
        }
        return lines.toString();
    }

    private void playTrans(View view) {
        try {
            // If curLan equals the to_lan_text string resource, the shared TtsManager speaks in
            // Korean, otherwise in UK English.
            if (mContext.getString(R.string.to_lan_text).equals(curLan)) {
                TtsManager.getInstance().setLanguage(Locale.KOREAN);
            } else {
                TtsManager.getInstance().setLanguage(Locale.UK);
            }
            TtsManager.getInstance().speak(getTransText(), new TtsListener() {
                // The callbacks are empty, so playback start, errors and completion change nothing
                // in this adapter.
                @Override
                public void onStart() {
                }

                @Override
                public void onError() {
                }

                @Override
                public void onCompleted() {
                }
            });
        } catch (IllegalStateException e) {
            // An IllegalStateException leads to initializing the manager with this context and
            // package name, then the whole playback is tried again.
            TtsManager.init(mContext, mContext.getPackageName());
            playTrans(view);
        }
    }

    private void copyTrans(View view) {
        // Copies all joined translations, not a single row, then confirms with the tran_hint6
        // toast.
        ClipboardUtils.copyText(mContext, getTransText());
        ToastUtils.showToast(mContext, mContext.getString(R.string.tran_hint6));
    }

    private void enlargeTrans(View view) {
        itemClickListener.clickEnlarge();
    }

    private void shareTrans(View view) {
        ShareUtils.shareText(mContext, getTransText());
    }

    private void reTranslateItem(int position, View view) {
        // Passes the original text, not the translation, so the listener can request a fresh
        // translation of that sentence.
        itemClickListener.reTranslate(resultList.get(position).getOrigText());
    }

    // One extra row at the end holds the tool bar
    @Override
    public int getItemCount() {
        // Example: two results give three rows, with positions 0 and 1 for results and position 2
        // for the tools.
        return resultList.size() + 1;
    }

    @Override public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Holders are reused between the tool row and result rows, so each branch sets the
        // visibility of every view it uses.
        if (position == resultList.size()) {
            holder.llTool.setVisibility(View.VISIBLE);
            holder.tvTransTxt.setVisibility(View.GONE);
            holder.tvOrigTxt.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.rlTransError.setVisibility(View.GONE);

            holder.ivPlayTrans.setOnClickListener(this::playTrans);
            holder.ivCopyTrans.setOnClickListener(this::copyTrans);
            holder.ivFillTrans.setOnClickListener(this::enlargeTrans);
            holder.ivShareTrans.setOnClickListener(this::shareTrans);
        } else {
            holder.llTool.setVisibility(View.GONE);
            holder.tvOrigTxt.setVisibility(View.VISIBLE);
            holder.tvOrigTxt.setText(resultList.get(position).getOrigText());
            // TextUtils.isEmpty treats both null and empty as pending, which shows the progress
            // bar beside a blank text view.
            if (TextUtils.isEmpty(resultList.get(position).getTransText())) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.tvTransTxt.setVisibility(View.VISIBLE);
                holder.tvTransTxt.setText("");
                holder.rlTransError.setVisibility(View.GONE);
            } else {
                // The literal string "null" marks a failed translation; only the error area is
                // shown, and tapping it calls reTranslateItem.
                if ("null".equals(resultList.get(position).getTransText())) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.tvTransTxt.setVisibility(View.GONE);
                    holder.rlTransError.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.tvTransTxt.setVisibility(View.VISIBLE);
                    holder.rlTransError.setVisibility(View.GONE);
                    holder.tvTransTxt.setText(resultList.get(position).getTransText());
                }
            }

            holder.rlTransError.setOnClickListener(view -> reTranslateItem(position, view));
        }
    }

    @Override public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row, including the tool row, inflates item_asr; onBindViewHolder decides which
        // parts are visible.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_asr, parent, false);
        return new MyViewHolder(view);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout        llTool;
        private TextView            tvOrigTxt;
        private TextView            tvTransTxt;
        private RelativeLayout      rlTransError;
        private ProgressBar         progressBar;
        private ImageView           ivPlayTrans;
        private ImageView           ivCopyTrans;
        private ImageView           ivFillTrans;
        private ImageView           ivShareTrans;

        public MyViewHolder(View view) {
            super(view);
            tvOrigTxt       = view.findViewById(R.id.tv_asr_orig_txt);
            tvTransTxt      = view.findViewById(R.id.tv_asr_trans_txt);
            llTool          = view.findViewById(R.id.ll_asr_tool);
            ivPlayTrans     = view.findViewById(R.id.iv_play_trans_content);
            ivCopyTrans     = view.findViewById(R.id.iv_copy_trans_content);
            ivFillTrans     = view.findViewById(R.id.iv_fill_trans_content);
            ivShareTrans    = view.findViewById(R.id.iv_share_trans_content);
            progressBar     = view.findViewById(R.id.pb_trans_progress);
            rlTransError    = view.findViewById(R.id.rl_asr_trans_error);
        }
    }

    /**
     * clickEnlarge is called from the tool row's enlarge icon, and reTranslate from a failed row's
     * error area.
     */
    public interface ItemClickListener {
        void clickEnlarge();
        void reTranslate(String origText);
    }
}
