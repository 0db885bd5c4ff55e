/*
 * A full-screen pager overlay with a blank page 0, an optional enable-ambient page and an exit
 * page. Making it visible rebuilds the adapter, checks whether the current live wallpaper comes
 * from this app's package, and records whether the hosting WearWidgetActivity already has ambient
 * on. Together those two flags decide whether the ambient page exists. It opens on page 1, and
 * swiping back to page 0 hides it again. Hiding removes the listener and adapter.
 */
package com.lorraren.wear;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.activity.ConfirmationActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lorraren.R;
import com.lorraren.common.WearActionButton;

public class OverlayView extends ViewPager {
    private static final String TAG = "OverlayView";
    private static final boolean DOLOG = WearApp.DEBUG_BUILD;
    private OverlayAdapter adapter;
    /**
     * Cached across instantiateItem calls so each button is built and added once, and cleared
     * again by destroyItem.
     */
    private WearActionButton ambientView, dismissView;
    /**
     * True when the active live wallpaper's package equals this app's package; getCount and
     * instantiateItem read it.
     */
    private boolean watchFaceActive;
    /**
     * Snapshot taken when the overlay is shown; it does not follow later ambient changes while
     * visible.
     */
    private boolean ambientEnabledAtShow;
    
    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (DOLOG) Log.d(TAG, "constructor");
        setBackgroundResource(R.color.dismiss_overlay_bg);
        setClickable(true);
        // Goes through the overridden setVisibility, so the pager starts with a null adapter and
        // no page listener.
        setVisibility(GONE);
    }

    /**
     * Notifies the adapter because getCount depends on this flag; an unchanged value triggers
     * nothing.
     */
    private void setWatchFaceActive (boolean newValue) {
        if (newValue != watchFaceActive) {
            watchFaceActive = newValue;
            if (adapter != null) 
                adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void setVisibility (int visibility) {
        // Reset first so the flag ends false when hiding or when no live wallpaper is set.
        setWatchFaceActive(false);
        if (visibility == VISIBLE) {
            WallpaperManager wallMgr = WallpaperManager.getInstance(getContext());
            // getWallpaperInfo returns null when the current wallpaper is a static image, which
            // leaves watchFaceActive false.
            WallpaperInfo wallInfo = wallMgr.getWallpaperInfo();
            if (wallInfo != null) {
                ComponentName activeWatchFace = wallInfo.getComponent();
                setWatchFaceActive(activeWatchFace.getPackageName()
                                                  .equals(getContext()
                                                          .getPackageName()));
            }
            ambientEnabledAtShow = getContext() instanceof WearWidgetActivity
                    && ((WearWidgetActivity) getContext()).ambientEnabled;
            // A new adapter on every show, so getCount and the page mapping pick up the flags just
            // read.
            adapter = new OverlayAdapter();
            setOnPageChangeListener(new OnPageChangeListener() {
                
                @Override
                public void onPageSelected(int column) {
                    if (DOLOG) Log.d(TAG, "onPageSelected [column: "+column+"]");
                    // Page 0 is the blank page; landing on it hides the overlay, which re-enters
                    // this method with GONE.
                    if (column == 0)
                        setVisibility(GONE);
                }
                
                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }
                
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            
        } else {
            setOnPageChangeListener(null);
            adapter = null;
        }
        
        // Runs on both paths: the new adapter on show, null on hide. Page 1 is selected so the
        // overlay opens one swipe past the blank page.
        setAdapter(adapter);
        setCurrentItem(1);
        // The view becomes visible only after the adapter and page are in place.
        super.setVisibility(visibility);
    }
    
    public class OverlayAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Page 0 is always empty. The ambient page is left out while our watch face is active
            // or ambient is already enabled, so the pages are the empty one and exit, 2 in all.
            return watchFaceActive || ambientEnabledAtShow ? 2 : 3;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int page) {
            // Page 0 yields null and adds no view, so it shows only the overlay background.
            Object rval = null;
            if (DOLOG) Log.d(TAG, "instantiateItem [page: "+page+"]");
            switch (page) {
            case 0:
                break;
            default:
                // Outside a WearWidgetActivity every page returns null and shows nothing.
                if (getContext() instanceof WearWidgetActivity) {
                    final WearWidgetActivity activity = (WearWidgetActivity) getContext();
                    // Maps page to slot. With the ambient page left out, page 1 maps to slot 2
                    // (exit); otherwise page 1 is ambient and page 2 exit. Example:
                    // watchFaceActive true, count 2, page 1 → 2 → dismissView.
                    switch (watchFaceActive || ambientEnabledAtShow ? page+1 : page) {
                    case 1:
                        if (ambientView == null) {
                            ambientView = new WearActionButton (getContext());
                            ambientView.setIcon(R.drawable.ic_full_standby);
                            ambientView.setLabel(R.string.enable_ambient);
                            ambientView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setAmbient(activity);
                                }
                            });
                            // Added to the pager only when first built; a cached button is
                            // returned without adding it again.
                            viewGroup.addView(ambientView);
                        }
                        rval = ambientView;
                        break;
                    case 2:
                        if (dismissView == null) {
                            dismissView = new WearActionButton (getContext());
                            dismissView.setIcon(R.drawable.ic_full_cancel);
                            dismissView.setLabel(R.string.exit);
                            dismissView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Exit finishes the hosting activity, not just the overlay.
                                    if (getContext() instanceof Activity)
                                        ((Activity)getContext()).finish();
                                }
                            });
                            viewGroup.addView(dismissView);
                        }
                        rval = dismissView;
                        break;
                    }
                }
                break;
            }
            
            return rval;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int page, Object o) {
            // Only drops the cached button shown on this page, so the next instantiateItem
            // builds a new one.
            if (o == ambientView)
                ambientView = null;
            else if (o == dismissView)
                dismissView = null;
        }

        /**
         * Turns ambient on in the activity, shows the system success confirmation with the
         * ambient-enabled message, then hides the overlay.
         */
        private void setAmbient(WearWidgetActivity activity) {
            activity.enableAmbient();
            Intent intent = new Intent(activity, ConfirmationActivity.class);
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 
                    ConfirmationActivity.SUCCESS_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                    activity.getString(R.string.ambient_enabled));
            activity.startActivity(intent);

            // Handler() binds to the looper of the thread running the click, so the hide runs
            // there 250 ms later.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    setVisibility(GONE);
                }
            }.sendEmptyMessageDelayed(0, 250);
        }
    }
}
