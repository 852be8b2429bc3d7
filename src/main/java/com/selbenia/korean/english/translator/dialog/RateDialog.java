/*
 * Writes the show time in onCreate and the rated flag on "Rate now" through SpUtils; the dialog
 * itself never reads them back.
 */
package com.selbenia.korean.english.translator.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.selbenia.korean.english.translator.R;

import m.xz.universal.utils.SpUtils;

/**
 * Asks for a rating. "Rate now" is remembered for good and opens the app's store page; "Later"
 * only closes it, and it may come back a day after it was last shown.
 */
public class RateDialog extends DialogFragment {

    public void show(FragmentManager manager) {
        show(manager, "rate_dialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate also runs when the dialog is recreated, which records a new show time.
        SpUtils.setRateShownTime(requireContext(), System.currentTimeMillis());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate, container, false);
        view.findViewById(R.id.tv_rate_now).setOnClickListener(v -> {
            // Set before the store is opened, so it stays set even when no app handles the link.
            SpUtils.setRated(requireContext(), true);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + requireContext().getPackageName())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            dismiss();
        });
        // Later only dismisses; no preference is written.
        view.findViewById(R.id.tv_rate_later).setOnClickListener(v -> dismiss());
        return view;
    }
}
