/*
 * Shows the sidebar: a list of recently opened apps and buttons for home, add, edit, support,
 * quick guide and a beta-mode toggle. A SidebarController owns the item list, and the adapter
 * reads the same list reference. The fragment registers itself as the controller's listener and
 * turns each controller callback into an adapter notification. Opening an app, from an event or by
 * tapping a row, updates its access time, moves it to the top, saves the order and asks the
 * home-screen widget to refresh. Edit mode shows remove, move and favorite controls on each row;
 * leaving it saves the order and rebuilds the adapter from storage.
 */
package com.dalretia.sidebar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.dalretia.animation.PAnimation;
import com.dalretia.events.Event;
import com.dalretia.events.EventHandler;
import com.dalretia.events.types.OpenAppRequestEvent;
import com.dalretia.events.types.ProtaConnectionEvent;
import com.dalretia.events.types.SidebarEvent;
import com.dalretia.nativeapi.network.apmode.ApModeListener;
import com.dalretia.prota.R;
import com.dalretia.services.FirebaseLogger;
import com.dalretia.utility.Constants;
import com.dalretia.utility.Util;
import com.dalretia.utility.dialog.PAlertDialogFragment;
import com.dalretia.web_controllers.beta_mode.BetaModeHandler;
import com.dalretia.widget.PFavoriteAppWidget;

import java.util.List;

/**
 * Serves both as the controller's listener and as a general event handler. Other code reaches it
 * through the static shared instance or through handleOpenApp.
 */
public class SidebarFragment extends Fragment implements SidebarController.SidebarControllerEventListener, EventHandler {
    /**
     * Set in onCreate, so it points at the most recently created fragment. It is null until then
     * and is never cleared here.
     */
    static SidebarFragment sharedInstance;
    public static SidebarFragment getSharedInstance() { return sharedInstance; }

    // reference
    View parent;
    /**
     * Hint shown while the app has not yet launched once. It is hidden when the sidebar first
     * closes or when an app is first opened.
     */
    LinearLayout firstTimeInstruction;
    RecyclerView recyclerViewSidebar;
    ImageButton imageButtonCloseSidebar;
    ImageButton imageButtonPlus;
    ImageButton imageButtonHome;
    ImageButton imageButtonEdit;
    ImageButton imageButtonSupport;
    ImageButton imageButtonQuickGuide;
    /**
     * Text buttons that run the same handlers as the icon buttons next to them.
     */
    Button buttonSupport;
    Button buttonQuickGuide;

    ViewGroup layoutBetaMode;
    Button buttonBetaModeToggle;

    TextView textViewApMode;
    TextView textViewVersion;

    /**
     * Read by the adapter on every bind to decide which row controls are visible, so each change
     * must be followed by a rebind of the rows.
     */
    boolean isEditMode = false;

    // listeners
    SidebarEventListener sidebarEventListener;

    // recycler view
    SidebarController sidebarController = new SidebarController();
    /**
     * Recreated every time the list is reloaded from storage. It holds the controller's list
     * object, so drag moves change the controller's list directly.
     */
    SidebarListAdapter recyclerViewAdapter;
    /**
     * Replaced together with the adapter. The previous manager is released first, so only one
     * manager is attached to the RecyclerView.
     */
    RecyclerViewDragDropManager dragMgr;

    // key of the currently opened app, whose sidebar item gets highlighted
    String currentDisplayedAppKey = "";

    BetaModeHandler betaModeHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before any view exists. Callers of getSharedInstance must not touch views
        // until onCreateView has run.
        sharedInstance = this;

        betaModeHandler = BetaModeHandler.getSharedInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment framework attaches the returned view
        // itself.
        parent = inflater.inflate(R.layout.fragment_sidebar, container, false);

        layoutBetaMode = (ViewGroup)parent.findViewById(R.id.relativeLayout_sidebar_betaMode);
        firstTimeInstruction = (LinearLayout)parent.findViewById(R.id.layout_sidebar_fisrtTimeInstruction);
        recyclerViewSidebar = (RecyclerView)parent.findViewById(R.id.recyclerView_sidebar_sidebarItems);
        imageButtonCloseSidebar = (ImageButton)parent.findViewById(R.id.imageButton_sidebar_close);
        imageButtonPlus = (ImageButton)parent.findViewById(R.id.imageButton_sidebar_plus);
        imageButtonHome = (ImageButton)parent.findViewById(R.id.imageButton_sidebar_home);
        imageButtonEdit = (ImageButton)parent.findViewById(R.id.imageButton_sidebar_edit);
        imageButtonSupport = (ImageButton)parent.findViewById(R.id.imageButton_sidebar_supportIcon);
        imageButtonQuickGuide = (ImageButton)parent.findViewById(R.id.imageButton_sidebar_quickGuideIcon);
        buttonSupport = (Button)parent.findViewById(R.id.button_sidebar_supportIcon);
        buttonQuickGuide = (Button)parent.findViewById(R.id.button_sidebar_quickGuideIcon);
        buttonBetaModeToggle = (Button)parent.findViewById(R.id.button_sidebar_toggleBetaMode);
        textViewApMode = (TextView)parent.findViewById(R.id.textView_sidebar_apModeText);
        textViewVersion = (TextView)parent.findViewById(R.id.textView_sidebar_version);

        // Builds the version label. For a versionName "2.3.1-rc" in a package whose name ends in
        // "beta", the label shows "2.3.1-rc-beta". In any other package it shows only the part
        // before the first dash, "2.3.1".
        try {
            String version = parent.getContext().getPackageManager().getPackageInfo(parent.getContext().getPackageName(), 0).versionName;
            if (parent.getContext().getPackageName().endsWith("beta")) {
                version += "-beta";
            } else {
                String tokens[] = version.split("-");
                // split returns an empty array when the name is made only of dashes, for example
                // "-". The length check keeps the original string in that case.
                if (tokens.length > 0)
                    version = tokens[0];
            }
            textViewVersion.setText("by Acme Labs v" + version);

        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps the text from the layout.
            e.printStackTrace();
        }

        imageButtonCloseSidebar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSidebar();
            }
        });

        // Closes the sidebar first and then notifies the listener. The highlight is cleared inside
        // onPlusButtonClicked.
        imageButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSidebar();
                onPlusButtonClicked();
            }
        });

        imageButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSidebar();
                onHomeButtonClicked();
            }
        });

        imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSidebarEditingMode();
            }
        });

        imageButtonSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSupportButtonClicked();

            }
        });

        buttonSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSupportButtonClicked();
            }
        });

        // The quick-guide icon also runs the home action, which clears the highlight and notifies
        // the listener. The text button next to it only opens the quick guide.
        imageButtonQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickGuideButtonClicked();
                onHomeButtonClicked();
            }
        });

        buttonQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickGuideButtonClicked();
            }
        });

        // Must run after the view lookups above, because it uses firstTimeInstruction and
        // recyclerViewSidebar.
        setupSidebar();

        return parent;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the beta mode on each resume so the beta section matches the handler's current
        // state. It then rebinds every row so highlights and relative times are redrawn.
        checkBetaModeUi();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the addListener call in setupSidebar, which runs from onCreateView. Each view
        // creation adds this fragment once and each view destruction removes it once.
        sidebarController.removeListener(this);
    }

    /**
     * Shows the first-time hint only before the first launch is recorded. It then registers for
     * controller callbacks and builds the list.
     */
    private void setupSidebar() {
        // setup ui
        if (!Util.hasAppLaunchedOnce())
            firstTimeInstruction.setVisibility(View.VISIBLE);
        else
            firstTimeInstruction.setVisibility(View.GONE);

        // setup recycler view
        sidebarController.addListener(this);
        loadSidebarCacheAndMakeAdapter();
    }

    public SidebarController getSidebarController() {
        return sidebarController;
    }

    public void setSidebarViewListener(SidebarEventListener listener) {
        sidebarEventListener = listener;
    }

    private void loadSidebarCacheAndMakeAdapter() {
        // Loads the saved items before the adapter is built, so the new adapter takes whatever
        // list the controller holds at that moment.
        sidebarController.loadFromStorage();

        recyclerViewAdapter = new SidebarListAdapter(parent.getContext(), sidebarController.sidebarItems);
        if (dragMgr != null) {
            dragMgr.release();
        }
        dragMgr = new RecyclerViewDragDropManager();

        // Starts with drag initiation off. The move button's touch listener turns it on only while
        // its handle is pressed.
        toggleDragDropModeInSidebar(false);

        recyclerViewSidebar.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        // Follows the library's order: the adapter is wrapped, set on the RecyclerView, and the
        // manager is attached afterwards.
        recyclerViewSidebar.setAdapter(dragMgr.createWrappedAdapter(recyclerViewAdapter));

        dragMgr.attachRecyclerView(recyclerViewSidebar);
    }

    /**
     * Sets both initiation flags to the same value. Check-can-drop is switched on so the manager
     * consults onCheckCanDrop before letting one row take another's place.
     */
    public void toggleDragDropModeInSidebar(boolean shouldEnable) {
        // drag & drop manager
        dragMgr.setInitiateOnMove(shouldEnable);
        dragMgr.setInitiateOnTouch(shouldEnable);
        dragMgr.setDraggingItemShadowDrawable(
                (NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z3));
        dragMgr.setCheckCanDropEnabled(true);
    }

    /**
     * Entering edit mode only rebinds the rows so their controls appear. Leaving it saves the
     * order produced by dragging, then reloads from storage and rebuilds the adapter and drag
     * manager, which also redraws the rows without controls.
     */
    void toggleSidebarEditingMode() {
        isEditMode = !isEditMode;

        if(isEditMode) {
            imageButtonEdit.setImageDrawable(getResources().getDrawable(R.drawable.sb_detail_vertical));
            recyclerViewAdapter.notifyItemRangeChanged(0, sidebarController.sidebarItems.size());
        }
        else {
            imageButtonEdit.setImageDrawable(getResources().getDrawable(R.drawable.sb_detail_horizontal));
            sidebarController.reOrderItemPositionAndSaveToStorage();
            loadSidebarCacheAndMakeAdapter();
        }
    }

    /**
     * Rebinds every row without changing the list, for example after display names or favorite
     * flags change.
     */
    public void refreshAllSidebarItems() {
        recyclerViewAdapter.notifyItemRangeChanged(0, sidebarController.sidebarItems.size());
    }

    /**
     * Only notifies the listener, which does the actual closing. Cleanup after closing happens in
     * onSidebarClosed.
     */
    public void closeSidebar() {
        if (sidebarEventListener != null) {
            sidebarEventListener.onSidebarCloseButtonClicked();
        }
    }

    // refresh the display names of the nodes
    public void getLatestDisplayNameForProtaNode() {
        sidebarController.setDisplayNames();
    }

    /**
     * Leaves edit mode first, which already saves and rebuilds, then saves again and refreshes the
     * widget. The first closing also records that the app has launched once.
     */
    public void onSidebarClosed() {
        if (isEditMode)
            toggleSidebarEditingMode();

        sidebarController.reOrderItemPositionAndSaveToStorage();
        notifyUpdateFavoriteAppForWidget();

        if (!Util.hasAppLaunchedOnce()) {
            Util.setAppHasLaunchedOnce();
        }

        firstTimeInstruction.setVisibility(View.GONE);
    }

    /**
     * Sends a widget update broadcast after a 200 ms delay. The run method returns early when the
     * fragment has no activity by then, because the intent and the widget lookup both need a
     * context.
     */
    private void notifyUpdateFavoriteAppForWidget() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                Intent mIntent = new Intent(getActivity(), PFavoriteAppWidget.class);
                mIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Collects every placed instance of the favorite-app widget so the broadcast
                // updates all of them.
                int[] ids = AppWidgetManager.getInstance(getActivity()).getAppWidgetIds(new ComponentName(getActivity(), PFavoriteAppWidget.class));
                mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                getActivity().sendBroadcast(mIntent);
            }
        }, 200);
    }

    /**
     * The state context is read only for the opened state. There it decides whether the plus
     * button shows for the current page.
     */
    public void onSidebarStateChanged(int state, SidebarStateContext stateContext) {
        // 1: sidebar opened
        if (state == 1) {
            updatePlusButtonVisible(stateContext.currentUrl);
        }
    }

    /**
     * The analytics event is logged only when a listener is set, unlike the quick-guide and
     * support handlers.
     */
    void onPlusButtonClicked() {
        // empty key so that no sidebar item is highlighted
        currentDisplayedAppKey = "";

        if (sidebarEventListener != null) {
            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_PLUS_BTN_SELECTED, null);
            sidebarEventListener.onPlusButtonClicked();
        }
    }

    void onHomeButtonClicked() {
        // empty key so that no sidebar item is highlighted
        currentDisplayedAppKey = "";

        if (sidebarEventListener != null) {
            FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_HOME, null);
            sidebarEventListener.onHomeButtonClicked();
        }
    }

    /**
     * Logged even when no listener is set; only the forwarding step depends on the listener.
     */
    void onQuickGuideButtonClicked() {
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_GUIDE_OPEN, null);
        if (sidebarEventListener != null)
            sidebarEventListener.onQuickGuideButtonClicked();
    }

    /**
     * Opens the support page with a view intent, which normally goes to a browser. It does not
     * close the sidebar.
     */
    void onSupportButtonClicked() {
        FirebaseLogger.getSharedInstance().logEvent(Constants.FIREBASE_EVENT_SUPPORT_CLICKED, null);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
        startActivity(browserIntent);
    }

    /**
     * Forwards the choice to the listener. Access time, order and highlight are handled by the
     * row's click handler.
     */
    void onSidebarItemClicked(String nodeId, String appName) {
        if (sidebarEventListener != null) {
            sidebarEventListener.onOpenAppRequested(nodeId, appName);
        }
    }

    private void updatePlusButtonVisible(String currentUrl) {
        // hide plus btn when on ap mode or ftl or protalocal
        if (ApModeListener.isConnectedToProta()
                || Util.UrlChecker.isFtl(currentUrl, true)
                || Util.UrlChecker.isProtaLocal(currentUrl, true)) {
            imageButtonPlus.setVisibility(View.GONE);
        }
        else {
            imageButtonPlus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation first. It then slides the row off to the left by its own width and
     * removes the item only when the animation ends. The position is read at that moment, not when
     * the user tapped.
     */
    private void removeSidebarItem(final SidebarListAdapter.ViewHolder viewHolder) {
        PAlertDialogFragment.showDialog(getActivity(),
                Constants.DIALOG_DEFAULT_TITLE,
                "Remove ?",
                new PAlertDialogFragment.PAlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogFragment dialog) {
                            // Animating "x" to minus the width moves the row's left edge fully off
                            // screen. onBindViewHolder resets translationX to 0, so a reused
                            // holder appears in place again.
                            ObjectAnimator anim = ObjectAnimator
                                    .ofFloat(viewHolder.layoutSidebarItem,
                                            "x",
                                            -viewHolder.layoutSidebarItem.getWidth());

                            anim.addListener(new PAnimation.SimpleAnimationListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    sidebarController.remove(viewHolder.getLayoutPosition());
                                }
                            });

                            anim.start();
                    }

                    @Override
                    public void onNegativeClick(DialogFragment dialog) {
                    }
                });
    }

    /**
     * Flips the flag on the shared item in place. The analytics event is logged only when the item
     * becomes a favorite. The change reaches storage at the next
     * reOrderItemPositionAndSaveToStorage call, such as when edit mode ends or the sidebar closes.
     */
    private void toggleSidebarItemFavorite(SidebarItem sidebarItem) {
        sidebarItem.isFavorite = !sidebarItem.isFavorite;
        if (sidebarItem.isFavorite) {
            FirebaseLogger.getSharedInstance()
                    .logEventWithParams(Constants.FIREBASE_EVENT_SHORTCUT_FAVORITED,
                            Constants.FIREBASE_EVENT_PARAM_APPNAME,
                            sidebarItem.appName,
                            Constants.FIREBASE_EVENT_PARAM_NODEID,
                            sidebarItem.nodeId);
        }
    }

    //SidebarControllerEventListener
    @Override
    public void onNewItemAdded(SidebarItem item, int insertPos) {

        // Highlights the new item. The insert notice is followed by a full refresh, so the old
        // highlighted row is also redrawn without its highlight.
        currentDisplayedAppKey = Util.getAppkeyFrom(item.nodeId, item.appName);
        recyclerViewAdapter.notifyItemInserted(insertPos);
        recyclerViewAdapter.notifyDataSetChanged();

        FirebaseLogger.getSharedInstance()
                .logEventWithParams(Constants.FIREBASE_EVENT_SHORTCUT_ADDED,
                        Constants.FIREBASE_EVENT_PARAM_APPNAME,
                        item.appName,
                        Constants.FIREBASE_EVENT_PARAM_NODEID,
                        item.nodeId);
    }

    @Override
    public void onItemRemoved(int removedIndex, String nodeId, String appName) {
        // Logs the removal, tells the listener which app was removed, and then lets the adapter
        // animate the row out at the reported index.
        FirebaseLogger.getSharedInstance()
                .logEventWithParams(Constants.FIREBASE_EVENT_SHORTCUT_DELETED,
                        Constants.FIREBASE_EVENT_PARAM_APPNAME,
                        appName,
                        Constants.FIREBASE_EVENT_PARAM_NODEID,
                        nodeId);

        sidebarEventListener.onRemoveAppRequested(nodeId, appName);

        recyclerViewAdapter.notifyItemRemoved(removedIndex);
    }

    @Override
    public void onItemStateChanged(int index) {
        // Redraws a single row after the controller changes that item's state.
        recyclerViewAdapter.notifyItemChanged(index);
    }

    @Override
    public void onItemOrderChange() {
        // Rebinds every row after the controller reorders them.
        recyclerViewAdapter.notifyItemRangeChanged(0, sidebarController.sidebarItems.size());
    }

    @Override
    public void onItemsReordered() {
        // Rebuilds the adapter and drag manager from storage after the controller reports a
        // reorder.
        loadSidebarCacheAndMakeAdapter();
    }

    // EventHandler
    @Override
    public void handleEvent(Event event) {
        // Each type is checked on its own. An event matching none of the three types is ignored.
        if (event instanceof SidebarEvent) {
            handleSidebarEvent((SidebarEvent) event);
        }

        if (event instanceof OpenAppRequestEvent) {
            handleOpenAppEvent((OpenAppRequestEvent) event);
        }

        if (event instanceof ProtaConnectionEvent) {
            handleProtaConnectionEvent();
        }
    }

    private void handleSidebarEvent(SidebarEvent event) {
        // The payload is cast to the sidebar event type. Types other than EnableBeta and
        // DisableBeta leave the UI unchanged.
        SidebarEvent.SidebarEventType eventType =
                (SidebarEvent.SidebarEventType)event.getRequestPayload();

        if (eventType == SidebarEvent.SidebarEventType.EnableBeta) {
            enableBetaModeUi();

        } else if (eventType == SidebarEvent.SidebarEventType.DisableBeta) {
            disableBetaModeUi();
        }
    }

    private void handleOpenAppEvent(OpenAppRequestEvent requestEvent) {
        String nodeId = requestEvent.getNodeId();
        String appName = requestEvent.getAppName();
        handleOpenApp(nodeId, appName);
    }

    /**
     * An existing item gets a new access time and moves to the top, while a missing one is created
     * and added. Adapter updates here come only through the controller's listener callbacks. The
     * new highlight key, the saved order and the widget refresh follow in every case.
     */
    public void handleOpenApp(String nodeId, String appName) {
        // create new item if not exist
        if (sidebarController.hasItem(nodeId, appName)) {
            SidebarItem sidebarItem = sidebarController.getItem(nodeId, appName);
            sidebarController.updateAccessedTime(sidebarItem);
            sidebarController.pushToTop(sidebarItem);

        } else {
            sidebarController.addItem(SidebarItem.create(nodeId, appName));
        }

        // Opening any app ends the first-time hint, even before the sidebar is first closed.
        if (firstTimeInstruction.getVisibility() == View.VISIBLE) {
            firstTimeInstruction.setVisibility(View.GONE);
        }

        currentDisplayedAppKey = Util.getAppkeyFrom(nodeId, appName);
        sidebarController.reOrderItemPositionAndSaveToStorage();
        notifyUpdateFavoriteAppForWidget();
    }

    /**
     * While connected in AP mode the list is replaced by the AP-mode text. Otherwise the list is
     * shown again.
     */
    public void handleProtaConnectionEvent() {
        if (ApModeListener.isConnectedToProta()) {
            recyclerViewSidebar.setVisibility(View.GONE);
            textViewApMode.setVisibility(View.VISIBLE);

        } else {
            recyclerViewSidebar.setVisibility(View.VISIBLE);
            textViewApMode.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the device beta mode from the handler and shows or hides the beta section to match.
     */
    private void checkBetaModeUi() {
        if (betaModeHandler.getDeviceBetaMode() == BetaModeHandler.DeviceBetaMode.Enable) {
            enableBetaModeUi();
        } else {
            disableBetaModeUi();
        }
    }

    /**
     * Showing the section also re-prepares its button. That button only gets new text and a new
     * listener when the handler reports Enable.
     */
    private void enableBetaModeUi() {
        layoutBetaMode.setVisibility(View.VISIBLE);
        setupBetaButtonAction();
    }

    private void disableBetaModeUi() {
        layoutBetaMode.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the handler reports Enable, so otherwise the button keeps its previous
     * text and listener. A confirmed dialog sends the deactivate request; cancelling does nothing.
     */
    private void setupBetaButtonAction() {
        if (betaModeHandler.getDeviceBetaMode() == BetaModeHandler.DeviceBetaMode.Enable) {
            buttonBetaModeToggle.setText("Deactivate");
            buttonBetaModeToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    betaModeHandler.showBetaDialog(getActivity(), "Deactivate Beta Mode?", new BetaModeHandler.BetaModeDialogListener() {
                        @Override
                        public void onPositive() {
                            betaModeHandler.sendDeviceDeactivateRequestToProtaSpace();
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
            });
        }
    }


    /**
     * Binds SidebarItem objects to rows and takes part in drag-and-drop. It shares its list with
     * the controller, so drag moves reorder the controller's data in memory until it is saved.
     */
    public class SidebarListAdapter extends RecyclerView.Adapter<SidebarListAdapter.ViewHolder> implements DraggableItemAdapter<SidebarListAdapter.ViewHolder> {

        Context context;
        List<SidebarItem> sidebarItems;

        public SidebarListAdapter(Context ctx, List<SidebarItem> items) {
            this.context = ctx;
            this.sidebarItems = items;
            // Stable ids taken from each item's uniqueId let RecyclerView and the drag manager
            // follow rows while they move.
            setHasStableIds(true);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Replaces the stored context with the parent's context, which is later used for icon
            // lookups.
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View sidebarItemView = inflater.inflate(R.layout.item_sidebar_item, parent, false);

            return new ViewHolder(sidebarItemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Sets the default background first, and the highlight check at the end overrides it.
            // Keep this order so a reused holder never keeps an old highlight.
            viewHolder.layoutSidebarItem.setBackgroundColor(getResources().getColor(R.color.sidebar_background_blue));
            viewHolder.layoutSidebarItem.setTranslationX(0);

            SidebarItem sidebarItem = sidebarItems.get(position);
            viewHolder.sidebarItem = sidebarItem;
            viewHolder.textViewAppName.setText(sidebarItem.getNiceAppName());
            viewHolder.textViewDisplayName.setText(sidebarItem.displayName);
            // The relative-time view counts from the item's last access time, which must not be
            // null.
            viewHolder.textViewLastAccessedTime.setReferenceTime(sidebarItem.lastAccessedTime.getTime());

            setupUiForImageViewAppIcon(viewHolder, sidebarItem);
            setupUiForImageViewAppIconFavoriteStatus(viewHolder, sidebarItem);
            setupUiForButtonRemoveItem(viewHolder);
            setupUiForButtonMove(viewHolder);
            setupUiForButtonFavorite(viewHolder, sidebarItem);

            // An empty key means no row is highlighted. Otherwise only the row whose node id and
            // app name give the same key is highlighted.
            if (!currentDisplayedAppKey.isEmpty() &&
                    Util.getAppkeyFrom(sidebarItem.nodeId, sidebarItem.appName).contentEquals(currentDisplayedAppKey)) {
                viewHolder.layoutSidebarItem.setBackgroundColor(getResources().getColor(R.color.sidebar_appIconDefault));
            }
        }

        @Override
        public long getItemId(int position) {
            return sidebarItems.get(position).uniqueId;
        }

        @Override
        public int getItemCount() {
            return sidebarItems.size();
        }

        /**
         * Finds the icon drawable by a name derived from the app name. getIdentifier returns 0
         * when no drawable has that name. Edit mode hides the icon and its background to make room
         * for the row controls.
         */
        private void setupUiForImageViewAppIcon(ViewHolder viewHolder, SidebarItem sidebarItem) {
            String appNameImage = Util.getImageNameForAppName(sidebarItem.appName);
            int res = context.getResources().getIdentifier(appNameImage, "drawable", context.getPackageName());
            viewHolder.imageViewAppIcon.setImage(ImageSource.resource(res));

            viewHolder.imageViewAppIconBackground.setVisibility(View.VISIBLE);
            viewHolder.imageViewAppIcon.setVisibility(View.VISIBLE);

            if (isEditMode) {
                viewHolder.imageViewAppIconBackground.setVisibility(View.GONE);
                viewHolder.imageViewAppIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the favorite status icon; setupUiForButtonFavorite decides whether it shows.
         * setupUiForButtonRemoveItem runs after this in onBindViewHolder and sets the remove
         * button's visibility again.
         */
        private void setupUiForImageViewAppIconFavoriteStatus(ViewHolder viewHolder, SidebarItem sidebarItem) {
            viewHolder.imageViewAppIconFavoriteStatus.setVisibility(View.GONE);

            if (!isEditMode && sidebarItem.isFavorite)
                viewHolder.imageButtonRemoveItem.setVisibility(View.VISIBLE);
        }

        /**
         * Reattaches the click listener on every bind so it refers to this holder. The remove
         * button is visible only in edit mode.
         */
        private void setupUiForButtonRemoveItem(final ViewHolder viewHolder) {
            viewHolder.imageButtonRemoveItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeSidebarItem(viewHolder);
                }
            });

            viewHolder.imageButtonRemoveItem.setVisibility(View.GONE);

            if (isEditMode) {
                viewHolder.imageButtonRemoveItem.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the drag handle only in edit mode, then refreshes the heart icon for the holder's
         * current position.
         */
        private void setupUiForButtonMove(ViewHolder viewHolder) {
            viewHolder.moveButton.setVisibility(View.GONE);

            if (isEditMode) {
                viewHolder.moveButton.setVisibility(View.VISIBLE);
            }

            viewHolder.changeFavIcon();
        }

        /**
         * In edit mode the heart button shows. Outside it, the status icon shows only for
         * favorites.
         */
        private void setupUiForButtonFavorite (ViewHolder viewHolder, SidebarItem sidebarItem) {
            viewHolder.favButton.setVisibility(View.GONE);

            if (isEditMode) {
                viewHolder.favButton.setVisibility(View.VISIBLE);
            } else {
                // show favorite status icon only if the item is favorite
                if (sidebarItem.isFavorite) {
                    viewHolder.imageViewAppIconFavoriteStatus.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Moves the item inside the shared list. With [A,B,C,D], moving from 0 to 2 removes A to
         * give [B,C,D], then inserts it at 2 to give [B,C,A,D]. The new order is in memory only
         * until it is saved.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            SidebarItem movedItem = sidebarItems.remove(fromPosition);

            FirebaseLogger.getSharedInstance()
                    .logEventWithParams(Constants.FIREBASE_EVENT_SHORTCUT_REORDERED,
                            Constants.FIREBASE_EVENT_PARAM_APPNAME,
                            movedItem.appName,
                            Constants.FIREBASE_EVENT_PARAM_NODEID,
                            movedItem.nodeId );

            sidebarItems.add(toPosition, movedItem);

            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Always allows a drag to start. Whether a drag can begin at all is controlled by the
         * manager's initiation flags.
         */
        @Override
        public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
            // Turns drag initiation off again when the manager asks for the range. Returning null
            // puts no range limit on the drag.
            toggleDragDropModeInSidebar(false);
            return null;
        }

        /**
         * A drop is allowed only between items with the same favorite flag. A favorite dragged
         * over a non-favorite row stays where it is, and the reverse is refused as well.
         */
        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            SidebarItem dragItem = sidebarItems.get(draggingPosition);
            SidebarItem dropItem = sidebarItems.get(dropPosition);

            return dragItem.isFavorite == dropItem.isFavorite;
        }


        /**
         * Holds one row's views and the item last bound to it. The row, heart and drag-handle
         * listeners are set up once here when the holder is created.
         */
        public class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {

            ViewGroup layoutSidebarItem;
            ImageButton imageButtonRemoveItem;
            ImageView imageViewAppIconBackground;
            SubsamplingScaleImageView imageViewAppIcon;
            ImageView imageViewAppIconFavoriteStatus;
            TextView textViewAppName;
            TextView textViewDisplayName;
            RelativeTimeTextView textViewLastAccessedTime;
            final ImageButton moveButton;
            final ImageButton favButton;
            SidebarItem sidebarItem;

            public ViewHolder(View itemView) {
                super(itemView);

                // layoutSidebarItem has to be found before any listener can change its background.
                setupLayout();
                imageButtonRemoveItem = (ImageButton)itemView.findViewById(R.id.imageButton_sidebarItem_removeItem);
                imageViewAppIconBackground = (ImageView)itemView.findViewById(R.id.imageView_sidebarItem_appIconBackground);
                imageViewAppIcon = (SubsamplingScaleImageView)itemView.findViewById(R.id.imageView_sidebarItem_appIcon);
                imageViewAppIconFavoriteStatus = (ImageView)itemView.findViewById(R.id.imageView_sidebarItem_appIconFavoriteStatus);
                textViewAppName = (TextView)itemView.findViewById(R.id.textView_sidebarItem_appName);
                textViewDisplayName = (TextView)itemView.findViewById(R.id.textView_sidebarItem_displayName);
                textViewLastAccessedTime = (RelativeTimeTextView)itemView.findViewById(R.id.textView_sidebarItem_lastAccessedTime);
                itemView.setOnClickListener(this);

                favButton = (ImageButton) itemView.findViewById(R.id.imageButton_sidebarItem_favButton);
                // At construction the holder has no position yet, so changeFavIcon's guard returns
                // early here. The heart icon is set later at bind.
                setupFavButton();

                moveButton = (ImageButton) itemView.findViewById(R.id.imageButton_sidebarItem_moveButton);
                setupMoveButton();
            }

            private void setupLayout() {
                layoutSidebarItem = (ViewGroup)itemView.findViewById(R.id.layout_sidebarItem);
            }

            /**
             * Touching the drag handle turns drag initiation on for down and move events and
             * highlights the row. Lifting the finger turns initiation off and restores the default
             * background. Every touch is consumed, so the handle itself never receives a click.
             */
            private void setupMoveButton() {

                moveButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            toggleDragDropModeInSidebar(true);
                            layoutSidebarItem.setBackgroundColor(getResources().getColor(R.color.sidebar_appIconDefault));

                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            toggleDragDropModeInSidebar(true);
                            layoutSidebarItem.setBackgroundColor(getResources().getColor(R.color.sidebar_appIconDefault));

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            toggleDragDropModeInSidebar(false);
                            layoutSidebarItem.setBackgroundColor(getResources().getColor(R.color.sidebar_background_blue));
                        }

                        return true;
                    }
                });
            }

            /**
             * Reads the item at the holder's layout position when tapped, flips its favorite flag
             * and redraws the heart. Nothing is saved here.
             */
            private void setupFavButton() {
                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SidebarItem item = sidebarItems.get(getLayoutPosition());
                        if(item != null) {
                            toggleSidebarItemFavorite(item);
                            changeFavIcon();
                        }
                    }
                });

                changeFavIcon();
            }

            private void changeFavIcon() {
                // Skips the update when the holder has no position (-1) or its position is past
                // the end of the list.
                if(!(getLayoutPosition() >= 0 && getLayoutPosition() < sidebarItems.size())) return;

                SidebarItem item = sidebarItems.get(getLayoutPosition());
                if(item.isFavorite)
                    favButton.setImageDrawable(getResources().getDrawable(R.drawable.sb_love_red));
                else
                    favButton.setImageDrawable(getResources().getDrawable(R.drawable.sb_love_grey));
            }

            /**
             * Taps are ignored in edit mode, so rows cannot be opened while their controls are
             * shown. Otherwise the row is highlighted at once, the item's access time is updated
             * and it moves to the top. The listener opens the app, the highlight key is updated
             * and the sidebar closes.
             */
            @Override
            public void onClick(View clickedView) {
                if (isEditMode)
                    return;

                SidebarItem sidebarItem = sidebarItems.get(getLayoutPosition());

                FirebaseLogger.getSharedInstance().logEventWithParams(Constants.FIREBASE_EVENT_SHORTCUT_CLICKED,
                        Constants.FIREBASE_EVENT_PARAM_APPNAME,
                        sidebarItem.appName,
                        Constants.FIREBASE_EVENT_PARAM_NODEID,
                        sidebarItem.nodeId);

                clickedView.setBackgroundColor(getResources().getColor(R.color.sidebar_appIconDefault));

                sidebarController.updateAccessedTime(sidebarItem);
                sidebarController.pushToTop(sidebarItem);
                onSidebarItemClicked(sidebarItem.nodeId, sidebarItem.appName);
                currentDisplayedAppKey = Util.getAppkeyFrom(sidebarItem.nodeId, sidebarItem.appName);

                closeSidebar();
            }
        }
    }

    /**
     * Carries the URL shown when the sidebar changes state. It is used to decide whether the plus
     * button is visible.
     */
    public static class SidebarStateContext {
        public String currentUrl;

        public SidebarStateContext(String url) {
            currentUrl = url;
        }
    }

    /**
     * Implemented by the host to close the sidebar and to act on the buttons, app opens and
     * removals reported by this fragment.
     */
    public interface SidebarEventListener {
        void onSidebarCloseButtonClicked();
        void onPlusButtonClicked();
        void onHomeButtonClicked();
        void onQuickGuideButtonClicked();
        void onOpenAppRequested(String nodeId, String appName);
        void onRemoveAppRequested(String nodeId, String appName);
    }
}
