package com.selbenia.korean.english.translator.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.utils.BillingUtils;

import m.xz.universal.utils.SpUtils;
import m.xz.universal.utils.ToastUtils;

/**
 * Offers the VIP subscription. Type 0 is the offer made on entering the app (shown once), type 1
 * the one opened from the VIP icon or a VIP-only feature.
 */
public class VipDialog extends DialogFragment {
    public static final String VIP_SKU = "vip_subscription";

    private int type;
    private String from;
    private boolean forced;

    /**
     * @param type   0 on entering the app, 1 from the VIP icon or a VIP-only feature
     * @param from   where the dialog was opened
     * @param forced true when only the close button dismisses the dialog
     */
    public void setVipValue(int type, String from, boolean forced) {
        this.type = type;
        this.from = from;
        this.forced = forced;
    }

    public void show(FragmentManager manager) {
        // The tag includes where the dialog came from, so dialogs opened from different places get
        // different tags.
        show(manager, "vip_dialog_" + from);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When forced, back and outside taps are ignored.
        setCancelable(!forced);
        // The once-only offer is marked as shown as soon as it is created, before the user acts on
        // it.
        if (type == 0) {
            SpUtils.setShownVipDialog(requireContext(), true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vip, container, false);
        TextView tvTitle = view.findViewById(R.id.tv_vip_title);
        tvTitle.setText(type == 0 ? R.string.vip_title : R.string.vip_feature_title);
        view.findViewById(R.id.tv_vip_buy).setOnClickListener(v ->
                new BillingUtils().billing(requireActivity(), VIP_SKU, "subs", () -> {
                    ToastUtils.showToast(getContext(), getString(R.string.vip_buy_success));
                    dismissAllowingStateLoss();
                }));
        view.findViewById(R.id.tv_vip_close).setOnClickListener(v -> dismiss());
        return view;
    }
}
