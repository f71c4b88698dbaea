/*
 * Shows the last set-up screen after a plug is paired. It inflates the layout, binds the
 * description text and page indicator with ButterKnife, lets the host EasySetupActivity draw the
 * indicator, and ends the activity when the finish button is tapped.
 */
package com.galdador.aopiot.easysetuplite.devicepaired;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.smartplug.R;

/**
 * The last set-up step: the plug is paired. Finishing closes the set-up with the result the
 * activity already holds.
 */
public class DevicePairedFrag extends Fragment {
    @BindView(R.id.finish_page_description)
    TextView mDescription;
    @BindView(R.id.page_indicator)
    View mPageIndicator;

    private Unbinder mUnbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ezsetup_frag_device_paired, container, false);
        // The Unbinder is kept for onDestroyView, so the bound fields are valid only between this
        // call and that one.
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // This runs after the activity's onCreate, so getActivity() is attached here; the cast
        // needs the host to be an EasySetupActivity.
        super.onActivityCreated(savedInstanceState);
        ((EasySetupActivity) getActivity()).setupProgressIndicator(mPageIndicator, 4);
    }

    @OnClick(R.id.finish_page_btn)
    void onClick() {
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls mDescription and mPageIndicator, so the fragment, which can outlive its view,
        // keeps no references to the destroyed views.
        mUnbinder.unbind();
    }
}
