/*
 * Hosts a swipeable pager of app widgets for one selected device, with one widget per page, tab
 * labels, and a lower action bar to move, replace, configure or delete the current widget.
 * setDevice builds a WidgetPagerAdapter that loads the device's saved widget ID list into
 * widgetInfo. instantiateItem creates or reuses one frame per widget ID in frames, and
 * onPageSelected attaches the host view only on the current page, detaching it from the page it
 * leaves. Adding, replacing and configuring launch activities with request codes 0, 1 and 2, and 5
 * for the bind prompt; onActivityResult finishes them using newWidgetIndex, newWidgetInfo and
 * oldWidgetInfo, which are set before each launch. How many widgets may be added depends on
 * maxWidgets, which the ownership callbacks fill in.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorraren.WidgetHostWrapper.AppWidgetInfo;
import com.lorraren.appwidgetpicker.AppWidgetPickerActivity;
import com.lorraren.resize.ResizeLayer;
import com.lorraren.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;
import name.raltelio.common.channel.Channel;
import name.raltelio.common.ui.CheatSheet;

/**
 * The fragment itself is the click, page change, touch, key and purchase listener, so every
 * callback reads and writes the same fields declared below.
 */
public class SlidingTabsWidgetFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener,
        View.OnTouchListener, View.OnKeyListener, BaseChannel.IAPListener
{
    private static String TAG = SlidingTabsWidgetFragment.class.getSimpleName();
    private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;
    /**
     * Static, so other classes can read it without an instance; it is true between onStart and
     * onStop.
     */
    public static boolean isVisible = false;

    /**
     * Constant true, so in updateLowerActionBar only the action bar's layout height decides the
     * extra margin.
     */
    private static final boolean IS_LG = true;

    private Context appContext;

    private View layoutRoot;
    private ViewPager viewPager;
    private WidgetPagerAdapter adapter;
    private SlidingTabLayout slidingTabLayout;
    private ImageButton moveLeftBtn;
    private ImageButton moveRightBtn;
    private ImageButton chooserBtn;
    private ImageButton configureBtn;
    private ImageButton deleteBtn;
    private ResizeLayer resizeLayer;
    private RelativeLayout progress = null;

    private Channel channel = null;
    /**
     * Null means the widget limit is unknown; getMaxWidgets then starts an ownership check and the
     * IAP callbacks fill this in later.
     */
    public Float maxWidgets = null;

    private SharedPreferences settings;

    /**
     * Page order: the index in this list is the pager position, and saveWidgetList stores the IDs
     * in this order for deviceKey.
     */
    private List<AppWidgetInfo> widgetInfo = new ArrayList<>();
    /**
     * Frames keyed by app widget ID, so a widget keeps its frame when pages are reordered; each
     * frame holds at most the one host view attached by onPageSelected.
     */
    private SparseArray<ViewGroup> frames = new SparseArray<>();

    /**
     * Set by the WidgetPagerAdapter constructor and used as the key for the saved widget list and
     * for the service refresh.
     */
    String deviceKey;

    /**
     * Target page for the widget being added or replaced; setDevice also uses it to choose the
     * first page to show, and -1 clamps to page 0.
     */
    int newWidgetIndex = -1;
    /**
     * The widget currently being set up; onActivityResult reads its ID when the result carries no
     * data.
     */
    AppWidgetInfo newWidgetInfo = null;
    /**
     * The widget being replaced or configured; it stays null for a plain add, which is how the
     * cancel path tells the cases apart.
     */
    AppWidgetInfo oldWidgetInfo = null;
    private WidgetHostWrapper host = null;
    /**
     * Maps a widget ID to its original request code while the system bind prompt is showing, so
     * the flow can resume when request code 5 returns.
     */
    private SparseIntArray bindRequests = new SparseIntArray();

    /**
     * Position whose host view is currently attached, or -1 when none; onPageSelected does nothing
     * when it already equals the new position.
     */
    private int oldPosition = -1;
    /**
     * Page saved in onPause and reattached in onResume; finishSetAppWidget also points it at a
     * replaced widget.
     */
    private int stoppedPosition = 0;
    /**
     * Becomes true once instantiateItem has attached a widget; before that, onResume does not
     * attach anything.
     */
    private boolean firstWidgetAdded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeps this instance and its fields when the activity is recreated, so the widget list
        // and frames are not rebuilt from scratch.
        setRetainInstance(true);

        appContext = getActivity().getApplicationContext();
        settings = WidgetApp.getSharedPrefs(appContext);

        channel = Channel.getInstance();
        // Passes this fragment as listener, so onIAPInitialized and the ownership callbacks arrive
        // here.
        channel.initializeIAP(getActivity(), this);

        return inflater.inflate(R.layout.fragment_widgets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (DOLOG.value) Log.d(TAG, "onViewCreated");

        final Resources res = getActivity().getResources();

        // Shared host; onStart and onStop start and stop its listening, and onPageSelected takes
        // the views it creates.
        host = WidgetHostWrapper.getInstance(getActivity());

        // Layer that hosts the widget resize frames
        resizeLayer = (ResizeLayer) view.findViewById(R.id.drag_layer);

        // Progress panel
        progress = (RelativeLayout) view.findViewById(R.id.progress);

        // Sliding tabs with text labels for each page
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // Page changes are reported through the tab layout, which forwards them to onPageSelected
        // and onPageScrollStateChanged.
        slidingTabLayout.setOnPageChangeListener(this);
        slidingTabLayout.setDividerColors(res.getColor(R.color.tab_divider));
        slidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.tab_selected));
        slidingTabLayout.setBottomBorderColor(res.getColor(R.color.tab_selected));


        // The layout that contains the widget and action buttons on bottom
        layoutRoot = view.findViewById(R.id.layout_root);

        // Initialize the ViewPager
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Touch and back key on the pager are used to dismiss open resize frames before anything
        // else handles them.
        viewPager.setOnTouchListener(this);
        viewPager.setOnKeyListener(this);

        moveLeftBtn = (ImageButton) view.findViewById(R.id.move_left_btn);
        moveLeftBtn.setImageResource(R.drawable.ic_move_left);
        moveLeftBtn.setOnClickListener(this);
        moveLeftBtn.setContentDescription(res.getString(R.string.move_left));
        CheatSheet.setup(moveLeftBtn);

        moveRightBtn = (ImageButton) view.findViewById(R.id.move_right_btn);
        moveRightBtn.setImageResource(R.drawable.ic_move_right);
        moveRightBtn.setOnClickListener(this);
        moveRightBtn.setContentDescription(res.getString(R.string.move_right));
        CheatSheet.setup(moveRightBtn);

        // Widget chooser button
        chooserBtn = (ImageButton) view.findViewById(R.id.pick_widget_btn);
        chooserBtn.setImageResource(R.drawable.ic_now_widgets_white_24dp);
        chooserBtn.setOnClickListener(this);
        chooserBtn.setContentDescription(res.getString(R.string.pick_appwidget));
        CheatSheet.setup(chooserBtn);

        // Widget configure button
        configureBtn = (ImageButton) view.findViewById(R.id.configure_widget_btn);
        // Below Jelly Bean the configure button is hidden; the configure intent and widget binding
        // in onActivityResult are only used from that level up.
        if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.JELLY_BEAN)
        {
            configureBtn.setVisibility(View.GONE);
        } else
        {
            configureBtn.setImageResource(R.drawable.ic_config);
            configureBtn.setOnClickListener(this);
            configureBtn.setContentDescription(res.getString(R.string.configure));
            CheatSheet.setup(configureBtn);
        }

        // Widget delete button
        deleteBtn = (ImageButton) view.findViewById(R.id.delete_widget_btn);
        deleteBtn.setImageResource(R.drawable.ic_delete_white_24dp);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setContentDescription(res.getString(R.string.delete_widget));
        CheatSheet.setup(deleteBtn);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (DOLOG.value) Log.d(TAG, "onStart");

        // Hides the progress panel left visible by startWidgetChooser in case a launch ended
        // without clearing it.
        host.startListening(getActivity());
        progress.setVisibility(View.GONE);
        isVisible = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (DOLOG.value) Log.d(TAG, "onResume");

        // The range check covers the list having shrunk while paused, for example after a delete
        // or a device change.
        if (stoppedPosition >= 0 && stoppedPosition < widgetInfo.size())
        {
            // Reattach the widget on the page that was showing when paused
            if (firstWidgetAdded && !widgetInfo.isEmpty()) onPageSelected(stoppedPosition);

            updateLowerActionBar(stoppedPosition);
        }
    }

    @Override
    public void onPause()
    {
        if (DOLOG.value) Log.d(TAG, "onPause");

        // Remember the current page and release it
        stoppedPosition = viewPager.getCurrentItem();
        // Passing -1 detaches the current host view and clears its context, and no new page is
        // attached.
        onPageSelected(-1);

        super.onPause();
    }

    @Override
    public void onStop()
    {
        if (DOLOG.value) Log.d(TAG, "onStop");

        // Resize frames are removed before the host stops listening, so no resize handles stay
        // over widgets that are not updating.
        resizeLayer.clearAllResizeFrames(true);
        host.stopListening(getActivity());
        isVisible = false;

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        if (DOLOG.value) Log.d(TAG, "onDetach");

        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        if (DOLOG.value) Log.d(TAG, "onDestroy");

        // Detaches every host view and empties frames before the IAP channel is released.
        clearFrames();

        if (channel != null) channel.finalizeIAP();

        super.onDestroy();
    }

    // -- OnClickListener ------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        if (DOLOG.value) Log.d(TAG, "onClick: " + v.getContentDescription());

        AppWidgetInfo thisInfo;
        // Every branch works on the pager's current page, which is also the index into widgetInfo.
        int current = viewPager.getCurrentItem();

        switch (v.getId())
        {
            case R.id.move_left_btn:
                // The swap needs a page to the left; for example, [A,B,C] at page 2 becomes
                // [A,C,B] and shows page 1.
                if (current > 0 && current < widgetInfo.size())
                {
                    thisInfo = widgetInfo.get(current);
                    widgetInfo.set(current, widgetInfo.get(current - 1));
                    widgetInfo.set(current - 1, thisInfo);
                    // The moved widget keeps its frame and attached view because frames are keyed
                    // by ID, so oldPosition follows it to the new index instead of detaching it
                    // and attaching it again.
                    oldPosition = current - 1;
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(current - 1);
                    updateLowerActionBar(current - 1);
                    // Saves the new order and refreshes the service for this device.
                    saveWidgetList();
                }
                break;
            case R.id.move_right_btn:
                // The last page cannot move right; for example, with 3 widgets only pages 0 and 1
                // qualify.
                if (current >= 0 && current < widgetInfo.size() - 1)
                {
                    thisInfo = widgetInfo.get(current);
                    widgetInfo.set(current, widgetInfo.get(current + 1));
                    widgetInfo.set(current + 1, thisInfo);
                    oldPosition = current + 1;
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(current + 1);
                    updateLowerActionBar(current + 1);
                    saveWidgetList();
                }
                break;
            case R.id.pick_widget_btn:
                // current can only reach widgetInfo.size() when the list is empty (page 0 of 0
                // pages), so the button adds a widget; otherwise it replaces the current one under
                // request code 1.
                if (current >= widgetInfo.size())
                {
                    addWidget();
                } else
                {
                    // Replace the current widget
                    newWidgetIndex = viewPager.getCurrentItem();
                    oldWidgetInfo = widgetInfo.get(viewPager.getCurrentItem());
                    startWidgetChooser(1);
                }
                break;
            case R.id.configure_widget_btn:
                if (current < widgetInfo.size())
                {
                    newWidgetIndex = viewPager.getCurrentItem();
                    // newWidgetInfo and oldWidgetInfo point to the same object, so
                    // onActivityResult case 2 can tell whether configuration returned a different
                    // ID.
                    newWidgetInfo = oldWidgetInfo = widgetInfo.get(viewPager.getCurrentItem());

                    if ((oldWidgetInfo != null) && (oldWidgetInfo.providerInfo.configure != null))
                    {
                        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        intent.setComponent(oldWidgetInfo.providerInfo.configure);
                        // A fresh ID is allocated for the configure intent; if the activity
                        // returns that ID, case 2 rebuilds the widget under it, and if it cancels,
                        // the extra ID is released.
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, host.allocateAppWidgetId());
                        try
                        {
                            startActivityForResult(intent, 2);
                        } catch (Exception e)
                        {
                            Log.d(TAG, "Configuration activity not found: " + e);
                            Toast errorToast = Toast.makeText(getActivity(), R.string.configure_error, Toast.LENGTH_SHORT);
                            errorToast.show();
                        }
                    }
                }
                break;
            case R.id.delete_widget_btn:
                deleteWidget(); // Confirm before deletion
                break;
        }
    }

    // -- OnTouchListener ------------------------------------------------------------------------------------------

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only the ACTION_DOWN that dismisses open frames is consumed; every other touch returns
        // false so the pager can still swipe.
        boolean handled = true;
        if (DOLOG.value) Log.v(TAG, "onTouch, action = " + event.getAction());

        // A touch on the pager dismisses any open resize frames
        if (resizeLayer.hasResizeFrames() && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            resizeLayer.clearAllResizeFrames(true);
        } else
        {
            handled = false;
        }

        return handled;
    }

    // -- OnKeyListener ------------------------------------------------------------------------------------------

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean handled = true;

        if (DOLOG.value) Log.v(TAG, "key " + keyCode);

        // Back closes open resize frames first; with no frames open, the key passes on as
        // unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && resizeLayer.hasResizeFrames())
        {
            resizeLayer.clearAllResizeFrames(true);
        } else
        {
            handled = false;
        }

        return handled;
    }
    // -- OnPageChangeListener ------------------------------------------------------------------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int newPosition)
    {
        if (DOLOG.value) Log.d(TAG, "onPageSelected: from " + oldPosition + " to " + newPosition);

        // Selecting the same position again does nothing, which keeps the attached view from being
        // removed and added again.
        if (oldPosition != newPosition)
        {
            // Destroy resources in the old page
            if (oldPosition >= 0 && oldPosition < widgetInfo.size())
            {
                AppWidgetInfo thisInfo = widgetInfo.get(oldPosition);
                if (thisInfo != null)
                {
                    // The old page's host view loses its context and its frame is emptied, so at
                    // most one frame holds a widget view at a time.
                    host.getView(getActivity(), thisInfo.id).setContext(null);
                    ViewGroup widgetFrame = frames.get(thisInfo.id);
                    if (widgetFrame != null)
                    {
                        widgetFrame.removeAllViews();
                    }
                }
            }

            // Updated before the attach attempt, so the early return leaves it at the attached
            // page.
            oldPosition = newPosition;

            // Load resources to support the newly selected page
            if (newPosition >= 0 && newPosition < widgetInfo.size())
            {
                AppWidgetInfo thisInfo = widgetInfo.get(newPosition);
                if (thisInfo != null)
                {
                    ViewGroup widgetFrame = frames.get(thisInfo.id);
                    if (widgetFrame != null)
                    {
                        thisInfo.setupLayout(getActivity());
                        WidgetHostView view = host.getView(getActivity(), thisInfo.id);
                        view.setId(R.id.widget_view);
                        view.resizeLayer = resizeLayer;
                        // The view may still be inside this frame, and adding a view that already
                        // has a parent throws, so it is only added when it is free.
                        if (view.getParent() == null)
                        {
                            widgetFrame.addView(view, thisInfo.layout);
                        }

                        updateLowerActionBar(newPosition);

                        return;
                    }
                }

                // No frame exists yet (the page is not instantiated) or the entry is null, so
                // oldPosition goes back to -1 and a later call for this position, such as from
                // instantiateItem, tries again.
                oldPosition = -1;
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (DOLOG.value) Log.d(TAG, "onPageScrollStateChanged");
        // Any change in scroll state closes the resize frames, so handles never stay on a page
        // that is moving away.
        if (resizeLayer.hasResizeFrames())
        {
            resizeLayer.clearAllResizeFrames(true);
        }
    }

    // -- Supporting methods ------------------------------------------------------------------------------------------

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (DOLOG.value) Log.d(TAG, "onActivityResult: " + requestCode);

        // Without result data, fall back to the ID of the widget being set up
        int appWidgetId = 0;
        if (data == null)
        {
            if (newWidgetInfo != null) appWidgetId = newWidgetInfo.id;
        } else
        {
            appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Cancel during an add removes the placeholder entry and frees its ID. Cancel during a
        // replace or configure keeps the old widget and frees only an ID that differs from it.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            if (oldWidgetInfo == null)
            {
                if (newWidgetInfo != null)
                {
                    if (widgetInfo.remove(newWidgetInfo))
                    {
                        // Remove the new item that didn't resolve
                        adapter.notifyDataSetChanged();
                    }
                    newWidgetInfo = null;
                }
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                {
                    host.deleteAppWidgetId(appWidgetId);
                }
                // With no widgets left, the pager area is hidden and any attached view is
                // released.
                if (widgetInfo.size() == 0)
                {
                    layoutRoot.setVisibility(View.INVISIBLE);
                    onPageSelected(-1);
                }
            } else
            {
                // No changes to adapter or page view
                newWidgetInfo = oldWidgetInfo;

                if (oldWidgetInfo.id != appWidgetId)
                {
                    // Release the newly allocated ID
                    host.deleteAppWidgetId(appWidgetId);
                }
            }

            progress.setVisibility(View.GONE);
            return;
        }

        // Bind the widget, if necessary, for Jelly Bean and up
        boolean needBind = false;
        if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Returning from the bind prompt: the original request code (0, 1 or 2) is restored by
            // widget ID, with 0 as default. needBind stays false, so the bind is not attempted
            // again.
            if (requestCode == 5)
            {
                // Returning from the bind request: restore the original request code
                requestCode = bindRequests.get(appWidgetId, 0);
            } else
            {
                // A configure result with the same ID is already bound; chooser results and
                // configure results with a new ID need binding. For example, configure returning
                // ID 42 for widget 42 skips binding, while 57 binds 57.
                needBind = (requestCode != 2 || newWidgetInfo.id != appWidgetId);
            }

            if (needBind)
            {
                ComponentName provider;
                // For configuration the provider is the one already known from the widget; chooser
                // results carry the provider in the extras.
                if (requestCode == 2)
                {
                    provider = newWidgetInfo.providerInfo.provider;
                } else
                {
                    provider = data.getExtras().getParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER);
                }
                // When binding needs the user's permission, the system prompt is shown and this
                // result stops here; the same method resumes when request code 5 comes back.
                if (!AppWidgetManager.getInstance(appContext).bindAppWidgetIdIfAllowed(appWidgetId, provider))
                {
                    Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                    bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
                    bindRequests.put(appWidgetId, requestCode);
                    startActivityForResult(bindIntent, 5);
                    return;
                }
            }
        }

        // Complete the request
        switch (requestCode)
        {
            // Request 0 adds a widget. Without an adapter no device is chosen, so the activity's
            // devices menu action is run instead.
            case 0: // new widget
                if (adapter == null)
                {
                    // No device selected yet
                    ((MultiWidgetActivity) getActivity()).doMenuAction(R.id.menu_devices);
                } else
                {
                    newWidgetInfo = new AppWidgetInfo(getActivity(), appWidgetId);
                    layoutRoot.setVisibility(View.VISIBLE);
                    // The entry goes into the list before setup, so finishSetAppWidget later finds
                    // newWidgetIndex in range and replaces the entry in place.
                    widgetInfo.add(newWidgetIndex, newWidgetInfo);
                    // Notifies without resetting the adapter; finishSetAppWidget does the full
                    // refresh after configuration.
                    adapter.notifyDataSetChanged(false);
                    viewPager.setCurrentItem(newWidgetIndex);
                    setAppWidget();
                }
                break;
            case 1: // replacement widget
                newWidgetInfo = new AppWidgetInfo(getActivity(), appWidgetId);
                // Stored span preferences for the new ID are removed, so the replacement widget
                // starts without saved span values.
                settings.edit().remove(String.format("widget_%d_%s", newWidgetInfo.id, "h_span"))
                        .remove(String.format("widget_%d_%s", newWidgetInfo.id, "v_span")).apply();
                setAppWidget();
                break;
            case 2: // configuration
                // Configuration may hand back a different ID than the one it was given; in that
                // case the widget is rebuilt under the returned ID.
                if (newWidgetInfo.id != appWidgetId)
                {
                    // Reconfiguration created a new widget ID
                    newWidgetInfo = new AppWidgetInfo(getActivity(), appWidgetId);

                    // Get resizing prefs from the old widget and initialize them for the new
                    if (oldWidgetInfo.isResizable())
                    {
                        // Spans are copied from the old ID's keys to the new ones, with the
                        // widget's own spans as fallback; for example, widget_12_h_span = 3
                        // produces widget_57_h_span = 3.
                        int h = settings.getInt(String.format("widget_%d_%s", oldWidgetInfo.id, "h_span"), oldWidgetInfo.spanX);
                        int v = settings.getInt(String.format("widget_%d_%s", oldWidgetInfo.id, "v_span"), oldWidgetInfo.spanY);
                        settings.edit().putInt(String.format("widget_%d_%s", appWidgetId, "h_span"), h)
                                .putInt(String.format("widget_%d_%s", appWidgetId, "v_span"), v).apply();
                    }
                }
                finishSetAppWidget();
                break;
        }
    }

    private void deleteWidget()
    {
        // The entry is captured when the dialog opens, and the delete removes that object even if
        // the page changes while the dialog is showing.
        final int index = viewPager.getCurrentItem();
        if (index < widgetInfo.size())
        {
            final AppWidgetInfo info = widgetInfo.get(index);

            new WidgetApp.ThemedMaterialDialog.Builder(getActivity())
                    .setTitle(getString(R.string.delete_widget_title))
                    .setMessage(Html.fromHtml(getString(R.string.delete_widget_confo, info.providerInfo.label, adapter.device)))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finishDeleteAppWidget(info);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Cancel leaves the list and the pager unchanged.
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        }
    }

    public void addWidget()
    {
        Log.d(TAG, "addWidget");

        // For two device keys, a second widget is refused with a message, and one of them also
        // offers a button to open a web page.
        if (widgetInfo.size() > 0)
        {
            if ("sony_sw1".equals(deviceKey))
            {
                new WidgetApp.ThemedMaterialDialog.Builder(getActivity())
                        .setMessage(R.string.sony_sw1_multi_widget)
                        .setNegativeButton(R.string.ok, null)
                        .show();
                return;
            } else if ("glass".equals(deviceKey))
            {
                new WidgetApp.ThemedMaterialDialog.Builder(getActivity())
                        .setMessage(R.string.glass_multi_widget)
                        .setNegativeButton(R.string.ok, null)
                        .setPositiveButton(R.string.more_info, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Open a URL on the web
                                Intent ww4gLink = new Intent(Intent.ACTION_VIEW);
                                ww4gLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ww4gLink.setData(Uri.parse("http://widgets.example/glass#multiple"));
                                startActivity(ww4gLink);
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
        }

        // Marks this flow as an add, so a canceled result removes the new entry rather than
        // restoring an old one.
        oldWidgetInfo = null;
        if (widgetInfo.size() < getMaxWidgets())
        {
            // Inserts after the current page, clamped to the list end; for example, 3 widgets with
            // page 1 showing gives 2, and an empty list gives 0.
            newWidgetIndex = Math.min(viewPager.getCurrentItem() + 1, widgetInfo.size());
            startWidgetChooser(0);
        } else
        {
            WidgetApp.showPurchaseDialog(getActivity(), channel);
            // Ask for the current ownership status next time
            maxWidgets = null;
        }
    }

    /**
     * While the limit is unknown this returns 1 after starting a check, so the first widget can
     * always be added and a second one waits for the callback.
     */
    private long getMaxWidgets()
    {
        Log.d(TAG, "getMaxWidgets");

        // If we don't know the count of widgets, ask for ownership verification via the channel
        // and toast the result
        if (maxWidgets == null)
        {
            try
            {
                Toast.makeText(getActivity(), R.string.verify_progress, Toast.LENGTH_SHORT).show();
                // The answer arrives later through onOwnershipChecked, not from this call.
                channel.checkOwnership(getString(R.string.item_code_ww_multi));
            } catch (Exception e)
            {
                // The failure toast is skipped when the list is empty, because the fallback of 1
                // still lets the first add go ahead.
                if (!widgetInfo.isEmpty())
                    Toast.makeText(getActivity(), R.string.verify_fail, Toast.LENGTH_LONG).show();
            }
        } else
        {
            // SW1 only gets a single widget
            if ("sony_sw1".equals(deviceKey))
            {
                return 1;
            } else
            {
                // Math.round on a float returns an int, so infinity or any value beyond int range
                // becomes Integer.MAX_VALUE.
                return Math.round(maxWidgets);
            }
        }
        return 1;
    }

    private void startWidgetChooser(int requestCode)
    {
        if (DOLOG.value) Log.d(TAG, "startWidgetChooser");

        // The ID is allocated before the picker opens; onActivityResult either binds it or deletes
        // it on cancel.
        int appWidgetId = host.allocateAppWidgetId();
        Intent requestIntent = new Intent(getActivity(), AppWidgetPickerActivity.class); // Use the Wearable Widget version

        // Request a new Appwidget
        requestIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // The progress panel stays visible until onActivityResult or finishSetAppWidget hides it.
        progress.setVisibility(View.VISIBLE);
        resizeLayer.clearAllResizeFrames(true);
        // Cleared so a canceled pick does not remove a widget set up earlier.
        newWidgetInfo = null;

        try
        {
            startActivityForResult(requestIntent, requestCode);
        } catch (ActivityNotFoundException e)
        {
            new WidgetApp.ThemedMaterialDialog.Builder(getActivity())
                    .setMessage(R.string.no_widget_chooser)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void setAppWidget()
    {
        if (DOLOG.value) Log.d(TAG, "setAppWidget: " + newWidgetInfo);

        // Nothing happens when the provider info is missing. A widget with a configure activity
        // finishes in onActivityResult case 2; any other widget finishes right away.
        if (newWidgetInfo.providerInfo != null)
        {
            if (newWidgetInfo.providerInfo.configure != null)
            {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(newWidgetInfo.providerInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newWidgetInfo.id);
                try
                {
                    startActivityForResult(intent, 2);
                } catch (Exception e)
                {
                    Log.d(TAG, "Configuration activity not found: " + e);
                    Toast errorToast = Toast.makeText(getActivity(), R.string.configure_error, Toast.LENGTH_SHORT);
                    errorToast.show();
                }
            } else
            {
                // No configuration activity
                finishSetAppWidget();
            }
        }
    }

    // Transfer from newWidgetInfo to the list, or to the saved list for this device
    private void finishSetAppWidget()
    {
        if (DOLOG.value) Log.d(TAG, "finishSetAppWidget: " + newWidgetInfo);

        if (newWidgetInfo.providerInfo != null)
        {
            progress.setVisibility(View.GONE);

            // Deletes the replaced widget's ID only when a different ID took its place; a
            // configure that kept the ID must not free it.
            if (oldWidgetInfo != null && oldWidgetInfo.id != newWidgetInfo.id)
            {
                host.deleteAppWidgetId(oldWidgetInfo.id);
                oldWidgetInfo = null;
            }

            newWidgetInfo.setupLayout(getActivity());
            int newWidgetIndex = this.newWidgetIndex;

            // An in-range index replaces the entry in place, saves the list, resets the pager to
            // show it, and sets stoppedPosition so onResume reattaches the same page.
            if (newWidgetIndex < widgetInfo.size())
            {
                // Replacement for list entry occurred so notify of the data change
                widgetInfo.set(newWidgetIndex, newWidgetInfo);
                saveWidgetList();
                newWidgetInfo = null;
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(newWidgetIndex);
                stoppedPosition = newWidgetIndex;
                host.startListening(getActivity());
            } else
            {
                // Append the widget to the saved list for this device and refresh
                int[] widgetIDs = SettingsActivity.getWidgetList(settings, deviceKey);
                // Out of range, the saved array grows with zero-filled slots; for example, saved
                // [5,9] with index 3 becomes [5,9,0,id].
                if (newWidgetIndex >= widgetIDs.length)
                {
                    widgetIDs = Arrays.copyOf(widgetIDs, newWidgetIndex + 1);
                }
                widgetIDs[newWidgetIndex] = newWidgetInfo.id;
                SettingsActivity.putWidgetList(settings.edit(), deviceKey, widgetIDs);

                WidgetService.refresh(deviceKey);
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private void finishDeleteAppWidget(AppWidgetInfo info)
    {
        // Release the current page before changing the list
        onPageSelected(-1);
        int oldIndex = viewPager.getCurrentItem();
        int newIndex;

        widgetInfo.remove(info);

        // Update the preferences file, notify the adapter and change the visible page to a valid item
        saveWidgetList();
        adapter.notifyDataSetChanged();
        if (!widgetInfo.isEmpty())
        {
            // Deleting the last page moves back one, for example from index 2 of 3 to index 1.
            // Otherwise the same index now shows the next widget, and oldPosition = -1 makes
            // onPageSelected attach it.
            if (oldIndex == widgetInfo.size())
            {
                newIndex = widgetInfo.size() - 1;
            } else
            {
                newIndex = oldIndex;
                // Force the page at this index to be set up again
                oldPosition = -1;
            }
            viewPager.setCurrentItem(newIndex);
            onPageSelected(newIndex);
        }

        // Remove the frame of the deleted widget
        if (frames.indexOfKey(info.id) >= 0)
        {
            resizeLayer.clearAllResizeFrames(true);
            viewPager.removeView(frames.get(info.id));
            frames.remove(info.id);
        }

        host.deleteAppWidgetId(info.id);

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Writes IDs in page order, which the WidgetPagerAdapter constructor reads back for this
     * device, and then refreshes the service.
     */
    private void saveWidgetList()
    {
        int[] widgetIDs = new int[widgetInfo.size()];
        for (int i = 0; i < widgetIDs.length; i++)
        {
            widgetIDs[i] = widgetInfo.get(i).id;
        }
        SettingsActivity.putWidgetList(settings.edit(), deviceKey, widgetIDs);
        WidgetService.refresh(deviceKey);
    }

    public void setDevice(String newDevice)
    {
        if (DOLOG.value) Log.d(TAG, "setDevice: " + newDevice);

        if (resizeLayer.hasResizeFrames())
        {
            resizeLayer.clearAllResizeFrames(true);
        }

        // Null means no device: the pager is hidden, the view is released and the adapter is
        // dropped, so later adds go to the devices menu.
        if (newDevice == null)
        {
            layoutRoot.setVisibility(View.INVISIBLE);
            onPageSelected(-1);
            adapter = null;
        } else
        {
            layoutRoot.setVisibility(View.VISIBLE);

            // For the same device, the existing adapter and list are kept; a new adapter would
            // clear widgetInfo and frames.
            boolean sameDevice = adapter != null && adapter.device.getKey().equals(newDevice);

            if (!sameDevice)
            {
                // Release the current widget frame and load the new device's widgets
                onPageSelected(-1);

                adapter = new WidgetPagerAdapter(newDevice);

                // A device with no saved widgets goes straight into the add flow.
                if (widgetInfo.size() == 0) addWidget();
            }

            // Setting the adapter again makes the pager rebuild its pages and the tabs rebuild
            // their labels.
            viewPager.setAdapter(adapter);
            slidingTabLayout.setViewPager(viewPager);


            if (sameDevice)
            {
                // When a view is attached, oldPosition is synced with the pager's current item so
                // the next page change detaches the right one.
                if (oldPosition > -1)
                {
                    // Sync oldPosition with the current item and refresh the action bar
                    oldPosition = viewPager.getCurrentItem();
                    updateLowerActionBar(oldPosition);
                }
            } else
            {
                if (!widgetInfo.isEmpty())
                {
                    // Open the last-added widget, or the first one
                    int newPosition = Math.max(0, newWidgetIndex);
                    viewPager.setCurrentItem(newPosition);
                    onPageSelected(newPosition);
                }
            }
        }
    }

    /**
     * position must index widgetInfo when widgets exist, because the entry there is read to decide
     * whether the configure button is enabled.
     */
    private void updateLowerActionBar(int position)
    {
        // Set the bottom ActionBar's appearance and enable controls
        ImageButton addBtn = ((MultiWidgetActivity) getActivity()).addBtn;

        // With no widgets, the action bar is hidden and the floating add button drops to its base
        // margin.
        if (adapter == null || adapter.getCount() == 0)
        {
            getView().findViewById(R.id.secondary_actionbar).setVisibility(View.GONE);
            if (addBtn != null)
            {
                ((RelativeLayout.LayoutParams) addBtn.getLayoutParams()).bottomMargin =
                        getResources().getDimensionPixelOffset(R.dimen.fab_margin);
            }
        } else
        {
            int nItems = adapter.getCount();
            View actionbar = getView().findViewById(R.id.secondary_actionbar);
            actionbar.setVisibility(View.VISIBLE);
            // For example, with 3 pages at position 2, left is enabled and right is disabled.
            moveLeftBtn.setEnabled(position > 0);
            moveRightBtn.setEnabled(position < nItems - 1);
            AppWidgetInfo thisInfo = widgetInfo.get(position);
            configureBtn.setEnabled((thisInfo != null && thisInfo.providerInfo.configure != null));

            // Keep the floating add button above the lower action bar
            if (addBtn != null)
            {
                int margin = getResources().getDimensionPixelOffset(R.dimen.fab_margin);
                // The action bar's height is added to the margin unless the bar is MATCH_PARENT in
                // height.
                if (IS_LG && actionbar.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
                {
                    margin += getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
                }
                ((RelativeLayout.LayoutParams) addBtn.getLayoutParams()).bottomMargin = margin;
            }
        }
    }

    /**
     * Inner class that works directly on the fragment's widgetInfo, frames and viewPager instead
     * of holding its own data.
     */
    class WidgetPagerAdapter extends PagerAdapter
    {
        private WidgetApp.WearableClient device;

        /**
         * Building an adapter clears the shared list and frames and switches deviceKey, so it
         * replaces the previous device's state.
         */
        public WidgetPagerAdapter(String newDevice)
        {
            if (DOLOG.value) Log.d(TAG, "constructor: " + newDevice);

            widgetInfo.clear();
            clearFrames();

            // Pull all widget information from the preferences for this device.
            deviceKey = newDevice;
            device = WidgetApp.getDevice(getActivity(), deviceKey);
            int[] widgetIDs = SettingsActivity.getWidgetList(settings, deviceKey);
            int nWidgets = widgetIDs.length;
            for (int i = 0; i < nWidgets; i++)
            {
                try
                {
                    // IDs whose info cannot be built are skipped; for example, saved [4,7,9] with
                    // 7 failing leaves [4,9].
                    widgetInfo.add(new AppWidgetInfo(getActivity(), widgetIDs[i]));
                } catch (IllegalArgumentException e)
                {
                    Log.e(TAG, "Unable create AppWidgetInfo for " + widgetIDs[i]);
                }
            }

            // Drop widgets that could not be loaded from the saved list
            if (widgetInfo.size() < nWidgets)
            {
                widgetIDs = new int[widgetInfo.size()];
                for (int i = 0; i < widgetIDs.length; i++)
                {
                    widgetIDs[i] = widgetInfo.get(i).id;
                }
                SettingsActivity.putWidgetList(settings.edit(), deviceKey, widgetIDs);
            }
        }

        // Required methods -----------------------------------------------------------------------------------

        @Override
        public int getCount()
        {
            return widgetInfo.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager treat every page as gone on each notify and
            // instantiate them again; the frames reused by ID keep their widget views.
            return POSITION_NONE;
        }

        // Overridden methods -----------------------------------------------------------------------------------

        @Override
        public CharSequence getPageTitle(int position)
        {
            AppWidgetInfo info = null;
            if (position < widgetInfo.size())
            {
                info = widgetInfo.get(position);
            }

            // Out-of-range positions and null entries get an empty title.
            return info == null ? "" : info.providerInfo.label;
        }

        @Override
        public boolean isViewFromObject(View view, Object itemData)
        {
            WidgetHostView widgetView = (WidgetHostView) ((ViewGroup) view).getChildAt(0);
            // A page matches only when its frame's first child is a host view with the item's
            // widget ID.
            return widgetView != null && widgetView.getAppWidgetId() == ((AppWidgetInfo) itemData).id;
        }

        @Override
        public void notifyDataSetChanged()
        {
            notifyDataSetChanged(true);
        }

        /**
         * Passing false only notifies the pager; passing true also puts the adapter back on the
         * pager and tabs and refreshes the action bar for the current page.
         */
        public void notifyDataSetChanged(boolean updateUI)
        {
            super.notifyDataSetChanged();
            if (updateUI)
            {
                viewPager.setAdapter(adapter);
                slidingTabLayout.setViewPager(viewPager);
                updateLowerActionBar(viewPager.getCurrentItem());
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            if (DOLOG.value) Log.i(TAG, "instantiateItem() [position: " + position + "]");

            AppWidgetInfo info = widgetInfo.get(position);
            // A null entry uses key 0, so all null entries share one frame.
            Integer id = info == null ? 0 : info.id;
            ViewGroup widgetFrame = frames.get(id);
            if (widgetFrame == null)
            {
                widgetFrame = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.pager_item, container, false);
                frames.put(id, widgetFrame);
            }

            // The frame may still be attached to a parent
            try
            {
                // addView throws IllegalStateException when the frame still has a parent; in that
                // case the item is returned without setting it up again.
                container.addView(widgetFrame);
            } catch (IllegalStateException e)
            {
                return info;
            }

            // The tag records which ID the frame was last set up for, so a reused frame with the
            // same ID keeps its contents; new frames have no tag.
            if (!id.equals(widgetFrame.getTag()))
            {
                widgetFrame.setTag(id);
                widgetFrame.removeAllViews();

                if (info != null)
                {
                    if (info.layout == null)
                    {
                        info.setupLayout(getActivity());
                    }
                    // The first instantiated page attaches its widget here. Afterwards only the
                    // current page goes through onPageSelected from here.
                    if (!firstWidgetAdded || position == viewPager.getCurrentItem())
                    {
                        onPageSelected(position);
                        firstWidgetAdded = true;
                    }
                }
            }

            return info;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object itemData)
        {
            if (DOLOG.value) Log.i(TAG, "destroyItem() [position: " + position + "]");

            // Only the frame is taken out of the container; it stays in frames so instantiateItem
            // can reuse it.
            int id = itemData == null ? 0 : ((AppWidgetInfo) itemData).id;
            ViewGroup widgetFrame = frames.get(id);
            if (widgetFrame != null)
            {
                container.removeView(widgetFrame);
            }
        }
    }

    private void clearFrames()
    {
        // Used by onDestroy and the adapter constructor: host views lose their context, frames
        // leave the pager, and the map is emptied.
        for (int index = 0; index < frames.size(); index++)
        {
            ViewGroup widgetFrame = frames.valueAt(index);
            if (widgetFrame.getChildCount() > 0)
            {
                ((WidgetHostView) widgetFrame.getChildAt(0)).setContext(null);
                widgetFrame.removeAllViews();
            }
            viewPager.removeView(widgetFrame);
        }
        frames.clear();
    }


    // -- IAPListener ------------------------------------------------------------------------------------------

    @Override
    public void onIAPInitialized(boolean success)
    {
        Log.d(TAG, "onIAPInitialized " + success);
        // Init the maxWidgets value immediately

        if (success)
        {
            try
            {
                channel.checkOwnership(getString(R.string.item_code_ww_multi));
            } catch (Exception e)
            {
                /* Ownership is checked again when a widget is added */
            }
        }
    }

    @Override
    public void onOwnershipChecked(String skuID, BaseChannel.OwnershipResult result)
    {
        Log.d(TAG, "onOwnershipChecked " + result);
        // OWNED sets a large limit and NOT_OWNED sets it from WidgetApp.DIALOG_VALIDATION_FAILURE;
        // any other result resets it to null, so getMaxWidgets asks again.
        switch (result)
        {
            case OWNED:
                maxWidgets = 8.618371E18F;
                break;
            case NOT_OWNED:
                maxWidgets = (float) WidgetApp.DIALOG_VALIDATION_FAILURE;
                break;
            case CANT_CHECK: // fall through
            default:
                maxWidgets = null;
        }
    }

    @Override
    public void onPurchaseCompleted(String skuID, BaseChannel.OwnershipResult result)
    {
        Log.d(TAG, "onPurchaseCompleted " + result);

        // A purchase grants an unlimited limit. CANT_CHECK and ERROR only show a toast and leave
        // the limit unchanged. NOT_OWNED and any other result set the limit to 1.
        switch (result)
        {
            case OWNED:
                maxWidgets = Float.POSITIVE_INFINITY;
                break;
            case CANT_CHECK:
                Toast.makeText(getActivity(), R.string.iab_fail, Toast.LENGTH_LONG).show();
                break;
            case ERROR:
                Toast.makeText(getActivity(), R.string.purchase_fail_subject, Toast.LENGTH_LONG).show();
                break;
            case NOT_OWNED:
            default:
                maxWidgets = 1F;
        }

        // Refresh the options menu
        getActivity().invalidateOptionsMenu();
    }

}
