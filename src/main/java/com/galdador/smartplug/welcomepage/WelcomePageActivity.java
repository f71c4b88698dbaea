/*
 * Runs a looping welcome carousel and then hands off to login. onCreate reads parallel lists of
 * image and text resource IDs from the launching Intent. getFragments wraps them with a copy of
 * the last page at the head and of the first page at the tail, and onPageScrollStateChanged jumps
 * off those copies without animation so swiping never hits an end. A Handler-posted runnable
 * advances one page every AUTO_SWIPE_DURATION ms and is re-posted after each page change or touch.
 * The ViewPager's scroller is swapped by reflection so scroll speed can be set, and the radio
 * buttons and dot icons are kept in step with the real page.
 */
package com.galdador.smartplug.welcomepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.R;
import com.galdador.smartplug.account.SmartPlugAccountApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WelcomePageActivity extends AppCompatActivity {
    private static final String TAG = WelcomePageActivity.class.getSimpleName();

    //config
    public static final String EXTRA_CUSTOMIZE_LOGO = "com.galdador.aop.customize_logo";
    /**
     * Keys for the Intent extras: LOGO_IMG and LOGO_TXT carry integer lists of image and text
     * resource IDs, one pair per page, and the LOGO extra above is an int passed on to login (0
     * when absent).
     */
    public static final String EXTRA_CUSTOMIZE_LOGO_IMG = "com.galdador.aop.customize_logo_img";
    public static final String EXTRA_CUSTOMIZE_LOGO_TXT = "com.galdador.aop.customize_logo_txt";
    /**
     * Sent with the login request and matched in onActivityResult to forward its result.
     */
    private static final int REQUEST_CODE_WELCOME = 0;

    /**
     * Milliseconds FixedSpeedScroller takes for a page change unless a drag has just shortened it.
     */
    private static final int ANIMATION_DURATION = 2000;     // Animation duration time
    private static final int AUTO_SWIPE_DURATION = 5000;    // auto swipe delay

    @BindView(R.id.viewpager_welcome)
    ViewPager mViewpager;                                    // view pager
    @BindView(R.id.button_welcome)
    TextView mBtn;                                          // sign in button
    @BindView(R.id.radiogroup_welcome)
    RadioGroup mRadioGroup;                                 // radio group
    @BindView(R.id.dot_icon_layout)
    LinearLayout mDotLayout;                                // dot layout

    /**
     * Fragment count including the two wrap copies, so 3 images give 5; 1 image gives 1 and no
     * images give 0.
     */
    private int mPageCount;                                  // for view pager
    private int mLogoWelcome;                                // logo passed to login

    /**
     * One radio button per real page, so index i stands for pager position i + 1.
     */
    private ArrayList<RadioButton> mRadioButtonList = new ArrayList<>();
    private ArrayList<Integer> mImgIDList = new ArrayList<>();
    private ArrayList<Integer> mTxtIDList = new ArrayList<>();

    private PagerAdapter mPagerAdapter;
    /**
     * Null until setViewPagerScroller succeeds; only the looping path sets it.
     */
    private FixedSpeedScroller mScroller;

    private Handler mMyHandler = new Handler();
    /**
     * Moves one page forward with animation. It only fires once per post, so the loop keeps going
     * because onPageSelected posts it again after each change.
     */
    private Runnable mAutoSwipeRunnable = new Runnable() {      // make view pager auto scroll
        @Override
        public void run() {
            if (mPageCount > 1) {
                mViewpager.setCurrentItem(mViewpager.getCurrentItem() + 1, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page);

        Intent mIntent = getIntent();
        // Both lists are read at the same indices by getFragments, so the text list needs at least
        // as many entries as the image list.
        mImgIDList = mIntent.getIntegerArrayListExtra(EXTRA_CUSTOMIZE_LOGO_IMG);
        mTxtIDList = mIntent.getIntegerArrayListExtra(EXTRA_CUSTOMIZE_LOGO_TXT);
        mLogoWelcome = mIntent.getIntExtra(EXTRA_CUSTOMIZE_LOGO, 0);

        ButterKnife.bind(this);
        initViewPager();

        // First auto swipe; later ones are scheduled by the page and touch listeners.
        mMyHandler.postDelayed(mAutoSwipeRunnable, AUTO_SWIPE_DURATION);   // start auto swipe runnable
    }

    /*
        initial view pager
     */
    private void initViewPager() {

        List<Fragment> fragments = getFragments();
        // Must be set before initButton, which sizes the radio group from it.
        mPageCount = fragments.size();
        initButton();
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        mViewpager.setAdapter(mPagerAdapter);

        // Only a multi-page set gets the wrap copies, so listeners and the custom scroller are
        // installed only here.
        if (mPageCount > 1) {
            setViewPagerScroller();
            mViewpager.addOnPageChangeListener(new OnPageChangeListener());
            mViewpager.setOnTouchListener(new OnTouchListener());
            // Position 0 holds the copy of the last page, so the first real page sits at 1.
            mViewpager.setCurrentItem(1);   // current pager start at 1, because have Last Pager in head
            mBtn.setText(R.string.sign_in);
        } else {
            mBtn.setText(R.string.sign_in);
        }
    }

    /*
        refresh dot view
     */
    private void refreshDotView(int position) {
        mDotLayout.removeAllViews();

        // Maps a wrap copy to the real page it shows: with mPageCount = 5, position 0 becomes 3
        // and position 4 becomes 1.
        if (position == 0) {
            position = mPageCount - 2;
        } else if (position == mPageCount - 1) {
            position = 1;
        }

        Typeface iconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        LayoutInflater inflater = getLayoutInflater();

        // One dot per real page; dot i is highlighted when it matches pager position i + 1.
        for (int i = 0; i < mPageCount - 2; i++) {
            View view = inflater.inflate(R.layout.dot, null);
            TextView icon = (TextView) view.findViewById(R.id.icon);
            icon.setTypeface(iconFont);

            if ((i + 1) == position) {
                icon.setText(R.string.icon_pagination_1);
            } else {
                icon.setText(R.string.icon_pagination_4);
            }

            mDotLayout.addView(view);
        }
    }

    /*
        set head/tail for view pager
     */
    private List<Fragment> getFragments() {

        // With m = 3 the list is [p3, p1, p2, p3, p1], each built with its 1-based page number and
        // the total m.
        List<Fragment> fragments = new ArrayList<>();
        int m = mImgIDList.size();

        if (m > 1) {
            fragments.add(WelcomeViewpagerFragment.newInstance(mImgIDList.get(m - 1), mTxtIDList.get(m - 1), m, m));
            for (int i = 0; i < m; i++) {
                fragments.add(WelcomeViewpagerFragment.newInstance(mImgIDList.get(i), mTxtIDList.get(i), (i + 1), m));
            }
            fragments.add(WelcomeViewpagerFragment.newInstance(mImgIDList.get(0), mTxtIDList.get(0), 1, m));

        } else if (m == 1) {
            // A single page gets no copies, so the carousel does not loop.
            fragments.add(WelcomeViewpagerFragment.newInstance(mImgIDList.get(0), mTxtIDList.get(0), 1, 1));
        }

        return fragments;
    }

    /*
        initial button
     */
    private void initButton() {

        if (mPageCount > 1) {

            // Skips the two wrap copies, so 5 pages give 3 buttons tagged 0 to 2.
            for (int i = 0; i < (mPageCount - 2); i++) {
                final RadioButton tempButton = new RadioButton(this);
                tempButton.setTag(i);
                tempButton.setGravity(Gravity.CENTER);
                mRadioButtonList.add(tempButton);
                tempButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is shifted by one to reach the real page past the head copy, and
                        // the jump is not animated.
                        mViewpager.setCurrentItem((Integer) tempButton.getTag() + 1, false);
                    }
                });
                mRadioGroup.addView(tempButton);
            }
            mRadioButtonList.get(0).setChecked(true);

        } else {
            // With zero or one page there is nothing to choose between.
            mRadioGroup.setVisibility(View.GONE);
        }
    }

    /*
        utils method use Java Reflection Get View Pager's mScroller field modify it to slowly scrolling
     */
    private void setViewPagerScroller() {
        try {
            // Replaces ViewPager's private scroller so every page scroll uses FixedSpeedScroller's
            // duration. If the field can't be found or set, the stack trace is printed and the
            // default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            mScroller = new FixedSpeedScroller(mViewpager.getContext(), new AccelerateInterpolator());
            scroller.set(mViewpager, mScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @OnClick(R.id.button_welcome)
    public void onClick() {
        new SmartPlugAccountApi()
                .setContext(getApplicationContext())
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                .login(REQUEST_CODE_WELCOME, mLogoWelcome);
        // Closes the welcome screen right after the login request is started.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending auto swipe from running after the activity is gone.
        mMyHandler.removeCallbacks(mAutoSwipeRunnable);
        mMyHandler = null;

        super.onDestroy();
    }

    /**
     * Pauses auto swipe while a finger is down and restarts the delay on release.
     */
    private class OnTouchListener implements View.OnTouchListener {
        float startX;
        float endX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mMyHandler.removeCallbacks(mAutoSwipeRunnable);
                    startX = event.getX();

                    break;

                case MotionEvent.ACTION_UP:
                    endX = event.getX();

                    // A drag that moved horizontally settles in 200 ms instead of the slow
                    // auto-swipe speed. This listener runs before the ViewPager's own touch
                    // handling, so the shorter duration is already set when the settle scroll
                    // starts.
                    if (endX - startX != 0){
                        mScroller.setDuration(200);
                    }

                    mMyHandler.postDelayed(mAutoSwipeRunnable, AUTO_SWIPE_DURATION);

                    break;
            }
            // Returning false lets the ViewPager still handle the touch and swipe.
            return false;
        }
    }

    /**
     * Keeps the radio buttons, dots and auto-swipe timer in step with the selected page, and wraps
     * off the copy pages once a scroll stops.
     */
    private class OnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "onPageSelected: " + position);

            // Restores the slow duration after a drag shortened it, ready for the next auto swipe.
            mScroller.setDuration(ANIMATION_DURATION);
            mMyHandler.removeCallbacks(mAutoSwipeRunnable);
            mMyHandler.postDelayed(mAutoSwipeRunnable, AUTO_SWIPE_DURATION);

            // exam:   mPageCount = 4
            //         position   = 0, 1, 2, 3

            if (position == 0) {

                // Head copy shows the last real page; with mPageCount = 5, position 0 checks
                // button 2.
                mRadioButtonList.get(mRadioButtonList.size() - 1).setChecked(true);

            } else if (position == mPageCount - 1) {

                // Tail copy shows the first real page.
                mRadioButtonList.get(0).setChecked(true);

            } else {

                mRadioButtonList.get(position - 1).setChecked(true);

            }

            refreshDotView(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.i(TAG, "" + state);
            // State 0 is idle, so the jump happens only after the scroll animation ends.
            if (state == 0) {
                if (mViewpager.getCurrentItem() == 0) {
                    // Non-animated jump from the head copy to the real last page: with 5 pages, 0
                    // becomes 3.
                    mViewpager.setCurrentItem(mPageCount - 2, false);
                } else if (mViewpager.getCurrentItem() == mPageCount - 1) {
                    // Jump from the tail copy to the real first page at 1.
                    mViewpager.setCurrentItem(1, false);
                } else {
                    mMyHandler.removeCallbacks(mAutoSwipeRunnable);
                    mMyHandler.postDelayed(mAutoSwipeRunnable, AUTO_SWIPE_DURATION);
                }
            }
        }
    }

    /**
     * Scroller that ignores any duration it is given and always uses mDuration, which the touch
     * and page listeners change.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = ANIMATION_DURATION;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is dropped in favour of mDuration.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setDuration(int time) {
            mDuration = time;
        }
    }

    /**
     * Serves the prebuilt fragment list in order, copies included.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public MyPagerAdapter(FragmentManager supportFragmentManager, List<Fragment> frg) {
            super(supportFragmentManager);
            fragments = frg;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Stops auto swipe before finishing so the runnable can't fire on a closing activity.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        mMyHandler.removeCallbacks(mAutoSwipeRunnable);
        finish();
    }

    /**
     * Collect result from the login request
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request's result is passed back to this activity's caller; other request
        // codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_WELCOME:
                finishWithResult(resultCode);
                break;
            default:
                break;
        }
    }

}
