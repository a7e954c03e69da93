/*
 * Shows three pages, built by RGBFragment, WarmWhiteColdWhiteFragment and WhiteFragment, in a
 * pager with swiping turned off. Three image buttons change the page through
 * updateButtonSelection, which moves the pager and dims the unselected buttons. The start page is
 * the first light type found switched on, checked in RGB, warm/cold, white order. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, tells every fragment the adapter has
 * created to refresh its on/off button. On start the activity also checks for a Bluetooth adapter
 * and ends the process if there is none.
 */
package pl.zendano.ledcontroller;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import pl.zendano.ledcontroller.logic.ApplicationController;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.logic.SystemRequirementsUtils;
import pl.zendano.ledcontroller.view.ExtendedViewPager;

public class MainTabbedActivity extends BaseActivity {

    /**
     * Page count; it sizes the adapter's fragment array and is returned by getCount.
     */
    private static int TAB_PAGES = 3;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ExtendedViewPager mViewPager;

    private ImageButton mRgbPageButton;
    private ImageButton mWwCwPageButton;
    private ImageButton mWhitePageButton;

    /**
     * Runs on each switched-on change broadcast. Slots stay null until the adapter has created
     * that page, so they are skipped, and each stored fragment must be a BaseLightFragment for the
     * cast to succeed.
     */
    private BroadcastReceiver mOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Fragment fragment : mSectionsPagerAdapter.fragments) {
                if (fragment != null) {
                    ((BaseLightFragment) fragment).updateOnOffButtonOnView();
                }
            }
            // Requests a redraw of the pager after the fragments have updated their views.
            mViewPager.invalidate();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabbed);

        // Create the adapter that will return a fragment for each of the three primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mRgbPageButton = findViewById(R.id.rgbPageButton);
        mWwCwPageButton = findViewById(R.id.warmWhiteColdWhitePageButton);
        mWhitePageButton = findViewById(R.id.whitePageButton);

        mViewPager = findViewById(R.id.container);
        // With swiping off, pages change only through setCurrentItem, which is called from the
        // buttons and on start.
        mViewPager.setSwipingEnabled(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the button highlighting in step with any page change.
                updateButtonSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // page change buttons on tabs
        mRgbPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Button indices match the adapter positions: 0 RGB, 1 warm/cold, 2 white.
                updateButtonSelection(0);
            }
        });
        mWwCwPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateButtonSelection(1);
            }
        });
        mWhitePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateButtonSelection(2);
            }
        });

        // Example: RGB off and warm/cold on gives 1. RGB on gives 0 whatever the others are, and
        // all off also falls back to 0.
        int initialPage = 0;
        if (!mApplicationController.isLightsOn(LightType.RGB)) {
            if (mApplicationController.isLightsOn(LightType.WarmWhiteColdWhite)) {
                initialPage = 1;
            } else if (mApplicationController.isLightsOn(LightType.White)) {
                initialPage = 2;
            }
        }
        updateButtonSelection(initialPage);
        mViewPager.setCurrentItem(initialPage);

        // devices button
        final ImageButton devicesButton = findViewById(R.id.devicesButton);
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(MainTabbedActivity.this, DevicesActivity.class);
                MainTabbedActivity.this.startActivity(intent);
            }
        });
        // Shows a dialog only when the device has no Bluetooth adapter; onCreate goes on to
        // register the receiver in either case.
        checkPrequisites();

        // Registered here and unregistered in onDestroy, so the two must stay paired.
        registerReceiver(mOnOffReceiver, new IntentFilter(ApplicationController.LIGHT_TYPE_SWITCHED_ON_CHANGED));
    }

    /**
     * Sets the page first, then gives the selected button full opacity and the other two half
     * opacity.
     */
    private void updateButtonSelection(final int position) {
        mViewPager.setCurrentItem(position);
        mRgbPageButton.setAlpha(position == 0 ? 1f : 0.5f);
        mWwCwPageButton.setAlpha(position == 1 ? 1f : 0.5f);
        mWhitePageButton.setAlpha(position == 2 ? 1f : 0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mOnOffReceiver);
    }

    private void checkPrequisites() {
        // getDefaultAdapter returns null when the device has no Bluetooth hardware.
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainTabbedActivity.this);
            alertBuilder.setTitle(R.string.error);
            alertBuilder.setMessage(R.string.bluetooth_unavailable);
            alertBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both the OK button and cancelling the dialog end the process, so the app
                    // cannot be used without Bluetooth.
                    System.exit(0);
                }
            });
            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    System.exit(0);
                }
            });

            final AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_tabbed, menu);
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        // The settings item is reported as handled but does nothing else; all other items go to
        // the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Permission results are handed to the shared utility together with this activity.
        SystemRequirementsUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Keeps each fragment it creates so the on/off receiver can reach them. The switch cases must
     * cover all TAB_PAGES positions.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * One slot per position. getItem fills a slot once, and instantiateItem overwrites it with
         * whatever instance the manager returns.
         */
        private Fragment[] fragments = new Fragment[TAB_PAGES];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // A position outside 0–2 throws on the array index. Each page is created once, and
            // later calls return the cached instance.
            if (fragments[position] == null) {
                switch (position) {
                    case 0:
                        fragments[position] = RGBFragment.newInstance(0);
                        break;
                    case 1:
                        fragments[position] = WarmWhiteColdWhiteFragment.newInstance();
                        break;
                    case 2:
                        fragments[position] = WhiteFragment.newInstance();
                        break;
                }
            }
            return fragments[position];
        }

        /**
         * After a rotation the fragment manager restores the pages without calling getItem, so
         * the array keeps whichever instance the pager really shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return TAB_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            // Fixed labels per position; any other position gives null.
            switch (position) {
                case 0:
                    title = "SECTION 1";
                    break;
                case 1:
                    title = "SECTION 2";
                    break;
                case 2:
                    title = "SECTION 3";
                    break;
            }
            return title;
        }

        public Fragment[] getFragments() {
            // Returns the array itself, not a copy, so callers see later changes to its slots.
            return fragments;
        }
    }

}
