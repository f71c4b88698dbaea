/*
 * Inflates the family choice page and turns taps on its organize and join texts into calls on the
 * host activity, which onAttach casts to the listener interface and stores. The fragment lifecycle
 * runs onAttach before onCreateView, so the listener is set before either click handler can fire.
 */
package com.galdador.smartplug.family;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdador.smartplug.R;

/**
 * The page shown to a user in no family: organize a family, or join one. The host activity must
 * implement OnCreateItemClickListener, which onAttach enforces.
 */
public class FamilyCreateFragment extends Fragment {

    /**
     * Null until onAttach; both click handlers call it without a null check and rely on that
     * ordering.
     */
    private OnCreateItemClickListener mOnCreateItemClickListener = null;

    public FamilyCreateFragment() {
    }

    public static FamilyCreateFragment newInstance() {
        return new FamilyCreateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_family_create, container, false);

        view.findViewById(R.id.text_organize_family).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCreateItemClickListener.onOrganizeFamilyClicked();
            }
        });
        view.findViewById(R.id.text_join_family).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCreateItemClickListener.onJoinFamilyClicked();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that lacks the interface fails here, at attach time, rather than on the first
            // click.
            mOnCreateItemClickListener = (OnCreateItemClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCreateItemClickListener");
        }
    }

    interface OnCreateItemClickListener {
        void onOrganizeFamilyClicked();
        void onJoinFamilyClicked();
    }
}
