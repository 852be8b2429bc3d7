/*
 * Shows a spinner beside a message, built in code instead of from a layout. setMessage and
 * setDialogCancelable take effect only if called before the view is created, since onCreateView
 * reads both. show uses the fixed tag "net_loading".
 */
package m.xz.universal.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A spinner with a message, shown while something loads.
 */
public class NetLoadingDialog extends DialogFragment {
    private String message;
    /**
     * Cancelable unless turned off, so back presses close it by default.
     */
    private boolean dialogCancelable = true;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDialogCancelable(boolean cancelable) {
        this.dialogCancelable = cancelable;
    }

    public void show(FragmentManager manager) {
        show(manager, "net_loading");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Applied here rather than in onCreate, and read from the field set by
        // setDialogCancelable.
        setCancelable(dialogCancelable);
        // LinearLayout is horizontal by default, so the spinner sits to the left of the text.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16dp in pixels, for example 42 at density 2.625, truncated from 42.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));
        TextView tvMessage = new TextView(getContext());
        tvMessage.setPadding(padding, 0, 0, 0);
        tvMessage.setText(message);
        layout.addView(tvMessage);
        return layout;
    }
}
