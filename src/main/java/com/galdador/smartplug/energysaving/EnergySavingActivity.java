/*
 * Shows energy-saving figures as pages in a ViewPager, one page per EnergySavingData entry.
 * onCreate binds the views, builds the presenter and the adapter, and wires the share button and
 * the arrows. Each onStart asks the presenter to load data, and the list comes back through
 * setDataList, which fills the adapter. The share button first makes sure storage-write permission
 * is granted and then calls openSharingApp. shareScreenshot captures mViewContent and passes the
 * image file to a send intent.
 */
package com.galdador.smartplug.energysaving;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.HistoryRepositoryImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EnergySavingActivity extends BaseActivity implements EnergySavingContract.View {

    /**
     * Tags the storage permission request so that onRequestPermissionsResult can tell which
     * request a result belongs to.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;

    /**
     * Set in onCreate, and onStart uses it, so it is never read before creation finishes.
     */
    private EnergySavingContract.ActionsListener mActionsListener;
    /**
     * Loaded once from assets and applied to the share button and the two arrow views, so their
     * text draws as icon glyphs.
     */
    private Typeface mIconFont;
    private EnergySavingPageAdapter mPageAdapter;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_share)
    TextView mTextShare;
    @BindView(R.id.wrapper_content)
    View mViewContent;
    @BindView(R.id.pager)
    ViewPager mViewPager;
    @BindView(R.id.tv_prev_arrow)
    TextView mTvPrev;
    @BindView(R.id.tv_follow_arrow)
    TextView mTvFollow;

    /**
     * Has a single set of bound view fields for all pages, and instantiateItem rebinds them to
     * each new page. After any call they refer only to the most recently inflated page.
     */
    public class EnergySavingPageAdapter extends PagerAdapter {

        /**
         * "MMMM" prints the full month name in the default locale. For example, a timestamp in
         * March shows "March".
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("MMMM");
        /**
         * Stays null until the first setDataList call, and getCount reports 0 meanwhile, so the
         * pager shows no pages.
         */
        private List<EnergySavingData> mDataList = null;
        /**
         * Ice image heights scaled to the full screen width while keeping each drawable's aspect
         * ratio.
         */
        private int mBigIceHeight;
        private int mSmallIceHeight;
        @BindView(R.id.tv_month)
        TextView mTvMonth;
        @BindView(R.id.tv_power)
        TextView mTvPower;
        @BindView(R.id.tv_power_unit)
        TextView mTvPowerUnit;
        @BindView(R.id.tv_co2)
        TextView mTvCo2;
        @BindView(R.id.tv_co2_unit)
        TextView mTvCo2Unit;
        @BindView(R.id.tv_tips)
        TextView mTvTips;
        @BindView(R.id.tv_emp_tips)
        TextView mTvEmpTips;
        @BindView(R.id.img_bear)
        ImageView mImgBear;
        @BindView(R.id.img_ice)
        ImageView mImgIce;
        @BindView(R.id.layout_ice)
        RelativeLayout mLayoutIce;

        /**
         * Decodes each ice drawable only to read its size. A 720x360 bitmap on a screen 1080
         * pixels wide gives 360 * 1080 / 720 = 540. The float cast keeps the fraction until the
         * final int cast truncates it.
         */
        public EnergySavingPageAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            EnergySavingActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            Bitmap bigIce = BitmapFactory.decodeResource(getResources(), R.drawable.big_ice);
            mBigIceHeight = (int) (((float) bigIce.getHeight() * displayMetrics.widthPixels) / bigIce.getWidth());
            // The decoded bitmaps are needed only for their dimensions, so they are recycled right
            // away.
            bigIce.recycle();
            Bitmap smallIce = BitmapFactory.decodeResource(getResources(), R.drawable.small_ice);
            mSmallIceHeight = (int) (((float) smallIce.getHeight() * displayMetrics.widthPixels) / smallIce.getWidth());
            smallIce.recycle();
        }

        private void setDataList(List<EnergySavingData> list) {
            mDataList = list;
        }

        /**
         * Gives the ice container the big-ice height on every page, so pages with a shorter ice
         * image keep the same overall layout height.
         */
        private void setupLayoutIce() {
            ViewGroup.LayoutParams lp = mLayoutIce.getLayoutParams();
            lp.height = mBigIceHeight;
            mLayoutIce.setLayoutParams(lp);
        }

        /**
         * Inflates a page, adds it to the container, binds the fields to it and fills it from the
         * entry at position. It returns the page view itself as the key, which isViewFromObject
         * matches by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EnergySavingData data = mDataList.get(position);
            LayoutInflater inflater = LayoutInflater.from(EnergySavingActivity.this);
            View v = inflater.inflate(R.layout.pager_energy_saving, container, false);
            container.addView(v);

            // Must run before any field is used, because otherwise the fields would still point at
            // the previous page's views.
            ButterKnife.bind(this, v);
            setupLayoutIce();

            mTvMonth.setText(mFormat.format(new Date(data.timestamp)));
            // Without a previous month, the page shows the shadow bear and the ice at its natural
            // size, centered. It also shows the empty-state tip and dims the unit labels, and
            // leaves the power and CO2 texts as the layout defines them.
            if (data.type == EnergySavingData.TYPE_NO_LAST_MONTH) {
                mImgBear.setImageDrawable(getResources().getDrawable(R.drawable.shadow_bear));

                mImgIce.setImageDrawable(getResources().getDrawable(R.drawable.ice));
                mImgIce.setScaleType(ImageView.ScaleType.CENTER);
                ViewGroup.LayoutParams lp = mImgIce.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mImgIce.setLayoutParams(lp);

                mTvEmpTips.setVisibility(View.VISIBLE);
                mTvPowerUnit.setTextColor(getResources().getColor(R.color.energy_text_trsp));
                mTvCo2Unit.setTextColor(getResources().getColor(R.color.energy_text_trsp));
            } else {
                // Using less than last month pairs the healthy bear with the big ice, and using
                // more pairs the hungry bear with the small ice. Each sets the height computed in
                // the constructor.
                if (data.type == EnergySavingData.TYPE_LESS_THAN_LAST_MONTH) {
                    mImgBear.setImageDrawable(getResources().getDrawable(R.drawable.health_bear));

                    mImgIce.setImageDrawable(getResources().getDrawable(R.drawable.big_ice));
                    ViewGroup.LayoutParams lp = mImgIce.getLayoutParams();
                    lp.height = mBigIceHeight;
                    mImgIce.setLayoutParams(lp);
                } else if (data.type == EnergySavingData.TYPE_MORE_THAN_LAST_MONTH) {
                    mImgBear.setImageDrawable(getResources().getDrawable(R.drawable.hungry_bear));

                    mImgIce.setImageDrawable(getResources().getDrawable(R.drawable.small_ice));
                    ViewGroup.LayoutParams lp = mImgIce.getLayoutParams();
                    lp.height = mSmallIceHeight;
                    mImgIce.setLayoutParams(lp);
                }
                // FIT_XY stretches the drawable to the exact height set above instead of keeping
                // its natural size.
                mImgIce.setScaleType(ImageView.ScaleType.FIT_XY);

                mTvEmpTips.setVisibility(View.GONE);
                // Only the more-than-last-month case gets a leading "-". For example, power 12
                // shows "-" followed by the formatted 12.
                mTvPower.setText((data.type == EnergySavingData.TYPE_MORE_THAN_LAST_MONTH ? "-" : "") + Utils.getNumberFormatString(data.power, EnergySavingActivity.this));
                mTvCo2.setText((data.type == EnergySavingData.TYPE_MORE_THAN_LAST_MONTH ? "-" : "") + Utils.getNumberFormatString(data.co2, EnergySavingActivity.this));
                mTvPowerUnit.setTextColor(getResources().getColor(R.color.energy_text_hl));
                mTvCo2Unit.setTextColor(getResources().getColor(R.color.energy_text_hl));

                // A nonzero target takes priority and shows the formatted target, the kWh unit
                // string and the target string joined by spaces. Only when the target is 0 does
                // the tip fall back to a comparison message chosen by type.
                if (data.target != 0f) {
                    mTvTips.setText(String.format("%s %s %s", Utils.getNumberFormatString(data.target, EnergySavingActivity.this), getString(R.string.unit_kwh), getString(R.string.target)));
                } else if (data.type == EnergySavingData.TYPE_LESS_THAN_LAST_MONTH) {
                    mTvTips.setText(String.format(getString(R.string.energy_compare_more), Utils.getNumberFormatString(data.power, EnergySavingActivity.this)));
                } else if (data.type == EnergySavingData.TYPE_MORE_THAN_LAST_MONTH) {
                    mTvTips.setText(String.format(getString(R.string.energy_compare_less), Utils.getNumberFormatString(data.power, EnergySavingActivity.this)));
                }
            }

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object here is the page view that instantiateItem returned, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_saving);

        // Binding must happen before the views are used below.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        Context context = getApplicationContext();
        // The presenter gets the application context rather than the activity, together with the
        // device repository and a new history repository.
        mActionsListener = new EnergySavingPresenter(context, this, getDeviceRepository(),
            new HistoryRepositoryImpl(context));

        mIconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        mTextShare.setTypeface(mIconFont);
        mTextShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If permission is missing, the code either shows a rationale dialog whose OK
                // button requests it, or requests it directly. The outcome arrives in
                // onRequestPermissionsResult, which opens sharing on success. If permission is
                // already granted, sharing opens at once.
                if (ContextCompat.checkSelfPermission(EnergySavingActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(EnergySavingActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        new AlertDialog.Builder(EnergySavingActivity.this).setMessage(R.string.need_permission_storage)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(EnergySavingActivity.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(EnergySavingActivity.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                    }
                } else {
                    mActionsListener.openSharingApp();
                }
            }
        });

        // Created after setContentView because its constructor reads the window's display metrics.
        // It must exist before onStart triggers setDataList.
        mPageAdapter = new EnergySavingPageAdapter();
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the arrow visibility in step with the page the user swiped to.
                checkPageArrow(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mTvPrev.setTypeface(mIconFont);
        mTvFollow.setTypeface(mIconFont);
        mTvPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An arrow moves one page with animation. checkPageArrow hides the arrow that
                // would lead past either end.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });
        mTvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start rather than once in onCreate, so returning to the screen reloads the
        // data.
        mActionsListener.loadDataList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // grantResults is empty when the request was interrupted, so the length check
                // treats that case as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    mActionsListener.openSharingApp();
                } else {
                    // permission denied; if the user chose not to be asked again,
                    // go to app setting permission
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(EnergySavingActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Reached only when the permission was denied and no rationale is shown
                        // any more, meaning further requests get no prompt, so the dialog offers
                        // the app's settings page instead.
                        new AlertDialog.Builder(EnergySavingActivity.this).setMessage(R.string.need_permission_storage)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package:" URI with this app's package name opens its own
                                    // details screen.
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                    }
                }
                return;
        }
    }

    /**
     * Shows only the arrows that lead to an existing page. With 3 pages, index 0 shows only the
     * forward arrow, index 2 only the back arrow, and index 1 both. A count of 0 or 1 hides both.
     */
    private void checkPageArrow(int i) {
        if (mPageAdapter.getCount() <= 1) {
            mTvPrev.setVisibility(View.GONE);
            mTvFollow.setVisibility(View.GONE);
        } else if (i == mPageAdapter.getCount() - 1) {
            mTvPrev.setVisibility(View.VISIBLE);
            mTvFollow.setVisibility(View.GONE);
        } else if (i == 0) {
            mTvPrev.setVisibility(View.GONE);
            mTvFollow.setVisibility(View.VISIBLE);
        } else {
            mTvPrev.setVisibility(View.VISIBLE);
            mTvFollow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * EnergySavingContract.View impl
     */

    @Override
    public void setProgressIndicator(boolean active) {
        // Shows or hides a shared waiting dialog through DialogUtils, as the presenter asks.
        if (active) {
            DialogUtils.showWaitingDialog(this);
        } else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void setDataList(List<EnergySavingData> list) {
        // list must be non-null, since its size is read below.
        mPageAdapter.setDataList(list);
        mPageAdapter.notifyDataSetChanged();
        // Jumps to the last entry of the list.
        mViewPager.setCurrentItem(list.size() - 1);
        // Called directly because ViewPager fires onPageSelected only when the index changes, and
        // the page count may have changed while the index stayed the same.
        checkPageArrow(mViewPager.getCurrentItem());
    }

    @Override
    public void shareScreenshot() {
        // A null file means the capture or save failed, so the user sees a failure toast and
        // nothing is shared.
        File image = mActionsListener.storeScreenShot(mViewContent);
        if (image == null) {
            Toast.makeText(EnergySavingActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match the FileProvider this app declares, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, "com.galdador.smartplug.fileprovider", image);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(EnergySavingActivity.this, "No available app found!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showNoNetworkDialog() {
        // The dialog cannot be cancelled. OK only dismisses it, and the settings button opens the
        // Wi-Fi settings screen.
        new AlertDialog.Builder(this).setTitle(R.string.no_network_title).setMessage(R.string.no_network_desc).setCancelable(false).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }).show();
    }
}
