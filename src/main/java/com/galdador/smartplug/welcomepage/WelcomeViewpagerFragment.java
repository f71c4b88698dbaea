/*
 * Shows one carousel page: an image and a text taken from resource IDs. newInstance stores the IDs
 * and page numbers in the arguments Bundle, onCreate copies them into fields, and onCreateView
 * inflates the layout, binds its views and fills them. The page index and total are stored but not
 * read by the code shown here.
 */
package com.galdador.smartplug.welcomepage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.R;

public class WelcomeViewpagerFragment extends Fragment {
    private static final String TAG = WelcomeViewpagerFragment.class.getSimpleName();


    private static final String IMG_ID = "img_id";
    private static final String TEXT_ID = "txt_id";
    private static final String PAGE_IDX = "page_idx";
    private static final String PAGE_TOTAL = "page_total";

    @BindView(R.id.img_welcome_icon)
    ImageView mImgView;
    @BindView(R.id.txt_welcome)
    TextView mTxt;

    private int mImgID;
    private int mTextID;
    private int mPageIdx;
    private int mPageTotal;

    /**
     * Values go in the arguments Bundle rather than the constructor, so the framework can restore
     * them when it recreates the fragment.
     */
    public static WelcomeViewpagerFragment newInstance(int imgID, int textID, int pageIdx, int total) {
        WelcomeViewpagerFragment fragment = new WelcomeViewpagerFragment();
        Bundle args = new Bundle();
        args.putInt(IMG_ID, imgID);
        args.putInt(TEXT_ID, textID);
        args.putInt(PAGE_IDX, pageIdx);
        args.putInt(PAGE_TOTAL, total);
        fragment.setArguments(args);
        return fragment;
    }

    public WelcomeViewpagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay 0, so initPage leaves both views as the layout defines
        // them.
        if (getArguments() != null) {
            mImgID = getArguments().getInt(IMG_ID);
            mTextID = getArguments().getInt(TEXT_ID);
            mPageIdx = getArguments().getInt(PAGE_IDX);
            mPageTotal = getArguments().getInt(PAGE_TOTAL);

        } else {
            Log.e(TAG, "getArguments() is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_welcome_viewpager, container, false);
        ButterKnife.bind(this, v);
        // Must come after ButterKnife.bind, which sets mImgView and mTxt.
        initPage();

        return v;
    }

    private void initPage() {
        // An ID of 0 means no resource, and the view keeps its layout content.
        if (mImgID != 0) {
            mImgView.setImageResource(mImgID);
        }
        if (mTextID != 0) {
            mTxt.setText(mTextID);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
