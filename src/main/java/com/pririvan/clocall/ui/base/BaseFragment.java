/*
 * Inflates layoutId() without attaching it, since the fragment manager adds the view itself. Once
 * the view exists it calls initView and then initData, so data setup can use views that initView
 * already found.
 */
package com.pririvan.clocall.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages: inflates layoutId(), then runs initView() and initData() once the view
 * exists. mContext is the host activity.
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;

    public abstract int layoutId();

    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }

    public void initData() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Set in onAttach and never cleared here; before onAttach it is null.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView gets the inflated view to find its children; initData follows with no
        // arguments.
        initView(view, savedInstanceState);
        initData();
    }
}
