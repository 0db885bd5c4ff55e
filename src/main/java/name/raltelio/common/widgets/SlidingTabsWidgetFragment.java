/*
 * Hosts a device's app widgets as swipeable pages. WidgetPagerAdapter loads the device's widget id
 * list into widgetInfoList, and each page is a frame, cached in frames by widget id.
 * onPageSelected attaches the selected widget's host view to its frame and detaches the one from
 * the page before. Adding, replacing and configuring go through the picker or a configure intent,
 * and onActivityResult resumes the flow; when binding is not allowed it detours through the bind
 * dialog and then recovers the pending request code. newWidgetIndex, newWidgetInfo and
 * oldWidgetInfo carry the pending step across these round trips, and updateLowerActionBar keeps
 * the move, pick, configure and delete buttons in step with the current page.
 */
package name.raltelio.common.widgets;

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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.ui.CheatSheet;
import name.raltelio.common.widgets.picker.AppWidgetPickerActivity;
import name.raltelio.common.widgets.resize.ResizeLayer;
import name.raltelio.common.widgets.tabpager.RenameableViewPager;
import name.raltelio.common.widgets.tabpager.SlidingTabLayout;

/**
 * Registers itself in onViewCreated as the click, page-change, touch and key listener, so one
 * object handles the buttons, page swaps and the dismissal of resize frames.
 */
public class SlidingTabsWidgetFragment extends Fragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, View.OnTouchListener, View.OnKeyListener {
    private static final String TAG = "SlidingTabsWidgetFrag";
    private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;
    /**
     * Preference key under which updateLabels stores every page title joined by ", ", in page
     * order.
     */
    public static final String PREF_LABELS = "combined_labels";

    // Request codes for activity results
    private static final int ADD_REQUEST = 0;
    /**
     * Request code for replacing the widget on the current page; ADD_REQUEST inserts a new page
     * instead.
     */
    private static final int PICK_REQUEST = 1;
    private static final int CONFIGURE_REQUEST = 2;
    /**
     * Request code for the bind-permission activity; the code of the request that needed the bind
     * is kept in bindRequests under the widget id.
     */
    private static final int BIND_DONE = 5;

    // Instance Data

    public int newWidgetIndex = -1;
    /**
     * Widget being added or configured, held between startWidgetChooser, onActivityResult and
     * finishSetAppWidget; set to null when a chooser starts and after the widget is placed in the
     * list.
     */
    public AppWidgetInfo newWidgetInfo = null;
    /**
     * Widget being replaced or configured; null means the pending request adds a new page, which
     * onActivityResult uses on cancel to choose between removing the new entry and keeping the old
     * widget.
     */
    public AppWidgetInfo oldWidgetInfo = null;
    /**
     * Widgets of the current device in page order; the adapter's page count and positions come
     * straight from this list.
     */
    protected List<AppWidgetInfo> widgetInfoList = new ArrayList<>();
    protected WidgetPagerAdapter adapter;
    protected View layoutRoot;
    public String deviceKey;
    protected ResizeLayer resizeLayer;
    public RenameableViewPager viewPager;
    protected SlidingTabLayout slidingTabLayout;
    private ImageButton moveLeftBtn, moveRightBtn, chooserBtn, deleteBtn, configureBtn;
    private View addBtn;
    private ImageView backgroundView;
    private RelativeLayout progress = null;
    /**
     * Page frames keyed by widget id, reused across instantiateItem calls so a widget's frame
     * outlives being scrolled out of the pager.
     */
    private SparseArray<ViewGroup> frames = new SparseArray<>();
    private WidgetHostWrapper host = null;
    /**
     * Maps a widget id to the request code that was pending when the bind dialog was shown; read
     * back on BIND_DONE.
     */
    private SparseIntArray bindRequests = new SparseIntArray();
    /**
     * Page whose widget view is attached to its frame, or -1 when none is; onPageSelected detaches
     * from this position before attaching the new one.
     */
    protected int oldPosition = -1;
    /**
     * Page shown when the fragment paused, restored by onResume.
     */
    protected int stoppedPosition = 0;
    /**
     * True between onStart and onStop; static, so it reflects the most recent onStart or onStop of
     * any instance.
     */
    public static boolean isVisible = false;
    /**
     * Widgets a device may hold; null until ownership is known. Static, so a purchase verified by
     * the activity applies to every instance.
     */
    public static Float maxWidgets = null;
    /**
     * Set by instantiateItem after it first calls onPageSelected for a fresh adapter, so the first
     * built page gets its widget attached; setDevice resets it for every new adapter.
     */
    protected boolean firstWidgetAdded = false;

    protected SharedPreferences settings;
    protected Resources resources;
    protected Context appContext;

    // Overridden Fragment Methods

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context and preferences outlive the activity, and this fragment is
        // retained across configuration changes.
        appContext = activity.getApplicationContext();
        settings = BaseApp.getSharedPrefs(appContext);
        resources = getResources();
        // Shared host wrapper used to allocate, look up and delete widget ids.
        host = WidgetHostWrapper.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Retained, so widgetInfoList, frames and the adapter stay on this instance when the
        // activity is recreated.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_widgets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DOLOG.value) Log.d(TAG, "onViewCreated");

        // The add button belongs to the activity layout, not to this fragment's view; it stays
        // disabled until setDevice finds widgets or an activity result comes back.
        addBtn = getActivity().findViewById(R.id.add_widget);
        addBtn.setEnabled(false);

        resizeLayer = (ResizeLayer) view.findViewById(R.id.drag_layer);
        progress = (RelativeLayout) view.findViewById(R.id.progress);

        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setOnPageChangeListener(this);
        slidingTabLayout.setDividerColors(resources.getColor(R.color.tab_divider));
        slidingTabLayout.setSelectedIndicatorColors(resources.getColor(R.color.tab_selected));
        slidingTabLayout.setBottomBorderColor(resources.getColor(R.color.tab_selected));

        layoutRoot = view.findViewById(R.id.layout_root);
        backgroundView = (ImageView) view.findViewById(R.id.background);
        viewPager = (RenameableViewPager) view.findViewById(R.id.viewpager);
        viewPager.setOnTouchListener(this);
        viewPager.setOnKeyListener(this);

        moveLeftBtn = (ImageButton) view.findViewById(R.id.move_left_btn);
        moveLeftBtn.setImageResource(R.drawable.ic_move_left);
        moveLeftBtn.setOnClickListener(this);
        moveLeftBtn.setContentDescription(resources.getString(R.string.move_left));
        CheatSheet.setup(moveLeftBtn);

        moveRightBtn = (ImageButton) view.findViewById(R.id.move_right_btn);
        moveRightBtn.setImageResource(R.drawable.ic_move_right);
        moveRightBtn.setOnClickListener(this);
        moveRightBtn.setContentDescription(resources.getString(R.string.move_right));
        CheatSheet.setup(moveRightBtn);

        chooserBtn = (ImageButton) view.findViewById(R.id.pick_widget_btn);
        chooserBtn.setImageResource(R.drawable.ic_now_widgets_white_24dp);
        chooserBtn.setOnClickListener(this);
        chooserBtn.setContentDescription(resources.getString(R.string.pick_widget));
        CheatSheet.setup(chooserBtn);

        configureBtn = (ImageButton) view.findViewById(R.id.configure_widget_btn);
        // Configuration is unavailable below Jelly Bean, so the button is hidden; on those
        // platforms onActivityResult also skips the bind check.
        if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
            configureBtn.setVisibility(View.GONE);
        } else {
            configureBtn.setImageResource(R.drawable.ic_config);
            configureBtn.setOnClickListener(this);
            configureBtn.setContentDescription(resources.getString(R.string.configure));
            CheatSheet.setup(configureBtn);
        }

        deleteBtn = (ImageButton) view.findViewById(R.id.delete_widget_btn);
        deleteBtn.setImageResource(R.drawable.ic_delete_white_24dp);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setContentDescription(resources.getString(R.string.delete_widget));
        CheatSheet.setup(deleteBtn);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DOLOG.value) Log.d(TAG, "onStart");
        // Lets hosted widgets receive updates while the fragment is started; onStop ends it.
        host.startListening(getActivity());

        progress.setVisibility(View.GONE);

        isVisible = true;
        // The background_color setting switches on a custom color; when it is off, the background
        // is plain black.
        if (settings.getBoolean("background_color", true)) {
            // Remove old background, if present.
            backgroundView.setBackgroundResource(0);
            backgroundView.setBackgroundColor(settings.getInt("background_color_value",
                    resources.getInteger(R.integer.pref_background_color_default)));
        } else {
            // Remove old background, if present.
            backgroundView.setBackgroundResource(0);
            backgroundView.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DOLOG.value) Log.d(TAG, "onResume");
        // The saved position is checked against the list because it may have changed while paused;
        // the widget view is reattached only once the adapter has built its first page.
        if (stoppedPosition >= 0 && stoppedPosition < widgetInfoList.size()) {
            if (firstWidgetAdded && !widgetInfoList.isEmpty()) {
                onPageSelected(stoppedPosition);
            }
            updateLowerActionBar(stoppedPosition);
        }
    }

    @Override
    public void onPause() {
        if (DOLOG.value) Log.d(TAG, "onPause");
        // Record the page, then detach its widget view by selecting -1; onResume reverses this.
        stoppedPosition = viewPager.getCurrentItem();
        onPageSelected(-1);
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DOLOG.value) Log.d(TAG, "onStop");
        // Resize frames are cleared before the host stops listening, so none are left over the
        // stopped widgets.
        resizeLayer.clearAllResizeFrames(true);
        host.stopListening(getActivity());
        isVisible = false;
        super.onStop();
    }

    @Override
    public void onDetach() {
        if (DOLOG.value) Log.d(TAG, "onDetach");
        // A null device hides the layout, detaches the widget view and drops the adapter.
        setDevice(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");
        // Clears each cached widget view's context and removes every frame from the pager before
        // the fragment goes away.
        clearFrames();
        super.onDestroy();
    }

    // Overridden Methods for Interface View.OnClickListener
    @Override
    public void onClick(View view) {
        if (DOLOG.value)
            Log.d(TAG, "onClick: " + view.getContentDescription());
        // Every action works on the pager's current page; the bounds checks cover an empty list,
        // where current can equal the size.
        int current = viewPager.getCurrentItem();
        int viewId = view.getId();
        if (viewId == R.id.move_left_btn) {
            // Swaps with the left neighbour. oldPosition is set to the destination, so a
            // page-change callback for it finds nothing to change. Example: on page 2 of 4, the
            // widgets at 1 and 2 swap and the pager moves to 1.
            if (current > 0 && current < widgetInfoList.size()) {
                AppWidgetInfo thisInfo = widgetInfoList.get(current);
                widgetInfoList.set(current, widgetInfoList.get(current - 1));
                widgetInfoList.set(current - 1, thisInfo);
                oldPosition = current - 1;
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(current - 1);
                updateLowerActionBar(current - 1);
                saveWidgetList(null);
            }
        } else if (viewId == R.id.move_right_btn) {
            // Mirror of move left: the last page cannot move right, so current must be below size
            // - 1. Example: with 3 pages only pages 0 and 1 qualify.
            if (current >= 0 && current < widgetInfoList.size() - 1) {
                AppWidgetInfo thisInfo = widgetInfoList.get(current);
                widgetInfoList.set(current, widgetInfoList.get(current + 1));
                widgetInfoList.set(current + 1, thisInfo);
                oldPosition = current + 1;
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(current + 1);
                updateLowerActionBar(current + 1);
                saveWidgetList(null);
            }
        } else if (viewId == R.id.pick_widget_btn) {
            // With no widget on the current page, picking means adding; otherwise the current
            // widget is to be replaced at the same index.
            if (current >= widgetInfoList.size())
                addWidget();
            else {
                newWidgetIndex = viewPager.getCurrentItem();
                oldWidgetInfo = widgetInfoList.get(viewPager.getCurrentItem());
                startWidgetChooser(PICK_REQUEST);
            }
        } else if (viewId == R.id.configure_widget_btn) {
            if (current < widgetInfoList.size()) {
                newWidgetIndex = viewPager.getCurrentItem();
                // Both fields point to the current widget, so a cancel keeps it and a result under
                // the same id counts as plain reconfiguration.
                newWidgetInfo = oldWidgetInfo = widgetInfoList.get(viewPager.getCurrentItem());
                if (oldWidgetInfo != null &&
                        oldWidgetInfo.providerInfo.configure != null) {
                    Intent configureIntent = new Intent(
                            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    configureIntent.setComponent(oldWidgetInfo.providerInfo.configure);
                    // A freshly allocated id is sent, not the widget's own; onActivityResult
                    // compares the returned id with newWidgetInfo.id to detect the new binding and
                    // copies the old span sizes over to it.
                    configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            host.allocateAppWidgetId());
                    try {
                        startActivityForResult(configureIntent, CONFIGURE_REQUEST);
                    } catch (Exception e) {
                        Log.d(TAG, "Configuration activity not found: " + e);
                        Toast errorToast = Toast.makeText(getActivity(),
                                R.string.configure_error, Toast.LENGTH_SHORT);
                        errorToast.show();
                    }
                }
            }
        } else if (viewId == R.id.delete_widget_btn) {
            deleteWidget();
        }
    }

    // Overridden Methods for Interface View.OnTouchListener
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (DOLOG.value)
            Log.v(TAG, "onTouch, action = " + event.getAction());
        // A touch down while resize frames show only dismisses them; returning true consumes the
        // event, so the pager does not also start a swipe.
        if (resizeLayer.hasResizeFrames() && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            resizeLayer.clearAllResizeFrames(true);
            return true;
        }
        return false;
    }

    // Overridden Methods for Interface View.OnKeyListener
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (DOLOG.value)
            Log.v(TAG, "key " + keyCode);
        // Back first closes open resize frames; with none open, the key is left to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && resizeLayer.hasResizeFrames()) {
            resizeLayer.clearAllResizeFrames(true);
            return true;
        }
        return false;
    }

    // Overridden Methods for Interface ViewPager.OnPageChangeListener
    @Override
    public void onPageSelected(int position) {
        if (DOLOG.value)
            Log.d(TAG, "onPageSelected: from " + oldPosition + " to " + position);
        // Only a real change of page swaps views: the old page's widget is detached from its frame
        // and its view's context reset to the application context, then the new page's widget view
        // is attached to its cached frame with its layout params.
        if (oldPosition != position) {
            if (oldPosition >= 0 && oldPosition < widgetInfoList.size()) {
                AppWidgetInfo info = widgetInfoList.get(oldPosition);
                if (info != null) {
                    WidgetHostView appWidget = host.getView(getActivity(), info.id);
                    if (appWidget != null) {
                        appWidget.setContext(getActivity().getApplicationContext());
                        ViewGroup frame = frames.get(info.id);
                        if (frame != null)
                            frame.removeAllViews();
                    }
                }
            }
            // If the new page has no entry or no frame yet, oldPosition ends as -1, so a later
            // call for the same position retries the attach.
            oldPosition = position;
            if (position >= 0 && position < widgetInfoList.size()) {
                AppWidgetInfo info = widgetInfoList.get(position);
                if (info != null) {
                    ViewGroup frame = frames.get(info.id);
                    if (frame != null) {
                        info.setupLayout(getActivity());
                        WidgetHostView appWidget = host.getView(getActivity(), info.id);
                        if (appWidget != null) {
                            appWidget.setId(R.id.widget_view);
                            appWidget.resizeLayer = resizeLayer;
                            // A view that already has a parent is not added again, since a view
                            // can have only one parent.
                            if (appWidget.getParent() == null)
                                frame.addView(appWidget, info.layout);
                        }
                        updateLowerActionBar(position);
                        return;
                    }
                }
                oldPosition = -1;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (DOLOG.value)
            Log.d(TAG, "onPageScrollStateChanged");
        // Any change of scroll state dismisses the resize frames.
        if (resizeLayer.hasResizeFrames())
            resizeLayer.clearAllResizeFrames(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DOLOG.value)
            Log.d(TAG, "onActivityResult: " + requestCode);

        // Every result, a cancel included, re-enables the add button that addWidget disabled.
        addBtn.setEnabled(true);

        int appWidgetId;

        // With no result data, fall back to the pending widget's id.
        if (data == null)
            appWidgetId = (newWidgetInfo == null) ? AppWidgetManager.INVALID_APPWIDGET_ID : newWidgetInfo.id;
        else
            appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A cancel undoes the pending step: for an add, the new entry is removed and its allocated
        // id freed, hiding the layout if no page is left; for a replace or configure, the old
        // widget becomes pending again and only an id different from it is freed.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (oldWidgetInfo == null) {
                if (newWidgetInfo != null) {
                    if (widgetInfoList.remove(newWidgetInfo))
                        adapter.notifyDataSetChanged();
                    newWidgetInfo = null;
                }
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    host.deleteAppWidgetId(appWidgetId);
                if (widgetInfoList.size() == 0) {
                    layoutRoot.setVisibility(View.INVISIBLE);
                    onPageSelected(-1);
                }
            } else {
                newWidgetInfo = oldWidgetInfo;
                if (newWidgetInfo.id != appWidgetId)
                    host.deleteAppWidgetId(appWidgetId);
            }
            progress.setVisibility(View.GONE);
            return;
        }

        // Below Jelly Bean no bind check is made; for a configure result a bind is needed only
        // when the returned id differs from the widget's own, as with the fresh id the configure
        // button sends.
        boolean checkBind = true;
        if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
            checkBind = false;
        } else if (requestCode == BIND_DONE) {
            // The user has just granted the bind, so binding is not checked again. The original
            // request code is recovered from the id it was stored under, with ADD_REQUEST if none
            // was stored.
            checkBind = false;
            requestCode = bindRequests.get(appWidgetId, ADD_REQUEST);
        } else if (requestCode == CONFIGURE_REQUEST) {
            try {
                // A null newWidgetInfo here ends the result handling.
                checkBind = newWidgetInfo.id != appWidgetId;
            } catch (NullPointerException e) {
                return;
            }
        }

        // bindAppWidgetIdIfAllowed binds directly when the app may bind; otherwise the request
        // code is stored under the id and the system bind dialog is shown. Example: an add that
        // needs permission stores ADD_REQUEST for its id, and the BIND_DONE result maps back to
        // ADD_REQUEST.
        if (checkBind) {
            ComponentName provider = null;
            // A configure binds the provider of the widget being configured; a pick or add takes
            // the provider from the result extras.
            if (requestCode == CONFIGURE_REQUEST)
                provider = newWidgetInfo.providerInfo.provider;
            else
                provider = (ComponentName) data.getExtras().getParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER);
            if (!AppWidgetManager.getInstance(appContext).bindAppWidgetIdIfAllowed(
                    appWidgetId, provider)) {
                Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
                bindRequests.put(appWidgetId, requestCode);
                startActivityForResult(bindIntent, BIND_DONE);
                return;
            }
        }

        switch (requestCode) {
            // The replacement starts with no stored span sizes for its id, then goes through
            // configuration or straight to placement.
            case PICK_REQUEST:
                newWidgetInfo = new AppWidgetInfo(getActivity(), appWidgetId);
                settings.edit().
                        remove(String.format("widget_%d_%s", newWidgetInfo.id, "h_span")).
                        remove(String.format("widget_%d_%s", newWidgetInfo.id, "v_span")).
                        apply();
                setAppWidget();
                break;
            // The new page is inserted at newWidgetIndex before configuration runs;
            // notifyDataSetChanged(false) skips setting the adapter again on the pager here.
            case ADD_REQUEST:
                if (adapter != null) {
                    newWidgetInfo = new AppWidgetInfo(getActivity(), appWidgetId);
                    layoutRoot.setVisibility(View.VISIBLE);
                    widgetInfoList.add(newWidgetIndex, newWidgetInfo);
                    adapter.notifyDataSetChanged(false);
                    viewPager.setCurrentItem(newWidgetIndex);
                    setAppWidget();
                }
                break;
            case CONFIGURE_REQUEST:
                // A different id means the configure activity ran on a new binding; for a
                // resizable widget, its stored spans, or its default spans if none are stored, are
                // copied to the new id so the size carries over.
                if (newWidgetInfo.id != appWidgetId) {
                    newWidgetInfo = new AppWidgetInfo(getActivity(), appWidgetId);
                    if (oldWidgetInfo.isResizable()) {
                        int width = settings.getInt(String.format
                                        ("widget_%d_%s", oldWidgetInfo.id, "h_span"),
                                oldWidgetInfo.spanX);
                        int height = settings.getInt(String.format
                                        ("widget_%d_%s", oldWidgetInfo.id, "v_span"),
                                oldWidgetInfo.spanY);
                        settings.edit().
                                putInt(String.format(
                                        "widget_%d_%s", appWidgetId, "h_span"), width).
                                putInt(String.format(
                                        "widget_%d_%s", appWidgetId, "v_span"), height).
                                apply();
                    }
                }
                // Both a reconfigured widget and a new binding are placed at newWidgetIndex.
                finishSetAppWidget();
                break;
        }
    }

    // Protected and Private Methods
    public void addWidget() {
        // The add button stays disabled until a result comes back.
        addBtn.setEnabled(false);
        oldWidgetInfo = null;
        // Inserts after the current page, clamped to the list size. Example: with 3 pages on page
        // 2, min(3, 3) gives 3, appending at the end; with no pages it gives 0.
        newWidgetIndex = Math.min(viewPager.getCurrentItem() + 1, widgetInfoList.size());
        startWidgetChooser(ADD_REQUEST);
    }

    private void deleteWidget() {
        // Asks for confirmation first; the positive button deletes the entry captured here, not
        // whatever page is current when it is pressed.
        final int index = viewPager.getCurrentItem();
        if (index < widgetInfoList.size()) {
            final AppWidgetInfo info = widgetInfoList.get(index);
            new ThemedMaterialDialog.Builder(getActivity())
                    .setTitle(getString(R.string.delete_widget_title))
                    .setMessage(getDeleteConfo(info))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishDeleteAppWidget(info);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Text of the delete confirmation; subclasses can override it to name the widget.
     */
    protected CharSequence getDeleteConfo(AppWidgetInfo info) {
        return "Delete widget?";
    }

    protected void startWidgetChooser(int requestCode) {
        if (DOLOG.value)
            Log.d(TAG, "startWidgetChooser");
        // A new id is allocated for each chooser launch and passed to the picker with the device
        // key; the result carries the chosen id back in its extras.
        int id = host.allocateAppWidgetId();
        Intent selectIntent = new Intent(getActivity(), AppWidgetPickerActivity.class).
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).
                putExtra("device_key", deviceKey).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Shows progress while the picker is up; a cancel, finishSetAppWidget or onStart hides it
        // again.
        progress.setVisibility(View.VISIBLE);
        resizeLayer.clearAllResizeFrames(true);
        // Clears any earlier pending widget, so a result without data falls back to
        // INVALID_APPWIDGET_ID rather than an older widget's id.
        newWidgetInfo = null;
        try {
            startActivityForResult(selectIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            new ThemedMaterialDialog.Builder(getActivity())
                    .setMessage(R.string.no_widget_chooser)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void setAppWidget() {
        if (DOLOG.value)
            Log.d(TAG, "setAppWidget: " + newWidgetInfo);
        // A widget without provider info is left unset. With a configure activity, placement waits
        // for its result; otherwise the widget is placed at once.
        if (newWidgetInfo.providerInfo != null) {
            if (newWidgetInfo.providerInfo.configure != null) {
                Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                configureIntent.setComponent(newWidgetInfo.providerInfo.configure);
                configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newWidgetInfo.id);
                try {
                    startActivityForResult(configureIntent, CONFIGURE_REQUEST);
                } catch (Exception e) {
                    Log.d(TAG, "Configuration activity not found: " + e);
                    Toast errorToast = Toast.makeText(getActivity(), R.string.configure_error,
                            Toast.LENGTH_SHORT);
                    errorToast.show();
                }
            } else
                finishSetAppWidget();
        }
    }

    @SuppressLint("CommitPrefEdits")
    protected void finishSetAppWidget() {
        if (DOLOG.value)
            Log.d(TAG, "finishSetAppWidget: " + newWidgetInfo);
        if (newWidgetInfo.providerInfo != null) {
            progress.setVisibility(View.GONE);
            // When the replaced widget has a different id, that id is deleted from the host once
            // the new widget is placed.
            if (oldWidgetInfo != null && oldWidgetInfo.id != newWidgetInfo.id) {
                host.deleteAppWidgetId(oldWidgetInfo.id);
                oldWidgetInfo = null;
            }
            newWidgetInfo.setupLayout(getActivity());
            int index = newWidgetIndex;
            // Inside the list, the entry at newWidgetIndex is replaced and the pager refreshed;
            // beyond it, the stored id array is extended to index + 1 and the new id put there.
            // Example: 2 stored ids and index 2 give an array of 3 with the new id last.
            if (index < widgetInfoList.size()) {
                widgetInfoList.set(index, newWidgetInfo);
                saveWidgetList(null);
                newWidgetInfo = null;
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(index);
                stoppedPosition = index;
                // Listening is started again so the newly placed widget receives updates.
                host.startListening(getActivity());
            } else {
                Integer[] widgetIDs = WidgetCommon.getWidgetList(settings, deviceKey);
                if (index >= widgetIDs.length)
                    widgetIDs = Arrays.copyOf(widgetIDs, index + 1);
                widgetIDs[index] = newWidgetInfo.id;
                saveWidgetList(widgetIDs);
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    protected void finishDeleteAppWidget(AppWidgetInfo info) {
        if (DOLOG.value)
            Log.d(TAG, "finishDeleteAppWidget: " + info);
        // Detaches the current widget view before the list changes.
        onPageSelected(-1);
        int oldIndex = viewPager.getCurrentItem();
        widgetInfoList.remove(info);
        saveWidgetList(null);
        settings.edit().remove(RenameableViewPager.getLabelKey(info.id)).apply();
        adapter.notifyDataSetChanged();
        // Deleting the last page moves to the new last page; otherwise the same index now holds
        // the following widget, and oldPosition is reset so onPageSelected attaches it. Example:
        // deleting page 3 of 4 shows page 2; deleting page 1 of 4 shows the former page 2 at index
        // 1.
        if (!widgetInfoList.isEmpty()) {
            int newIndex;
            if (oldIndex == widgetInfoList.size())
                newIndex = widgetInfoList.size() - 1;
            else {
                newIndex = oldIndex;
                oldPosition = -1;
            }
            viewPager.setCurrentItem(newIndex);
            onPageSelected(newIndex);
        }
        // The deleted widget's frame is taken out of both the pager and the cache.
        if (frames.indexOfKey(info.id) >= 0) {
            resizeLayer.clearAllResizeFrames(true);
            viewPager.removeView(frames.get(info.id));
            frames.remove(info.id);
        }
        // Frees the id in the host, then refreshes the options menu and the widget service for
        // this device.
        host.deleteAppWidgetId(info.id);
        getActivity().invalidateOptionsMenu();
        WidgetService.refresh(deviceKey);
    }

    public void setDevice(String newKey) {
        if (DOLOG.value)
            Log.d(TAG, "setDevice: " + newKey);
        // Open resize frames are dismissed before the device changes.
        if (resizeLayer.hasResizeFrames())
            resizeLayer.clearAllResizeFrames(true);
        if (newKey == null) { // Neither device is current.
            layoutRoot.setVisibility(View.INVISIBLE);
            onPageSelected(-1);
            adapter = null;
            deviceKey = null;
        } else {
            layoutRoot.setVisibility(View.VISIBLE);
            // The same key still counts as a new device if the stored id list no longer matches
            // the adapter's pages, in order and count. A restored screen puts deviceKey back before
            // any adapter exists, so without an adapter it is a new device.
            boolean sameDevice = adapter != null && newKey.equals(deviceKey);
            if (sameDevice) {
                Integer[] newList = WidgetCommon.getWidgetList(settings, newKey);
                if (newList.length == adapter.getCount()) {
                    for (int i = 0; i < newList.length; i++) {
                        // The Integer from the list unboxes against the int id, so this compares
                        // values.
                        if (newList[i] != adapter.getID(i)) {
                            sameDevice = false;
                            break;
                        }
                    }
                } else
                    sameDevice = false;
            }
            if (!sameDevice) {
                onPageSelected(-1);
                // Building a new adapter clears the list and frames and loads the new device's
                // widgets.
                adapter = new WidgetPagerAdapter(newKey);
            }
            // A new device with no widgets opens the chooser right away to add its first widget.
            if (widgetInfoList.size() > 0)
                addBtn.setEnabled(true);
            else if (!sameDevice)
                addWidget();  // For the new device, set up a widget.
            if (sameDevice) { // Both devices are the same.
                // For the same device, the current page is recorded again only if a widget view
                // was attached.
                if (oldPosition > -1) {
                    oldPosition = viewPager.getCurrentItem();
                    updateLowerActionBar(oldPosition);
                }
            } else {
                firstWidgetAdded = false;
                viewPager.setAdapter(adapter);
                slidingTabLayout.setViewPager(viewPager);
                if (!widgetInfoList.isEmpty()) {
                    // Falls back to page 0 while newWidgetIndex is still -1.
                    int index = Math.max(0, newWidgetIndex);
                    viewPager.setCurrentItem(index);
                    onPageSelected(index);
                }
            }
        }
    }

    protected Integer[] saveWidgetList(Integer[] widgetIDs) {
        // Without an argument, the id array is built from widgetInfoList in page order; a supplied
        // array is returned as is.
        if (widgetIDs == null) {
            widgetIDs = new Integer[widgetInfoList.size()];
            for (int i = 0; i < widgetIDs.length; i++)
                widgetIDs[i] = widgetInfoList.get(i).id;
        }
        return widgetIDs;
    }

    // Class WidgetPagerAdapter

    public class WidgetPagerAdapter extends PagerAdapter {
        /**
         * Display name of the device whose widgets this adapter pages.
         */
        public String deviceName;

        @SuppressLint("CommitPrefEdits")
        public WidgetPagerAdapter(String newDevice) {
            if (DOLOG.value) Log.d(TAG, "constructor: " + newDevice);

            // Constructing an adapter resets the fragment's shared list and frames and sets
            // deviceKey, so only the newest adapter's data is live.
            widgetInfoList.clear();
            clearFrames();

            deviceKey = newDevice;
            // Resolves the device's display name through WidgetRunner.
            deviceName = WidgetRunner.getInstance(getActivity()).getInterface(getActivity(), deviceKey).toString();
            Integer[] widgetIDs = WidgetCommon.getWidgetList(settings, deviceKey);
            int nWidgets = widgetIDs.length;
            // An id that cannot produce an AppWidgetInfo is skipped and logged; if any are
            // skipped, the id array is rebuilt from the widgets that did load.
            for (Integer widgetID : widgetIDs) {
                try {
                    widgetInfoList.add(new AppWidgetInfo(getActivity(), widgetID.intValue()));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Unable create AppWidgetInfo for " + widgetID);
                }
            }
            if (widgetInfoList.size() < nWidgets)
                saveWidgetList(null);
        }

        @Override
        public int getCount() {
            return widgetInfoList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged and
            // rebuild it, so swaps and replacements appear at once.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AppWidgetInfo info = (position < widgetInfoList.size()) ?
                    widgetInfoList.get(position) : null;
            String result;
            if (info == null)
                result = "";
            else {
                // A label saved under the widget's label key wins; a missing or empty one falls
                // back to the widget's own label.
                result = settings.getString(
                        RenameableViewPager.getLabelKey(info.id), null);
                if (TextUtils.isEmpty(result))
                    result = info.label;
            }
            return result;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the AppWidgetInfo; a frame belongs to it when its first child is
            // the host view with the same widget id.
            WidgetHostView widgetView = (WidgetHostView) ((ViewGroup) view).getChildAt(0);
            return (widgetView != null) && (widgetView.getAppWidgetId() == ((AppWidgetInfo) object).id);
        }

        @Override
        public void notifyDataSetChanged() {
            notifyDataSetChanged(true);
        }

        /**
         * With updateUI false only the base notification runs; with true the adapter is set on the
         * pager again, the tabs rebound and the action bar refreshed for the current page.
         */
        public void notifyDataSetChanged(boolean updateUI) {
            super.notifyDataSetChanged();
            if (updateUI) {
                viewPager.setAdapter(adapter);
                slidingTabLayout.setViewPager(viewPager);
                updateLowerActionBar(viewPager.getCurrentItem());
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (DOLOG.value)
                Log.i(TAG, "instantiateItem() [position: " + position + "]");
            AppWidgetInfo info = widgetInfoList.get(position);
            // A null entry maps to frame key 0.
            Integer id = (info == null) ? 0 : info.id;
            ViewGroup widgetFrame = frames.get(id);
            if (widgetFrame == null) {
                widgetFrame = (ViewGroup) getActivity().getLayoutInflater()
                        .inflate(R.layout.pager_item, container, false);
                frames.put(id, widgetFrame);
            }
            // Adding a frame that already has a parent throws IllegalStateException; in that case
            // the page object is returned without further setup.
            try {
                container.addView(widgetFrame);
            } catch (IllegalStateException e) {
                return info;
            }
            // The tag records which widget id the frame was last prepared for; on a new id the
            // frame is emptied and the widget's layout built, and the first such page of an
            // adapter triggers onPageSelected to attach its widget view.
            if (!id.equals(widgetFrame.getTag())) {
                widgetFrame.setTag(id);
                widgetFrame.removeAllViews();
                if (info != null) {
                    if (info.layout == null)
                        info.setupLayout(getActivity());
                    if (!firstWidgetAdded) {
                        onPageSelected(position);
                        firstWidgetAdded = true;
                    }
                }
            }
            return info;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (DOLOG.value)
                Log.i(TAG, "destroyItem() [position: " + position + "]");
            // The frame leaves the pager but stays cached, so instantiateItem can reuse it.
            int id = (object == null) ? 0 : ((AppWidgetInfo) object).id;
            ViewGroup widgetFrame = frames.get(id);
            if (widgetFrame != null)
                container.removeView(widgetFrame);
        }

        /**
         * Returns 0 for a position past the end or a null entry; setDevice compares these ids with
         * the stored list.
         */
        public int getID(int position) {
            AppWidgetInfo info = (position < widgetInfoList.size()) ?
                    widgetInfoList.get(position) : null;
            return (info == null) ? 0 : info.id;
        }

        /**
         * Joins every page title, renamed ones included, and posts a LabelEvent so subscribers can
         * read PREF_LABELS again.
         */
        public void updateLabels() {
            StringBuilder combined = new StringBuilder();
            for (int i = 0; i < widgetInfoList.size(); i++) {
                if (i > 0)
                    combined.append(", ");
                combined.append(adapter.getPageTitle(i));
            }
            settings.edit().putString(PREF_LABELS, combined.toString()).apply();
            EventBus.getDefault().post(new LabelEvent());
        }
    }

    /**
     * Empty marker posted on the default EventBus after the combined labels are stored.
     */
    public static class LabelEvent {
    }

    /**
     * While the adapter has pages, shows the bar, enables move left except on the first page and
     * move right except on the last, and raises the add button by the action bar height unless the
     * bar's height is MATCH_PARENT. Example: 3 pages at position 2 enable left and disable right.
     */
    protected void updateLowerActionBar(int position) {
        View secondary = getActivity().findViewById(R.id.secondary_actionbar);
        if (adapter != null) {
            int nItems = adapter.getCount();
            if (nItems != 0) {
                secondary.setVisibility(View.VISIBLE);
                moveLeftBtn.setEnabled(position > 0);
                moveRightBtn.setEnabled(position < nItems - 1);
                AppWidgetInfo info = widgetInfoList.get(position);
                // Configure is enabled only for a widget whose provider has a configure activity.
                configureBtn.setEnabled(info != null && info.providerInfo.configure != null);
                int margin = resources.getDimensionPixelOffset(R.dimen.fab_margin);
                if (secondary.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
                    margin += resources.getDimensionPixelOffset(R.dimen.actionbar_height);
                ((RelativeLayout.LayoutParams) addBtn.getLayoutParams()).bottomMargin = margin;
                return;
            }
        }
        // With no adapter or no pages, the bar is hidden and the add button keeps only the base
        // margin.
        secondary.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) addBtn.getLayoutParams()).bottomMargin = resources.getDimensionPixelOffset(R.dimen.fab_margin);
    }

    private void clearFrames() {
        // Each frame's widget view has its context cleared and is detached before the frame leaves
        // the pager.
        for (int i=0; i<frames.size(); i++) {
            ViewGroup frame = frames.valueAt(i);
            if (frame.getChildCount() > 0) {
                ((WidgetHostView) frame.getChildAt(0)).setContext(null);
                frame.removeAllViews();
            }
            viewPager.removeView(frame);
        }
        frames.clear();
    }
}
