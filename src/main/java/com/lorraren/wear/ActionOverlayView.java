/*
 * Full-screen paging overlay that offers an ambient-mode button and an exit button over the widget
 * activity. Calling setVisibility(VISIBLE) reads the current wallpaper and the activity's ambient
 * flag. It then builds a fresh PageAdapter whose page count and page-to-button mapping depend on
 * those flags and on the platform version. Hiding the overlay drops the adapter, the listener and
 * the cached buttons. Before N a blank page 0 sits to the left of the buttons, and swiping back to
 * it hides the overlay; on N and later there is a single page.
 */
package com.lorraren.wear;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.lorraren.common.ActionItemView;

import name.raltelio.common.BaseApp;

public class ActionOverlayView extends ViewPager {
    private static final BaseApp.LogFlag debug = WearApp.DOLOG;

    private ActionItemView ambientButton, exitButton;
    /**
     * True only while shown and the current live wallpaper belongs to this app's own package;
     * recomputed on every setVisibility call.
     */
    private boolean watchFaceActive;
    /**
     * Snapshot of the activity's ambientEnabled taken when the overlay is shown; it is not
     * refreshed while the overlay stays visible.
     */
    private boolean ambientEnabledAtShow;

    public class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Before N, one blank page plus the exit page, plus the ambient page when neither flag
            // is set. For example, both flags false gives 3 pages, and watch face active gives 2.
            if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.N)
                return 1;
            else
                return (watchFaceActive || ambientEnabledAtShow) ? 2 : 3;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int page) {
            View view = null;
            if (debug.value) Log.d("OverlayView", "instantiateItem [page: " + page + "]");
            // Before N, page 0 is the blank swipe-away page: no view is added for it, and
            // selecting it hides the overlay through the page-change listener.
            if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N && page == 0) return null;
            if (getContext() instanceof WearWidgetActivity) {
                final WearWidgetActivity activity = (WearWidgetActivity)getContext();
                // skip the ambient button's page when it is not offered
                if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.N || watchFaceActive || ambientEnabledAtShow) page += 1;
                // Worked mapping: before N with the watch face active, position 1 becomes 2 and
                // shows the exit button; on N, position 0 becomes 1 and shows the ambient button.
                switch(page) {
                    case 1:
                        // Each button is built and added to the container only once, then reused
                        // until destroyItem or hiding the overlay clears the field.
                        if (ambientButton == null) {
                            ambientButton = new ActionItemView(getContext());
                            ambientButton.setIcon(R.drawable.ic_full_standby);
                            ambientButton.setLabel(R.string.enable_ambient);
                            ambientButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enableAmbientMode(activity);
                                }
                            });
                            container.addView(ambientButton);
                        }
                        view = ambientButton;
                        break;
                    case 2:
                        if (exitButton == null) {
                            exitButton = new ActionItemView(getContext());
                            exitButton.setIcon(R.drawable.ic_full_cancel);
                            exitButton.setLabel(R.string.exit);
                            exitButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getContext() instanceof Activity)
                                        ((Activity)getContext()).finish();
                                }
                            });
                            container.addView(exitButton);
                        }
                        view = exitButton;
                        break;
                }
            }
            return view;
        }

        /**
         * Turns ambient on in the activity and shows the system success animation. It then hides
         * the overlay 250 ms later through a Handler bound to the looper of the thread running the
         * click.
         */
        private void enableAmbientMode(WearWidgetActivity context) {
            context.enableAmbient();
            Intent intent = new Intent(context, ConfirmationActivity.class);
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.SUCCESS_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                    context.getString(R.string.ambient_enabled));
            context.startActivity(intent);
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    setVisibility(GONE);
                }
            }.sendEmptyMessageDelayed(0, 250);
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            // Matches the raw adapter position and only clears the cached field, so the next
            // instantiateItem for that position builds a new button.
            switch(page) {
                case 1: ambientButton = null; break;
                case 2: exitButton = null; break;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }
    }

    private PageAdapter pageAdapter;

    /**
     * Starts hidden; being clickable makes the overlay consume touches so they do not reach the
     * views beneath it.
     */
    public ActionOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (debug.value) Log.d("OverlayView", "constructor");
        setBackgroundResource(R.color.dismiss_overlay_bg);
        setClickable(true);
        setVisibility(GONE);
    }

    /**
     * Notifies the adapter only on an actual change, so getCount is re-read by the pager.
     */
    private void setWatchFaceActive(boolean active) {
        if (active != watchFaceActive) {
            watchFaceActive = active;
            if (pageAdapter != null)
                pageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Reset first so a value from an earlier showing never carries over; when getWallpaperInfo
        // returns null it stays false.
        setWatchFaceActive(false);
        if (visibility == VISIBLE) {
            WallpaperInfo wp = WallpaperManager.getInstance(getContext()).getWallpaperInfo();
            if (wp != null)
                setWatchFaceActive(wp.getComponent().getPackageName().equals(getContext().getPackageName()));
            ambientEnabledAtShow = getContext() instanceof WearWidgetActivity
                    && ((WearWidgetActivity)getContext()).ambientEnabled;
            // A new adapter per showing, so the page count reflects the flags just read.
            pageAdapter = new PageAdapter();
            if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N) {
                setOnPageChangeListener(new OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int page) {
                        if (debug.value)
                            Log.d("OverlayView", "onPageSelected [column: " + page + "]");
                        if (page == 0)
                            setVisibility(GONE);
                    }

                    @Override
                    public void onPageScrolled(int page, float offset, int pixelOffset) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        } else {
            // Hiding clears the listener, the cached buttons and the adapter, so the next showing
            // rebuilds everything; setAdapter below then receives null.
            if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N)
                setOnPageChangeListener(null);
            ambientButton = exitButton = null;
            pageAdapter = null;
        }
        setAdapter(pageAdapter);
        if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N)
            setCurrentItem(1);
        super.setVisibility(visibility);
    }
}
