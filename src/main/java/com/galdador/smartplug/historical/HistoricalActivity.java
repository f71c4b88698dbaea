/*
 * Shows a device's energy history as pages of date periods, with one tab per period kind and one
 * swipeable page per timestamp. A presenter built from the device id fetches the data and calls
 * back through the view contract. A tab change or onStart asks for the timestamp list,
 * setTimestampList loads it into the pager and selects the last page, and selecting a page asks
 * for that period's data. Replies whose timestamp no longer matches the current page are dropped.
 * Totals, cost, averages and CO2 are computed from the returned values and the saved electricity
 * price.
 */
package com.galdador.smartplug.historical;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.HistoryData;
import com.galdador.smartplug.data.HistoryRepository;
import com.galdador.smartplug.data.HistoryRepositoryImpl;
import com.galdador.smartplug.utils.Def;
import com.galdador.smartplug.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoricalActivity extends BaseActivity implements HistoricalContract.View {
    private static final String TAG = HistoricalActivity.class.getSimpleName();
    /**
     * This order sets the tab order from left to right. Each id must also be a key of sTabTypeMap,
     * or the tab's tag is null and the unboxing in onTabSelected throws.
     */
    private static final int[] TAB_TITLES = {
            R.string.tab_day,
            R.string.tab_week,
            R.string.tab_month,
            R.string.tab_year
    };

    // Maps tab title ids to date types: 0 day, 1 week, 2 month, 3 year
    private static final HashMap<Integer, Integer> sTabTypeMap = new HashMap<Integer, Integer>();

    static {
        sTabTypeMap.put(R.string.tab_day, HistoryRepository.DATE_TYPE_DAY);
        sTabTypeMap.put(R.string.tab_week, HistoryRepository.DATE_TYPE_WEEK);
        sTabTypeMap.put(R.string.tab_month, HistoryRepository.DATE_TYPE_MONTH);
        sTabTypeMap.put(R.string.tab_year, HistoryRepository.DATE_TYPE_YEAR);
    }

    public static final String EXTRA_DEVICE_ID = "extra_device_id";

    @BindView(R.id.icon) TextView mIcon;
    @BindView(R.id.icon_exit) TextView mIconExit;
    @BindView(R.id.text_key) TextView mTextKey;

    @BindView(R.id.tablayout) TabLayout mTabLayout;

    @BindView(R.id.text_power) TextView mTextPower;
    @BindView(R.id.text_money) TextView mTextMoney;
    @BindView(R.id.text_avg_title) TextView mTextAvgTitle;
    @BindView(R.id.text_avg) TextView mTextAvg;
    @BindView(R.id.text_co2) TextView mTextCo2;

    /**
     * The arguments are, in order, the average energy, the kWh unit string and the average cost.
     */
    private final String FORMAT_STRING_AVG_VALUE = "%s %s/ $ %s";

    @BindView(R.id.pager) ViewPager mViewPager = null;

    private String mDeviceId = null;
    private HistoricalPresenter mActionListener = null;
    private HistoricalPageAdapter mHistoricalPageAdapter = null;
    /**
     * Date type of the selected tab. It starts as day, matching the first tab, and is shared by
     * the pages and the presenter calls.
     */
    private int mDateType = HistoryRepository.DATE_TYPE_DAY;
    /**
     * Pager position of the current page, which replies are compared against in showHistoricalData
     * and setPreviousHistoricalData.
     */
    private int mPosition = 0;
    /**
     * Price per kWh read from settings. It is 0 when never saved, which makes every cost shown 0.
     */
    private float mElectricPrice = 0.0f;

    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.i(TAG, "onTabSelected: " + tab.getText());
            mDateType = (int) tab.getTag();

            switch(mDateType){
                case HistoryRepository.DATE_TYPE_DAY:
                    mTextAvgTitle.setText(R.string.hour_avg);
                    break;
                case HistoryRepository.DATE_TYPE_WEEK:
                    mTextAvgTitle.setText(R.string.day_avg);
                    break;
                case HistoryRepository.DATE_TYPE_MONTH:
                    mTextAvgTitle.setText(R.string.day_avg);
                    break;
                case HistoryRepository.DATE_TYPE_YEAR:
                    mTextAvgTitle.setText(R.string.month_avg);
                    break;
            }

            // Fetching a fresh timestamp list for the new type leads back to setTimestampList,
            // which rebuilds the pages.
            mActionListener.loadTimestampList(mDateType);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private ViewPager.OnPageChangeListener mOnDatePageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "mOnDatePageChangeListener.onPageSelected with position " + position);
            // mPosition must be set before the adapter call, because replies to the data request
            // are matched against the timestamp at mPosition.
            mPosition = position;
            mHistoricalPageAdapter.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical);
        ButterKnife.bind(this);

        mDeviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        // A new presenter is made on each creation, bound to the device id from the launching
        // intent. A missing extra passes null through.
        mActionListener = new HistoricalPresenter(mDeviceId, new HistoryRepositoryImpl(getApplicationContext()), this);

        Typeface iconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");

        mIcon.setTypeface(iconFont);
        mIcon.setText(R.string.icon_historical);

        mIconExit.setTypeface(iconFont);
        mTextKey.setText(R.string.historical);

        for (int titleId : TAB_TITLES) {
            // Each tab's tag carries its date type, so onTabSelected can read it without a lookup.
            mTabLayout.addTab(mTabLayout.newTab().setText(titleId).setTag(sTabTypeMap.get(titleId)));
        }

        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

        mHistoricalPageAdapter = new HistoricalPageAdapter();
        mViewPager.setAdapter(mHistoricalPageAdapter);
        mViewPager.addOnPageChangeListener(mOnDatePageChangeListener);
        // The price is read once from the private "settings" preferences, so a change made while
        // this screen is open shows only after it is recreated.
        SharedPreferences setting = getSharedPreferences("settings", MODE_PRIVATE);
        mElectricPrice = setting.getFloat("keyElectricityPrice", 0.0f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the list and the shown page are reloaded when the user returns
        // to this screen.
        mActionListener.loadTimestampList(mDateType);
    }

    @OnClick(R.id.icon_exit)
    public void onClick() {
        finish();
    }

    @Override
    public void setTimestampList(List<Long> timestampList) {
        Log.i(TAG, "setTimestampList with count: " + timestampList);
        mHistoricalPageAdapter.setDateList(timestampList);
        if (timestampList != null && timestampList.size() > 0) {
            // The last timestamp is selected by default; for a list of 5 that is position 4.
            int position = timestampList.size() - 1;
            // setCurrentItem on the page already shown does not fire onPageSelected, so the
            // listener is called directly to still request that page's data.
            if (position == mPosition) {
                mOnDatePageChangeListener.onPageSelected(position);
            } else {
                mViewPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void showHistoricalData(long timestamp, List<HistoryData> historyDataList) {
        long currentTimestamp = mHistoricalPageAdapter.getTimestamp(mPosition);
        Log.i(TAG, "showHistoricalData with timestamp: " + timestamp + ", currentTimestamp: " + currentTimestamp + ", historyDataList count: " + (historyDataList == null ? 0 : historyDataList.size()));
        // getTimestamp gives 0 for an invalid position, so 0 on either side means no match and the
        // reply is dropped. A reply for a page the user has already left is dropped too.
        if (currentTimestamp != 0 && timestamp != 0  && timestamp == currentTimestamp) {
            if (historyDataList != null && historyDataList.size() > 0) {
                // Sums valueTotal over the entries. For example, 1.0, 2.0 and 3.0 give power 6.0
                // and average 2.0; at price 0.5 the cost is 3.0 and the average cost 1.0.
                float power = 0.0f;
                for (HistoryData historyData : historyDataList) {
                    power += historyData.valueTotal;
                }

                mTextPower.setText(Utils.getNumberFormatString(power, this));
                mTextMoney.setText(Utils.getNumberFormatString(mElectricPrice * power, this));
                float avg = power / (float) historyDataList.size();
                mTextAvg.setText(String.format(FORMAT_STRING_AVG_VALUE,
                        Utils.getAvgKwhFormatString(avg),
                        getString(R.string.unit_kwh),
                        Utils.getNumberFormatString(mElectricPrice * power / (float) historyDataList.size(), this)));

                // CO2 estimate at 0.51 per kWh
                mTextCo2.setText(getString(R.string.co2_value, Utils.getNumberFormatString(power * Def.CO2_PER_KWH, this)));
            } else {
                // An empty reply blanks the summary fields but still passes its list to the page
                // below.
                mTextPower.setText("");
                mTextMoney.setText("");
                mTextAvg.setText("");
                mTextCo2.setText("");
            }
            // Only the page at mPosition gets the data, and other cached pages keep what they
            // showed.
            HistoricalPage historicalPage = mHistoricalPageAdapter.getHistoricalPage(mPosition);
            if (historicalPage != null) {
                historicalPage.setHistory(historyDataList);
            }
        }
    }

    @Override
    public void setPreviousHistoricalData(long timestamp, List<HistoryData> historyDataList) {
        long currentTimestamp = mHistoricalPageAdapter.getTimestamp(mPosition);
        // The presenter derives the period before the current one, and the reply is applied only
        // when its timestamp equals that period's.
        long previousTimestamp = mActionListener.getPreviousTimestamp(mDateType, currentTimestamp);
        if (previousTimestamp != 0 && timestamp != 0  && timestamp == previousTimestamp) {
            HistoricalPage historicalPage = mHistoricalPageAdapter.getHistoricalPage(mPosition);
            if (historicalPage != null) {
                historicalPage.setPreviousHistory(historyDataList);
            }
        }
    }

    /**
     * Pager of one HistoricalPage per timestamp. Live pages are kept in a map keyed by position so
     * replies and date changes can reach them.
     */
    class HistoricalPageAdapter extends PagerAdapter {
        private HashMap<Integer, HistoricalPage> mMapHistoricalPages;
        private List<Long> mTimestampList = null;

        private void setDateList(List<Long> timestampList) {
            if (timestampList == null) {
                Log.e(TAG, "setTimestampList with null list");
                return;
            }

            Log.i(TAG, "setTimestampList with count: " + timestampList.size());
            mTimestampList = timestampList;

            // Pages still alive get their date updated in place before notifyDataSetChanged, and
            // positions beyond the new list length are skipped.
            if (mMapHistoricalPages != null) {
                for (Map.Entry<Integer, HistoricalPage> entry : mMapHistoricalPages.entrySet()) {
                    int position = entry.getKey();
                    if (position >= 0 && position < mTimestampList.size()) {
                        entry.getValue().setDate(mDateType, mTimestampList.get(position));
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i(TAG,"instantiateItem: " + position);
            View view = null;
            if (mTimestampList == null||
                    mTimestampList.isEmpty() ||
                    position < 0 ||
                    position >= mTimestampList.size()) {
                Log.e(TAG, "Wrong position or date list!");
            } else {
                // Each page is built with the current date type and price, then added to the
                // container and recorded under its position.
                HistoricalPage historicalPage = new HistoricalPage(HistoricalActivity.this, container, mElectricPrice);
                historicalPage.setDate(mDateType, mTimestampList.get(position));
                historicalPage.refresh();

                view = historicalPage.getView();

                container.addView(view);

                if (mMapHistoricalPages == null) {
                    mMapHistoricalPages = new HashMap<Integer, HistoricalPage>();
                }

                mMapHistoricalPages.put(position, historicalPage);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.i(TAG, "destroyItem: " + position);
            container.removeView((View) object);
            // Keeps the map limited to pages that are still attached to the container.
            mMapHistoricalPages.remove(position);
        }

        @Override
        public int getCount() {
            return mTimestampList == null? 0:mTimestampList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The object returned by instantiateItem is the page view itself, so an identity
            // comparison is enough.
            return obj == view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as gone on notifyDataSetChanged, so the pager
            // destroys all pages and recreates them from the new list.
            return POSITION_NONE;
        }

        private void onPageSelected(int position) {
            if (mTimestampList == null ||
                    mTimestampList.isEmpty() ||
                    position < 0 ||
                    position >= mTimestampList.size()) {
                Log.e(TAG, "Wrong position or device list! position: "+ position);
            } else {
                // Starts the data request whose reply arrives in showHistoricalData, and refreshes
                // the cached page at once if it exists.
                mActionListener.loadHistoricalData(mDateType, mTimestampList.get(position));

                if (mMapHistoricalPages != null) {
                    HistoricalPage historicalPage = mMapHistoricalPages.get(position);
                    if (historicalPage != null) {
                        historicalPage.refresh();
                    }
                }
            }
        }

        private HistoricalPage getHistoricalPage(int position) {
            HistoricalPage historicalPage = null;
            if (mMapHistoricalPages == null ||
                    mMapHistoricalPages.isEmpty() ||
                    position < 0 || position >= mTimestampList.size()) {
                Log.e(TAG, "Wrong position or device map! position: "+ position);
            } else {
                if (mMapHistoricalPages.containsKey(position)) {
                    historicalPage = mMapHistoricalPages.get(position);
                }
            }
            return historicalPage;
        }

        private long getTimestamp(int position) {
            // 0 is the no-timestamp value that showHistoricalData and setPreviousHistoricalData
            // check for.
            long timestamp = 0;
            if (mTimestampList == null ||
                    mTimestampList.isEmpty() ||
                    position < 0 ||
                    position >= mTimestampList.size()) {
                Log.e(TAG, "Wrong position or device list when get timestamp ! position: "+ position);
            } else {
                timestamp = mTimestampList.get(position);
            }

            return timestamp;
        }
    }
}
