/*
 * Builds its title from a user name kept in the fragment's arguments and shows whatever bitmap is
 * later handed to setQrCode. newInstance must be used so the arguments exist, and setQrCode only
 * works after onCreateView has bound the image view.
 */
package com.galdador.smartplug.family;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.R;

/**
 * Shows the invitation QR code that the presenter encodes, under a line naming the organizer.
 */
public class FamilyQrCodeFragment extends Fragment {

    private static final String KEY_USER_NAME = "com.galdador.smartplug.family.KEY_USER_NAME";

    @BindView(R.id.text_title) TextView mTextTitle;
    @BindView(R.id.image_qr_code) ImageView mImageQrCode;

    public FamilyQrCodeFragment() {
    }

    public static FamilyQrCodeFragment newInstance(String userName) {
        FamilyQrCodeFragment fragment = new FamilyQrCodeFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle rather than a field so the name survives the system
        // recreating the fragment.
        args.putString(KEY_USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_family_qr_code, container, false);
        ButterKnife.bind(this, view);

        // getArguments() is non-null only for fragments made by newInstance; the stored name fills
        // the format argument of family_qr_code_desc.
        mTextTitle.setText(getString(R.string.family_qr_code_desc, getArguments().getString(KEY_USER_NAME)));

        return view;
    }

    /**
     * A null bitmap (the code could not be made) leaves the image empty.
     */
    void setQrCode(Bitmap bitmap) {
        mImageQrCode.setImageBitmap(bitmap);
    }
}
