package m.xz.universal.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Inflates the layout that the subclass names, then lets it find its views, fill its data and
 * attach its click handlers, in that order.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int initLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData();

    protected abstract void initClick();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached here, because the fragment manager attaches it.
        return inflater.inflate(initLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the view exists, so initView can find views. initData and initClick then
        // rely on what initView found.
        initView(view);
        initData();
        initClick();
    }
}
