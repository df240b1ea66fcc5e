/*
 * Runs the main editing screen of a layered image editor. onCreate builds a zoomable working area
 * that stacks the background holder, the text-and-shape container, hidden tool overlays, a
 * vignette and a guide grid, then loads a preset, an incoming image or restored state. Menus,
 * popups and option fragments all send numeric action IDs to doActionFor, which opens dialogs,
 * option panels or tools and records History undo steps before each change. The whole editor state
 * passes through Bundles: putStateInBundle and putUiStateInBundle fill them, and setScreenContent,
 * recreatePreviewBg and recreatePreview rebuild the screen from them. The same Bundles back
 * instance state, timed autosaves, saved projects and text styles, which are stored as JSON
 * "data.plab" files under the app's files directory, next to billing, ads and image export.
 */
package com.nordevio.imagetools.pixellab;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.nordevio.imagetools.pixellab.Image.BackgroundImageHolder;
import com.nordevio.imagetools.pixellab.Image.CropInfo;
import com.nordevio.imagetools.pixellab.Image.ImageCropperDialog;
import com.nordevio.imagetools.pixellab.ImageInfo.CurrImage;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.ImageInfo.displayInfo;
import com.nordevio.imagetools.pixellab.ShapeObject.ArrowPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.BezierPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.BmpPathMasks;
import com.nordevio.imagetools.pixellab.ShapeObject.ColorPickerTool;
import com.nordevio.imagetools.pixellab.ShapeObject.DrawingPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.PerspectiveTool;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapesCreator;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.ControlsHolder;
import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.functions.spansIntervals;
import com.nordevio.imagetools.pixellab.controls.optionExpand;
import com.nordevio.imagetools.pixellab.controls.widgets.CustomTextMenu;
import com.nordevio.imagetools.pixellab.controls.widgets.EraseBitmapDialog;
import com.nordevio.imagetools.pixellab.controls.widgets.ZoomButton;
import com.nordevio.imagetools.pixellab.controls.widgets.option_label;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.effects.noise_bg;
import com.nordevio.imagetools.pixellab.effects.stripes_bg;
import com.nordevio.imagetools.pixellab.effects.vignette_fg;
import com.nordevio.imagetools.pixellab.font.fontDialogFragment;
import com.nordevio.imagetools.pixellab.layers.LayersHolder;
import com.nordevio.imagetools.pixellab.undo.History;
import com.nordevio.imagetools.pixellab.undo.HistoryType;
import com.nordevio.imagetools.pixellab.undo.UndoOperation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.nordevio.imagetools.pixellab.appActionConstants.*;

/**
 * Serves as the listener for the layers panel buttons, the History step count, selection and
 * object changes reported by the text-and-shape container, and grid panel toggles, so each of
 * those components calls back into this activity.
 */
public class MainActivity extends AppCompatActivity implements
        LayersHolder.OnButtonsListener, History.OnHistoryListener, textContainer.OnSelectionChangedListener, GridPanel.OnGridUpdated {
    /**
     * Salt bytes that, together with the package name and the device's Android ID, key the stored
     * data of the licensing policy built in onCreate.
     */
    private static final byte[] SALT = "YOUR_LICENSING_SALT".getBytes();
    private static final String USER_IN_EU = "1X1EQoF";
    /**
     * TinyDB key for whether the last session ended through a confirmed exit. It is written true
     * by the exit dialogs and false by doneLoadingContent. A false value at the next launch means
     * the app was left some other way, so autosave recovery is offered and cache trimming is
     * skipped.
     */
    private static final String EXITED_BY_USER = "exitedByUser";
    /**
     * Key in the bundle handed to the system that holds the name of the private file where the
     * full state was written. saveState writes it and getState reads it.
     */
    public static final String PERSISTED_STATE = "persistedState";
    /**
     * Static so other classes can reach the working area's geometry, zoom, layer scroll view,
     * object container, background holder and grid panel. onCreate replaces it on every creation
     * of the activity.
     */
    public static displayInfo workingAreaInfo;
    public BackgroundImageHolder bg_layout;
    public textContainer textContain;
    public ZoomWidget zoomWidget;
    public DrawingPanel drawingPanel;
    public PerspectiveTool perspectiveTool;
    public ColorPickerTool colorPickerTool;
    public ArrowPanel arrowPanel;
    public GridPanel gridPanel;
    public BezierPanel bezierPanel;
    public ShapesCreator shapesCreatorTool;
    /**
     * Created at field initialisation with this activity as listener, so every change in the step
     * count reaches countChange and updates the undo button.
     */
    public History history = new History(this);
    public vignette_fg vignetteEffect;
    public stripes_bg stripesEffect;
    public noise_bg noiseEffect;
    public ZoomButton zoomButton;
    View toolsPanel = null;
    View topBar = null;
    View exitFScreen = null;
    RelativeLayout previewPanel;
    View previewContainer;
    /**
     * Background model (size, colour, gradient, photo, crop, rotation) that bg_layout draws.
     * setUsedImage can swap it for another instance.
     */
    public CurrImage usedImage = null;
    LinearLayout content;
    FrameLayout workingArea;
    /**
     * Fitted on-screen size of the working area, written by setScreenContent from the preview
     * panel size and the background's aspect ratio.
     */
    int displayWidth = 0;
    int displayHeight = 0;
    InterstitialAd mInterstitialAd;
    Resources rsc;
    TinyDB tinydb;
    private BillingClient mBillingClient;
    boolean billingClientConnected = false;
    private ControlsHolder fragmentTools;
    /**
     * Weak references to the option fragments added by expandOptionFor. recycleFragments removes
     * any that are still alive and then empties the list.
     */
    private List<WeakReference<Fragment>> mFragments = new ArrayList<>();
    /**
     * Restored state that has not been applied to the screen yet. It is cleared by
     * doneLoadingContent. While it is non-null, onSaveInstanceState saves it again unchanged
     * instead of reading half-built views.
     */
    Bundle instanceState = null;
    /**
     * Becomes true once the first content load finishes. Until then onSaveInstanceState marks the
     * saved state invalid instead of snapshotting the views.
     */
    boolean loadedContent = false;
    LinearLayout layersLayout;
    LayersHolder layersHolder;
    ImageButton layersHandle;
    /**
     * Overwritten in onCreate with the layers_layout_width dimension. It sets how far the panel
     * slides: fully hidden at minus this width, minimized at minus (width − handle width).
     */
    private float layersLayoutWidth = 10;
    /**
     * Set when an option panel slid the layers panel to its minimized position. doneEditing reads
     * it to slide the panel back.
     */
    private boolean minimizedLayersForAction;
    /**
     * Copy of the EXITED_BY_USER flag as read at startup. applyDefaultPreset uses it to decide
     * whether to offer the newest autosave.
     */
    private boolean exitedByUser = true;
    /**
     * Folder of the project loaded from a file, used by the "save changes" menu item. It stays
     * null for asset presets, autosaves and fresh starts, because only loadPresetFromFile writes
     * "projectDir" into the bundle, and never for paths containing "/autosave/".
     */
    private String currentProjectDir = null;
    /**
     * Last action ID passed to doActionFor. A negative value marks an operation in progress, and
     * onBackPressed then asks for confirmation before closing its panel.
     */
    private int currentAction = 1000;
    /**
     * Base autosave period in milliseconds. autoSaveRunnable doubles it, to 50 s, for the wait
     * that follows a tick that scheduled a save.
     */
    private long autoSaveInterval = 25000;
    private Context mContext;

    /**
     * Shuts down the license checker and removes any pending autosave tick, so the handler does
     * not run the runnable after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mChecker.onDestroy();
        stopAutoSave();
    }

    /**
     * Reads the in-app purchases the billing client knows about and passes them to
     * handlePurchases. A null list leaves the premium state as it is. It is only ever run through
     * startBillingConnection, which runs it after the client reports a working connection.
     */
    Runnable queryPurchasesRunnable = () -> {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

        List<Purchase> list = result.getPurchasesList();
        if (list != null)
            handlePurchases(list);
    };

    /**
     * Drags the layers panel sideways by its handle, using the raw screen X so the panel moving
     * under the finger does not distort the deltas. The panel stays between fully open (x = 0) and
     * showing only the handle.
     */
    private View.OnTouchListener layerHandleListener = new View.OnTouchListener() {
        float previousX;
        float minX = -10f;
        float dX = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getRawX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    previousX = x;
                    dX = 0f;
                    // Recomputed on each press because the handle's width is known only after
                    // layout. For example, a 300 px panel with a 40 px handle gives minX = −260.
                    minX = -1.f * (layersLayoutWidth - layersHandle.getWidth());
                    break;

                case MotionEvent.ACTION_MOVE:
                    dX = x - previousX;
                    previousX = x;


                    // Clamps to [minX, 0]. With minX = −260, a panel at −100 dragged 150 px right
                    // lands at 0, and one dragged 200 px left lands at −260.
                    float newX = Math.min(0, layersLayout.getX() + dX);
                    newX = Math.max(minX, newX);

                    layersLayout.setX(newX);

                    // Dragging a panel that an option panel had dimmed restores full opacity. The
                    // minimized flag stays set, so doneEditing still animates it fully open.
                    if (layersLayout.getAlpha() != 1 && minimizedLayersForAction) {
                        layersLayout.setAlpha(1.f);
                    }
                    break;
            }
            // Consumes every event, including ones not handled above, so the handle keeps
            // receiving the whole gesture.
            return true;
        }
    };

    /**
     * True only while an option panel is showing: something must be on the back stack and a
     * fragment tagged "option_expand" must exist.
     */
    public boolean isOptionExpandOpen() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() != 0) {
            Fragment frag = manager.findFragmentByTag("option_expand");
            return frag != null;
        }
        return false;
    }

    /**
     * Asks the open option panel, if any, to run its own cancel action. With no panel open it does
     * nothing.
     */
    public void optionExpandCancelAction(){
        FragmentManager manager = getSupportFragmentManager();
        optionExpand frag = (optionExpand) manager.findFragmentByTag("option_expand");
        if (frag != null){
            frag.doCancelAction();
        }
    }

    public void undoAddLastHistory(){
        this.history.undoAddLastStep();
    }

    /**
     * With an option panel on the back stack, back pops it, and if currentAction is negative it
     * asks first. With nothing on the back stack, back means leaving the app and needs
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() != 0) {
            // Negative action IDs are operations that hide the non-modal controls (see
            // doActionFor), so leaving them by accident is guarded by a dialog.
            if (currentAction < 0) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(getString(R.string.operation_confirmation));
                dlgAlert.setMessage(R.string.confirm_stop_op);
                dlgAlert.setPositiveButton(getApplicationContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.super.onBackPressed();
                    }
                });
                dlgAlert.setNegativeButton(getApplicationContext().getString(android.R.string.no), null);
                dlgAlert.show();
            } else {
                super.onBackPressed();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.exit_confirm)
                    .setTitle(R.string.confirm_operation)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            // Recording a deliberate exit makes the next clean launch trim caches
                            // and delete autosaves, and it suppresses the recovery prompt.
                            tinydb.putBoolean(EXITED_BY_USER, true);
                            MainActivity.super.onBackPressed();
                        }
                    }).show();
        }

    }

    /**
     * Maps the hardware menu key to a tap on the top menu button, unless the top bar is hidden for
     * an operation. The key is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                View topMenu = findViewById(R.id.action_menu);
                if (topMenu != null && !hiddenNonModal)
                    topMenu.performClick();
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Requests storage write permission through TedPermission and runs doOnGranted only when it is
     * granted. A denial shows a toast, and anything the library throws is swallowed, so the
     * callback simply does not run in that case.
     */
    void checkPermissionsAndDo(final Runnable doOnGranted) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (doOnGranted != null)
                    doOnGranted.run();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(MainActivity.this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        };

        try {
            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage(R.string.denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Order matters here: window flags are set before any content, the real state is loaded from
     * its file before super.onCreate so restored fragments see the full bundle, and the state file
     * is deleted only after it has been read.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
        }
        Bundle stateToCreate = getState(savedInstanceState);
        Log.d("Test", "mylog context.getFilesDir(): " + getApplicationContext().getFilesDir());
        // Removes each private file listed by fileList, including the state file that getState has
        // just read, so stale state files do not pile up between runs.
        deleteAppFiles();
        super.onCreate(stateToCreate);

        // Brings back the camera output path so that a camera result arriving after the process
        // was recreated can still find the photo.
        if (stateToCreate != null) {
            mCurrentPhotoFile = (File) stateToCreate.getSerializable("currPath");
        }

        tinydb = new TinyDB(this.getApplicationContext());
        exitedByUser = tinydb.getBoolean(EXITED_BY_USER, true);

        smContext = this;
        // On a fresh start, or when the previous save flagged itself invalid, caches are trimmed
        // only after a deliberate exit. trimCache deletes the autosave folder, so skipping it
        // after a crash keeps the autosaves for the recovery prompt.
        if (stateToCreate == null || stateToCreate.getBoolean("invalidBundle")) {
            if (exitedByUser) {
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        trimCache();
                    }
                });
            }
        } else {
            // A usable restored bundle is kept until the deferred content load below applies it.
            instanceState = stateToCreate;
        }

        rsc = getResources();
        setContentView(R.layout.activity_main);


        // Starts the ads SDK and begins loading the first interstitial. The completion callback is
        // left empty.
        MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        requestNewInterstitial();

        toolsPanel = findViewById(R.id.toolsPanel);
        topBar = findViewById(R.id.main_topBar);
        exitFScreen = findViewById(R.id.exit_fscreen);
        exitFScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        ImageButton quickRemove = (ImageButton) findViewById(R.id.quick_delete_action);
        ImageButton quickEdit = (ImageButton) findViewById(R.id.quick_edit_action);
        quickRemove.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.actionbar_color));
        quickEdit.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.actionbar_color));
        quickRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCurrObject();
            }
        });
        // Creates the main, add and save menus and the four quick popups before any listener below
        // can show one.
        loadQuickMenus();
        quickEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button opens the popup that matches the current selection: text or
                // shape. With nothing selected it does nothing.
                History.ComponentType selectedType = textContain.getCurrentSelectedType();
                if (selectedType == null)
                    return;
                if (selectedType == History.ComponentType.text && quickTextMenu != null) {
                    quickTextMenu.showAsDropDown(v);
                } else if (selectedType == History.ComponentType.shape && quickShapeMenu != null) {
                    quickShapeMenu.showAsDropDown(v);
                }
            }
        });

        content = (LinearLayout) findViewById(R.id.content);
        workingArea = (FrameLayout) findViewById(R.id.workingArea);
        previewPanel = (RelativeLayout) findViewById(R.id.previewPanel);

        previewContainer = findViewById(R.id.preview);

        bg_layout = (BackgroundImageHolder) findViewById(R.id.bg_holder);

        // Minimal background model used only until a preset or restored state replaces its
        // options.
        usedImage = new CurrImage(1, 1, -1);

        bg_layout.setUsedImage(usedImage);

        textContain = new textContainer(this.getApplicationContext());


        // The zoom widget transforms the working area as its single child, so zoom and pan apply
        // to everything stacked inside it.
        zoomWidget = (ZoomWidget) findViewById(R.id.zoom_widget);
        if (zoomWidget != null) {
            zoomWidget.setChild(workingArea);
        }

        // Undo starts disabled. countChange enables it once History holds a step.
        updateUndoButtonEnabled(false);

        zoomButton = (ZoomButton) findViewById(R.id.zoom_button);
        zoomWidget.setNotifyOnChange(zoomButton);
        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean on) {
                zoomWidget.toggleZoom(on);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });

        // Collects the working area, zoom widget, layers scroll view, object container, background
        // and grid in the shared static so other classes can reach them.
        workingAreaInfo = new displayInfo(workingArea, zoomWidget);
        workingAreaInfo.setLayerHolderScroll((ScrollView) findViewById(R.id.layers_holder_scroll));
        workingAreaInfo.setTextContain(textContain);
        workingAreaInfo.setBgLayout(bg_layout);

        layersHolder = (LayersHolder) findViewById(R.id.layers_holder);
        layersHolder.setButtonsListener(this);
        // Object changes in the container are forwarded to the layers panel so the list of layers
        // stays in step with the canvas.
        textContain.setLayersListener(layersHolder);
        layersLayout = (LinearLayout) findViewById(R.id.layers_layout);
        layersHandle = (ImageButton) findViewById(R.id.layers_layout_handle);
        if (layersHandle != null)
            layersHandle.setOnTouchListener(layerHandleListener);

        layersLayoutWidth = getResources().getDimension(R.dimen.layers_layout_width);

        // The Bezier tool listens to zoom changes, unlike the other tools created here.
        bezierPanel = new BezierPanel(this.getApplicationContext());
        zoomWidget.addListener(bezierPanel);

        arrowPanel = new ArrowPanel(this.getApplicationContext());

        gridPanel = new GridPanel(this.getApplicationContext());
        gridPanel.setControlsListener(this);
        gridPanel.setVisibility(View.GONE);
        workingAreaInfo.setGridPanel(gridPanel);

        drawingPanel = new DrawingPanel(this.getApplicationContext(), Color.BLACK, 10);
        perspectiveTool = new PerspectiveTool(this.getApplicationContext());
        colorPickerTool = new ColorPickerTool(this.getApplicationContext());

        shapesCreatorTool = new ShapesCreator(this.getApplicationContext());

        // Every tool overlay starts hidden or disabled. expandOptionFor and the option panels turn
        // them on, and doneEditing turns them all off again.
        bezierPanel.setVisibility(View.GONE);
        arrowPanel.setVisibility(View.GONE);
        drawingPanel.setVisibility(View.GONE);

        shapesCreatorTool.setVisibility(View.GONE);
        perspectiveTool.disable();
        colorPickerTool.disable();

        // The order of addView sets the drawing order: objects at the bottom, then the tool
        // overlays, then the vignette, with the grid added last so it sits on top of everything.
        workingArea.addView(textContain,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        workingArea.addView(bezierPanel);
        workingArea.addView(arrowPanel);
        workingArea.addView(drawingPanel);
        workingArea.addView(shapesCreatorTool);
        workingArea.addView(perspectiveTool);
        workingArea.addView(colorPickerTool);

        vignetteEffect = new vignette_fg(this.getApplicationContext());
        vignetteEffect.setVisibility(View.GONE);
        noiseEffect = (noise_bg) findViewById(R.id.noise);
        stripesEffect = (stripes_bg) findViewById(R.id.stripes);
        autoSaveHandler = new Handler();

        workingArea.addView(vignetteEffect,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        workingArea.addView(gridPanel);


        // Replaces any tools or option fragments the system restored, which still carry old state,
        // with a fresh tools fragment that only takes over the saved tab index. After recreation
        // no option panel is open.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragmentTools = new ControlsHolder();
        Bundle args = new Bundle(1);
        if (stateToCreate != null) {
            args.putInt("currTab", stateToCreate.getInt("currTab"));
        }
        fragmentTools.setArguments(args);
        ControlsHolder oldtools = (ControlsHolder) fm.findFragmentByTag("fragment_tools");
        optionExpand oldExpand = (optionExpand) fm.findFragmentByTag("option_expand");
        if (oldtools != null) {
            ft.remove(oldtools);
        }
        if (oldExpand != null) {
            ft.remove(oldExpand);
        }
        ft.add(R.id.toolsPanel, fragmentTools, "fragment_tools");
        try {
            // State-loss commit is allowed because onCreate can run while the activity's state is
            // already saved. Failures are only logged.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tells the tools fragment whether the background is now a photo each time the background
        // type changes.
        usedImage.setChangeListener(new CurrImage.OnChangeListener() {
            @Override
            public void typeChanged(int newType) {
                fragmentTools.informBgTypeChanged(newType == CurrImage.TYPE_PHOTO);
            }
        });

        textContain.setSelectionListener(this);


        // Deferred until after the first layout pass so the preview panel has a size when
        // setScreenContent fits the working area. An intent carrying an image starts from the
        // blank preset and opens the crop dialog, any other start loads the default preset, and
        // restored state is rebuilt together with its undo history.
        content.post(new Runnable() {
            @Override
            public void run() {
                if (instanceState == null) {
                    Intent intent = getIntent();
                    String action = intent.getAction();
                    String type = intent.getType();

                    if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action))
                            && type != null && type.startsWith("image/")) {

                        applyBlankPreset();
                        handleImageReceiveFromOtherApp(intent, action);

                    } else {
                        applyDefaultPreset();
                    }
                } else {
                    setScreenContent(instanceState);
                    updateBackground(false);
                    history.fromBundle(instanceState.getBundle("historyUndo"));
                }
                // Posted after setScreenContent has posted its own recreatePreview to the same
                // view, so content counts as loaded only after the objects exist.
                workingArea.post(new Runnable() {
                    @Override
                    public void run() {
                        doneLoadingContent();
                    }
                });
            }
        });

        // Refreshes the preset list in the tools fragment once storage permission is granted.
        checkPermissionsAndDo(MainActivity.this::presetsChanged);

        // Applies the cached premium flag at once so ads and pro items are correct before billing
        // answers. A later purchase query can reverse it.
        if (tinydb.getBoolean(USER_PREMIUM, false)) {
            makePremium(true);
        }
        initBilling();

        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Builds a license checker whose server-managed policy stores its data keyed by the salt,
        // package name and device ID, then starts an access check. The callback's methods are
        // empty.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), android_id)),
                BASE64_PUBLIC_KEY  // Your public licensing key.
        );
        mChecker.checkAccess(mLicenseCheckerCallback);


        mContext = this;
    }

    /**
     * Sets the global premium flag that showInterstitial checks and shows or hides the pro items
     * in the main menu. Because it touches mainMenu, loadQuickMenus must already have run.
     */
    void makePremium(boolean premium) {
        appDefault.isPremium = premium;
        mainMenu.toggleProItems(!premium);
    }

    /**
     * Any purchase in the PURCHASED state turns premium on and caches it. Otherwise, including for
     * an empty list or only pending purchases, premium is turned off and the cached flag cleared.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                makePremium(true);
                tinydb.putBoolean(USER_PREMIUM, true);
                return;
            }
        }

        makePremium(false);
        tinydb.putBoolean(USER_PREMIUM, false);
    }

    /**
     * Purchase-flow results that come back OK with a list go to handlePurchases. Other response
     * codes, such as a cancelled flow, change nothing. Pending purchases are enabled on the
     * client.
     */
    private void initBilling() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    handlePurchases(purchases);
                }
            }
        };
        mBillingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        startBillingConnection(queryPurchasesRunnable, false);
    }

    private void print(String toPrint) {
        Toast.makeText(getApplicationContext(), toPrint, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs runOnConnect straight away if the client is already connected and ready. Otherwise it
     * connects, and on a successful setup it first starts the SKU details query and then runs
     * runOnConnect. A failed setup runs nothing, and a disconnect only clears the flag, showing a
     * toast if showerror is set.
     */
    private void startBillingConnection(Runnable runOnConnect, boolean showerror) {
        if (billingClientConnected && mBillingClient.isReady()) {
            if (runOnConnect != null)
                runOnConnect.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                if (showerror)
                    Toast.makeText(getApplicationContext(), "Error contacting Google Play", Toast.LENGTH_SHORT).show();
                billingClientConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClientConnected = true;
                    querySkuDetails();
                    if (runOnConnect != null)
                        runOnConnect.run();
                }
            }
        });
    }

    /**
     * Details of the first SKU returned for the configured product. It stays null until
     * querySkuDetails answers, and until then unlockPremium does nothing.
     */
    private SkuDetails skudtl;

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.purchase_sku));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null && !skuDetailsList.isEmpty())
                            skudtl = skuDetailsList.get(0);
                    }
                });
    }

    /**
     * Starts the purchase flow only when billing is connected and the SKU details have arrived.
     * The result comes back through the listener set up in initBilling.
     */
    public void unlockPremium() {
        if (billingClientConnected && skudtl != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skudtl).build();
            mBillingClient.launchBillingFlow(this, flowParams);
        }
    }


    /**
     * Restarts the autosave loop that onPause stopped and re-queries purchases, which may have
     * changed while the app was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startAutoSave();
        startBillingConnection(queryPurchasesRunnable, false); //query purchases
    }

    /**
     * Marks the session as running. From here on, if the app is killed without the exit dialog,
     * the flag stays false and the next launch offers to recover the autosave.
     */
    private void doneLoadingContent() {
        instanceState = null;
        loadedContent = true;
        tinydb.putBoolean(EXITED_BY_USER, false);
    }

    /**
     * Cross-fades between the text quick tools and the object actions, and enables edit and delete
     * only while an object is selected. Nothing happens if any of the four views is missing from
     * the layout.
     */
    private void toggleQuickActions(boolean showActions) {
        View quickTextTools = findViewById(R.id.quick_tools_text);
        View quickAllTools = findViewById(R.id.quick_tools_actions);
        View quickEdit = findViewById(R.id.quick_edit_action);
        View quickDelete = findViewById(R.id.quick_delete_action);
        if (showActions && quickTextTools != null && quickAllTools != null && quickEdit != null && quickDelete != null) {
            quickTextTools.animate().alpha(0f).scaleY(.5f).setDuration(250).start();
            quickAllTools.animate().alpha(1f).scaleY(1f).setDuration(150).start();
            quickEdit.setEnabled(true);
            quickDelete.setEnabled(true);
        } else if (quickTextTools != null && quickAllTools != null && quickEdit != null && quickDelete != null) {
            quickAllTools.animate().alpha(0f).scaleY(.5f).setDuration(250).start();
            quickTextTools.animate().alpha(1f).scaleY(1f).setDuration(150).start();
            quickEdit.setEnabled(false);
            quickDelete.setEnabled(false);
        }
    }

    private Handler autoSaveHandler;
    /**
     * Each tick saves only when History has steps and asks for a save. The snapshot is written on
     * a background job, and the next tick is scheduled in finally, so the loop keeps going even
     * after an exception.
     */
    Runnable autoSaveRunnable = new Runnable() {
        public void run() {
            int mult = 1;
            try {
                if (history.hasHistory() && history.shouldAutoSave()) {
                    // The views are read here, on the main thread; only the file is written in the
                    // background.
                    final Bundle exportData = new Bundle();
                    putStateInBundle(exportData);
                    putUiStateInBundle(exportData);
                    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                        @Override
                        public void doOnBackground() {
                            try {
                                autoSave(exportData);
                                // autoSave catches its own failures, so this line is reached
                                // whenever autoSave returns. The call tells History that the
                                // current steps were saved.
                                history.autoSaveDone();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // After a tick that scheduled a save, the next tick waits twice as long: 25
                    // 000 × 2 = 50 000 ms.
                    mult = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                autoSaveHandler.postDelayed(autoSaveRunnable,
                        autoSaveInterval * mult);
            }
        }
    };

    /**
     * Removes any pending tick first, so onStart followed by onResume does not start two
     * overlapping loops.
     */
    private void startAutoSave() {
        stopAutoSave();
        autoSaveHandler.postDelayed(autoSaveRunnable, autoSaveInterval);
    }

    private void stopAutoSave() {
        autoSaveHandler.removeCallbacks(autoSaveRunnable);
    }

    /**
     * Joins the items with "-": {"a","b","c"} gives "a-b-c", and an empty array gives "".
     */
    private String arrayToStr(String[] arr) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            builder.append(arr[i] + (i < arr.length - 1 ? "-" : ""));
        }

        return builder.toString();
    }

    /**
     * Writes one autosave into a new folder named after the current epoch second, pruning older
     * ones first. The folder is marked "valid" only after the JSON write completes, and the
     * recovery lists skip folders without that marker.
     */
    private void autoSave(Bundle exportData) {
        String dataToExport = null;
        String unique = Long.toString(System.currentTimeMillis() / 1000);

        String whereToSavePresetDirPath = getApplicationContext().getFilesDir() + "/autosave";
        File whereToSavePresetDir = new File(whereToSavePresetDirPath);

        File whereToSavePickedPresetDir = new File(getApplicationContext().getFilesDir() + "/autosave/" + unique);

        // keep only the newest autosaves
        String[] autosaves = whereToSavePresetDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (dir.isDirectory() && !(filename.equals(".nomedia")));
            }
        });
        // The filter above tests the parent folder, not each entry, so every name except
        // ".nomedia" counts. A missing folder gives null and nothing is pruned. With 12 entries,
        // the 2 oldest are deleted, then the new folder makes 11.
        int toDelete = autosaves != null ? autosaves.length - 10 : 0;
        if (toDelete > 0) {
            // Folder names are epoch seconds of the same length, so sorting them as text puts them
            // in time order and the first toDelete entries are the oldest.
            Arrays.sort(autosaves);
            for (int i = 0; i < toDelete; i++) {
                deleteDir(new File(whereToSavePresetDir, autosaves[i]));
            }
        }


        File whereToSave = new File(getApplicationContext().getFilesDir() + "/autosave/" + unique + "/data.plab");
        boolean done = false;

        try {
            whereToSavePickedPresetDir.mkdirs();

            // A ".nomedia" file in the autosave folder keeps media scanners from indexing its
            // contents.
            commonFuncs.putNoMediaHere(new File(getApplicationContext().getFilesDir() + "/autosave"));

            JSONObject json = BundleJSONConverter.convertToJSON(exportData);
            if (json != null) {
                dataToExport = json.toString();
                FileWriter fStream = new FileWriter(whereToSave);
                BufferedWriter out = new BufferedWriter(fStream);
                out.write(dataToExport);
                out.close();
            }
            done = true;
        } catch (Exception e) {
        }

        // A failed save removes its half-written folder. A successful one gets the "valid" marker
        // that getAvailableAutosaves and openAutoSaveDialog require.
        if (!done) {
            deleteDir(whereToSavePickedPresetDir);
        } else {
            commonFuncs.putEmptyFileHere(whereToSavePickedPresetDir, "valid");
        }
    }

    /**
     * Loads an interstitial in the background. On success it replaces mInterstitialAd, and on
     * failure it clears it, so showInterstitial's null check skips showing.
     */
    private void requestNewInterstitial() {

        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.share_interstitial_id), request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                mInterstitialAd = null;
            }
        });

    }

    /**
     * EDIT and VIEW intents carry the image in their data, SEND carries it in EXTRA_STREAM. The
     * image is first copied into the app's cache, then cropped before it becomes the background.
     * Any Throwable along the way only shows a load-error toast.
     */
    private void handleImageReceiveFromOtherApp(Intent intent, String action) {
        Uri theUri = null;
        if (Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            theUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            theUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        try {
            final String selectedBGImagePath = saveUriToFile(theUri);

            ImageSource loadFrom = new ImageSource();
            loadFrom.setLocalFilePath(selectedBGImagePath);

            ImageCropperDialog cropDialog = new ImageCropperDialog(MainActivity.this, loadFrom, null, 0,
                    false, false, false, false, true);
            // When the canvas size is forced, the crop is locked to that aspect ratio so the
            // cropped photo fills the fixed canvas.
            if (usedImage.forcedDims)
                cropDialog.setAspectAndLock(usedImage.getWidth(), usedImage.getHeight());
            cropDialog.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                @Override
                public void cropDone(RectF crop, int rotation, boolean circular, boolean flipHor, boolean flipVer, int[] forcedDimens) {
                    usedImage.setFlipH(flipHor);
                    usedImage.setFlipV(flipVer);
                    usedImage.setCircular(circular);
                    usedImage.setAsBitmap(getApplicationContext(), selectedBGImagePath, crop, rotation);
                    if (forcedDimens != null) {
                        usedImage.setForcedDims(forcedDimens[0], forcedDimens[1],
                                true, getApplicationContext());
                    }
                    updateBackground(true);
                }
            });
            cropDialog.show();
        } catch (Throwable e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blank preset from assets, used before an incoming image is set as background.
     */
    private void applyBlankPreset() {
        loadPresetFromAsset("presets/z.blank");
    }

    /**
     * Loads the default asset preset. If the previous session did not end through the exit dialog
     * and at least one valid autosave exists, it then offers to restore the newest one over it.
     */
    private void applyDefaultPreset() {
        loadPresetFromAsset("presets/1.default");
        
        if (!exitedByUser) {
            final String theAutoSaveDir = getApplicationContext().getFilesDir() + "/autosave";
            String[] autoSaves = getAvailableAutosaves();
            if (autoSaves != null && autoSaves.length > 0) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(getString(R.string.confirm_operation));
                dlgAlert.setMessage(R.string.recover_autosave_prompt);

                dlgAlert.setNegativeButton(android.R.string.no, null);
                dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            // Index 0 is the newest because getAvailableAutosaves sorts newest
                            // first. The load skips the second confirmation since the user just
                            // agreed.
                            loadPresetFromFile(theAutoSaveDir + File.separator + autoSaves[0], false);
                        } catch (Exception e) {
                        }
                    }
                });

                dlgAlert.show();
            }
        }
    }



    /**
     * Returns the names of autosave folders that contain the "valid" marker, newest first. It
     * returns null when the folder cannot be listed.
     */
    String[] getAvailableAutosaves(){
        final String theAutoSaveDir = getApplicationContext().getFilesDir() + "/autosave";
        String[] autoSaves = null;
        try {
            autoSaves = new File(theAutoSaveDir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (dir.isDirectory() &&
                            new File(theAutoSaveDir + File.separator + filename, "valid").exists());
                }
            });
        } catch (Exception e) {
        }

        if (autoSaves != null && autoSaves.length > 0) {
            // The names are same-length epoch-second strings, so a reverse text sort is newest
            // first: a name ending …100 comes before one ending …050.
            Arrays.sort(autoSaves, Collections.<String>reverseOrder());
        }

        return autoSaves;
    }

    /**
     * Asks for confirmation, then removes whichever text or shape is currently selected.
     */
    private void deleteCurrObject() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getString(R.string.operation_confirmation));
        dlgAlert.setMessage(getString(R.string.confirmation_delete));
        dlgAlert.setPositiveButton(getApplicationContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeObject();
            }
        });
        dlgAlert.setNegativeButton(getApplicationContext().getString(android.R.string.no), null);
        dlgAlert.show();
    }

    /**
     * Removes the option fragments that are still alive in a single commit. References already
     * cleared by garbage collection are skipped, and the list is emptied either way.
     */
    private void recycleFragments() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        for (WeakReference<Fragment> weak : mFragments) {
            Fragment fragment = weak.get();
            if (fragment != null) {
                trans.remove(fragment);
            }
        }
        try {
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
        }
        mFragments.clear();
    }

    /**
     * Chooses what to save. State that has not been applied yet is saved again as-is, loaded
     * content gets a full snapshot with the camera path and undo history, and anything else gets
     * the "invalidBundle" flag so onCreate starts fresh.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // From API 24 the snapshot goes into a separate bundle that saveState writes to a private
        // file, and the bundle handed to the system carries only the file name.
        Bundle saveTo = outState;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            saveTo = new Bundle();
        if (instanceState != null) {
            saveTo.putAll(instanceState);
        } else if (loadedContent) {
            putStateInBundle(saveTo);
            putUiStateInBundle(saveTo);
            saveTo.putSerializable("currPath", mCurrentPhotoFile);
            saveTo.putBundle("historyUndo", history.saveToBundle());
        } else {
            saveTo.putBoolean("invalidBundle", true);
        }
        saveState(saveTo, outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the bundle to create from. If the saved bundle names a persisted file, that file is
     * read into a Parcel and parsed back into a Bundle; if reading fails it returns null, which
     * onCreate treats as a fresh start. Without a file name the given bundle, even null, is
     * returned as it is.
     */
    private Bundle getState(Bundle stateToCreate) {
        if (stateToCreate != null) {
            String persistedFile = stateToCreate.getString(PERSISTED_STATE);
            if (persistedFile != null) {
                Bundle bundle = null;
                try {
                    Parcel parcel = Parcel.obtain();
                    FileInputStream fis = openFileInput(persistedFile);
                    int size = fis.available();
                    byte[] read = new byte[size];
                    fis.read(read);
                    fis.close();
                    parcel.unmarshall(read, 0, size);
                    parcel.setDataPosition(0);
                    bundle = parcel.readBundle();
                    parcel.recycle();
                    Log.d("PixelLabState", "getState: converted " + persistedFile + " to bundle");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("PixelLabState", "getState: file " + persistedFile + " not found, returning null bundle");
                }
                return bundle;
            }
        }
        Log.d("PixelLabState", "getState: no previous state");
        return stateToCreate;
    }

    /**
     * When saveTo is outState (before API 24) nothing more is needed. Otherwise old state files
     * are deleted, the bundle is marshalled to a new file with a random 6-character name, and that
     * name is put in outState. A failed write is only logged, and getState will then return null.
     */
    private void saveState(Bundle saveTo, Bundle out) {
        String persistedFile = null;
        if (saveTo == out) {
            Log.d("PixelLabState", "saveState: saving state as is");
        } else {
            deleteAppFiles();
            persistedFile = commonFuncs.getRandomString(6);
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(saveTo);
            try {
                FileOutputStream fos = openFileOutput(persistedFile,
                        Context.MODE_PRIVATE);
                fos.write(parcel.marshall());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            parcel.recycle();
            out.putString(PERSISTED_STATE, persistedFile);
            Log.d("PixelLabState", "saveState: saved state as " + persistedFile);
        }
    }

    /**
     * Stops autosaving while the screen is not in front. onResume starts the loop again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        stopAutoSave();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the background, effect and tool-tab settings under the keys recreatePreviewBg reads.
     * The same keys serve for undo, autosave, projects and instance state.
     */
    private void putUiStateInBundle(Bundle bundle) {
        bundle.putInt("bgType", usedImage.getType());

        bundle.putInt("bgWidth", usedImage.getWidth());
        bundle.putInt("bgHeight", usedImage.getHeight());
        bundle.putInt("bgColor", usedImage.getCurrColor());
        bundle.putInt("bgActualWidth", usedImage.getActualWidth());
        bundle.putInt("bgActualHeight", usedImage.getActualHeight());
        bundle.putBoolean("bgPhotoForcedDim", usedImage.forcedDims);
        // Photo crop, rotation, circular mask and flips are stored as one nested bundle in the
        // format CropInfo reads back.
        bundle.putBundle("bgPhotoCrop",
                CropInfo.makeBundle(usedImage.getBitmapPortion(),
                        usedImage.getRotation(),
                        usedImage.isCircular(),
                        usedImage.isFlipH(),
                        usedImage.isFlipV()
                ));
        bundle.putBundle("bgPhotoSrc", usedImage.getImageSource().toBundle());
        // Marks the newer format, so recreatePreviewBg reads "bgPhotoSrc" and "bgPhotoCrop"
        // instead of the older "bgPhotoPath" key.
        bundle.putBoolean("bgPhotoV2", true);
        bundle.putString("bgGradientV2",
                usedImage.getCurrGradient().convertToStringV2());
        bundle.putInt("bgRotation", usedImage.getRotation());

        bundle.putBoolean("effectVignetteEnabled", vignetteEffect.getVisibility() == View.VISIBLE);
        bundle.putInt("effectVignetteColor", vignetteEffect.getVignetteColor());
        bundle.putInt("effectVignetteAlpha", vignetteEffect.getVignetteAlpha());

        bundle.putBoolean("effectNoiseEnabled", noiseEffect.getVisibility() == View.VISIBLE);
        bundle.putInt("effectNoiseVal2", noiseEffect.getNumberToRepeat());
        bundle.putInt("effectNoiseAlpha", noiseEffect.getEffectAlpha());

        bundle.putBoolean("effectStripesEnabled", stripesEffect.getVisibility() == View.VISIBLE);
        bundle.putInt("effectStripesAlpha", stripesEffect.getEffectAlpha());
        bundle.putInt("effectStripesVal2", stripesEffect.getNumberToRepeat());

        bundle.putInt("effectBrightnessVal", bg_layout.getBrightness());
        bundle.putInt("effectContrastVal", bg_layout.getContrast());
        bundle.putInt("effectHueVal", bg_layout.getHue());
        bundle.putInt("effectSaturationVal", bg_layout.getSaturation());

        FragmentManager manager = getSupportFragmentManager();
        ControlsHolder toolsFragment = (ControlsHolder) manager.findFragmentByTag("fragment_tools");
        // Falls back to tab 0 when the tools fragment is not attached.
        bundle.putInt("currTab", toolsFragment != null ? toolsFragment.getTab() : 0);
    }

    /**
     * Writes the objects and the selected object's reference. Kept separate from the UI state so
     * callers can choose what to snapshot.
     */
    public void putStateInBundle(Bundle bundle) {
        textContain.bundleObjects(bundle);
        bundle.putString("objectsSelectedReference", textContain.getSelectedReference());
    }

    /**
     * Target file of the current camera capture. The camera result is read from this path because
     * the camera returns no data when EXTRA_OUTPUT is set.
     */
    File mCurrentPhotoFile;

    /**
     * Picks a path like Pictures/CAMERA_yyyyMMdd_HHmmss.jpg in public storage and remembers it in
     * mCurrentPhotoFile. The file itself is not created here.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "CAMERA_" + timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName);

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoFile = image;
        return image;
    }

    public void doActionFor(int actionID) {
        doActionFor(actionID, History.ComponentType.unspecified);
    }

    public void doActionFor(int actionID, History.ComponentType type) {
        doActionFor(actionID, type, null);
    }

    /**
     * Central dispatcher for action IDs. The blocks below are separate if statements rather than
     * one else-chain, so an ID listed in more than one block reaches each block whose guard holds.
     * The shape and text blocks run only while an object of that kind is selected.
     */
    public void doActionFor(int actionID, History.ComponentType type, ArrayList<String> references) {
        // 1 add a new text + 3 edit text
        // 21 : Add sticker shape
        // -88, -89, -90 customize
        // 22: pick image to draw for shape
        currentAction = actionID;
        // A snapshot of the background is pushed to History before any background action runs, so
        // undo returns to the state before this action, even if the user then cancels it.
        if (type == History.ComponentType.bg)
            saveCurrBgState();
        if (actionID == ACTION_AUTO_SAVE_BROWSE) {
            openAutoSaveDialog();
        } else if (actionID == ACTION_CUSTOM_PROJECTS_BROWSE) {
            showProjectBrowser(false);
        } else if (actionID == ACTION_CUSTOM_PROJECTS_SAVE) {
            checkPermissionsAndDo(new Runnable() {
                @Override
                public void run() {
                    promptSaveProject();
                }
            });
        }
        // Multi-selection actions: lock and hide apply directly to the selected references,
        // anything else opens an option panel for them. Clicking the selection button afterwards
        // ends selection mode.
        if (type == History.ComponentType.multiple) {
            if (actionID == ACTION_MULTIPLE_LOCK) {
                textContain.hideLockObjects(references, false);
            } else if (actionID == ACTION_MULTIPLE_HIDE) {
                textContain.hideLockObjects(references, true);
            } else {
                expandOptionFor(actionID, type, references);
            }
            findViewById(R.id.layers_layout_selection).performClick();
        }
        // New text takes the background's contrast colour so it stays readable on the current
        // background.
        if (actionID == ACTION_TEXT_ADD) {
            textContain.addNewText(bg_layout.getContrastColor());
        } else if (actionID == ACTION_EFFECT_VIGNETTE || actionID == ACTION_EFFECT_NOISE ||
                actionID == ACTION_EFFECT_STRIPES || actionID == ACTION_EFFECT_BRIGHTNESS ||
                actionID == ACTION_EFFECT_CONTRAST || actionID == ACTION_EFFECT_HUE ||
                actionID == ACTION_EFFECT_SATURATION) {
            expandOptionFor(actionID, type, references);
        } else if (actionID == ACTION_EFFECT_ROTATE) {
            // Rotation changes the bitmap, so the background is reloaded and the working area
            // refitted.
            usedImage.rotate90();
            updateBackground(true);
        } else if (actionID == ACTION_BG_CROP) {
            // The crop dialog starts from the current crop, rotation and flags. On a forced-size
            // canvas the aspect stays locked.
            ImageCropperDialog cropDialog = new ImageCropperDialog(MainActivity.this, usedImage.getImageSource(),
                    usedImage.getBitmapPortion(true), usedImage.getRotation(),
                    usedImage.isCircular(), true,
                    usedImage.isFlipH(), usedImage.isFlipV(), false);
            if (usedImage.forcedDims)
                cropDialog.lockAspect(true);
            cropDialog.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                @Override
                public void cropDone(RectF crop, int rotation, boolean circular, boolean flipHor, boolean flipVer, int[] forcedDimens) {
                    usedImage.setFlipH(flipHor);
                    usedImage.setFlipV(flipVer);
                    usedImage.setCircular(circular);
                    usedImage.updateBitmapPortion(crop, rotation,
                            getApplicationContext());

                    updateBackground(true);
                }
            });
            cropDialog.show();
        } else if (actionID == ACTION_BG_COLOR || actionID == ACTION_BG_IMAGE) {
            expandOptionFor(actionID, type, references);
        } else if (actionID == ACTION_BG_TRANSPARENT) {
            // A colour background needs no bitmap reload, so only a redraw happens.
            usedImage.setAsColor(Color.TRANSPARENT);
            updateBackground();
        } else if (actionID == ACTION_BG_GALLERY) {
            pickGalleryImage(GET_IMAGE_BG_GALLERY);
        } else if (actionID == ACTION_IMAGE_SIZE) {
            // With a forced size the dialog shows the actual pixel size. Otherwise it proposes a
            // size whose longer side is DIM_PRESET_DEFAULT (D) with the same aspect: for 1200×800
            // that is D × (2D/3), with both values truncated.
            int currWidth = usedImage.getActualWidth();
            int currHeight = usedImage.getActualHeight();
            if (!usedImage.forcedDims) {
                int w = usedImage.getWidth();
                int h = usedImage.getHeight();
                currWidth = (int) ((w * appDefault.DIM_PRESET_DEFAULT) / (float) Math.max(w, h));
                currHeight = (int) ((h * appDefault.DIM_PRESET_DEFAULT) / (float) Math.max(w, h));
            }

            // The dialog is told whether a bitmap background exists. The picked size and the force
            // flag then refit the background.
            imageSizeDialog dlg = new imageSizeDialog(this, workingAreaInfo.getUsedBitmapBg() != null,
                    currWidth, currHeight, new imageSizeDialog.imageSizeListener() {
                @Override
                public void onSizePicked(int width, int height, boolean forceDims) {
                    usedImage.setForcedDims(width, height, forceDims, getApplicationContext());
                    updateBackground(true);
                }
            });

            dlg.show();

        } else if (actionID == ACTION_BG_CAMERA) {
            checkPermissionsAndDo(new Runnable() {
                @Override
                public void run() {
                    takeCameraImage();
                }
            });
        } else if (actionID == ACTION_BROWSE_QUOTES) {
            // The quote browser answers with resultCode BROWSE_QUOTES, which activityResultLogic
            // checks. quoteOpened shows an interstitial on every second opening.
            startActivityForResult(new Intent(this, quotes_browser.class), BROWSE_QUOTES);
            quoteOpened();
        } else if (actionID == ACTION_SHAPE_STICKER_ADD) {
            // A sticker starts as an empty 60 dp square asset. The option panel opened next is
            // where the user picks the actual sticker.
            ImageSource imgSrc = new ImageSource();
            imgSrc.setAssetsPath("misc/empty", true);
            textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, imgSrc,
                    true, 0, 0, dpToPixels(60), dpToPixels(60));
            expandOptionFor(actionID, type, references);
        } else if (actionID == ACTION_SHAPE_GALLERY_ADD) {
            pickGalleryImage(GET_IMPORT_SHAPE_GALLERY);
        } else if (actionID == ACTION_SHAPE_DRAWING_ADD || actionID == ACTION_SHAPE_BEZIER_ADD ||
                actionID == ACTION_SHAPE_ARROW_ADD || actionID == ACTION_SHAPE_SHAPES) {
            expandOptionFor(actionID, type, references);
        }
        // Shape actions need a selected shape. Reselect opens the sticker options for stickers but
        // the gallery for gallery shapes, and the Bezier, arrow and shape edit actions load the
        // selected shape into their tool and reopen that tool's add panel as an editor.
        if (textContain.curr_id_shape != -1) { // for shape editing
            if (actionID == ACTION_OBJECT_RELATIVE_SIZE || actionID == ACTION_SHAPE_ROTATE ||
                    actionID == ACTION_SHAPE_3D_ROTATE || actionID == ACTION_SHAPE_3D ||
                    actionID == ACTION_SHAPE_EMBOSS || actionID == ACTION_SHAPE_SHADOW ||
                    actionID == ACTION_SHAPE_INNER || actionID == ACTION_SHAPE_COLOR_OVERLAY ||
                    actionID == ACTION_SHAPE_REMOVE_COLOR || actionID == ACTION_SHAPE_TEXTURE ||
                    actionID == ACTION_OBJECT_POS || actionID == ACTION_SHAPE_OPACITY ||
                    actionID == ACTION_SHAPE_COLOR_CORRECTION || actionID == ACTION_SHAPE_STROKE ||
                    actionID == ACTION_OBJECT_RELATIVE_POS ||
                    actionID == ACTION_SHAPE_MASK || (actionID == ACTION_SHAPE_RESELECT && textContain.
                    shapes.get(textContain.curr_id_shape).getShapeType() ==
                    ShapeComponent.SHAPE_TYPE_STICKER)
                    ) {
                expandOptionFor(actionID, type, references);
            } else if (actionID == ACTION_SHAPE_PERSPECTIVE) {
                expandOptionFor(actionID, type, references);
            } else if (actionID == ACTION_SHAPE_RESELECT && textContain.
                    shapes.get(textContain.curr_id_shape).getShapeType() ==
                    ShapeComponent.SHAPE_TYPE_GALLERY) {
                pickGalleryImage(GET_IMPORT_SHAPE_GALLERY_EDIT);
            } else if (actionID == ACTION_SHAPE_BEZIER_EDIT && textContain.
                    shapes.get(textContain.curr_id_shape).getShapeType() ==
                    ShapeComponent.SHAPE_TYPE_BEZIER) {
                bezierPanel.prepareEdit(textContain.getCurrentShape());
                expandOptionFor(ACTION_SHAPE_BEZIER_ADD, type, references);
            } else if (actionID == ACTION_SHAPE_ARROW_EDIT && textContain.
                    getCurrentShape().getShapeType() ==
                    ShapeComponent.SHAPE_TYPE_ARROW) {
                arrowPanel.prepareEdit(textContain.getCurrentShape());
                expandOptionFor(ACTION_SHAPE_ARROW_ADD, type, references);
            } else if (actionID == ACTION_SHAPE_SHAPES_EDIT && textContain.
                    getCurrentShape().getShapeType() ==
                    ShapeComponent.SHAPE_TYPE_SHAPE) {
                shapesCreatorTool.prepareEdit(textContain.getCurrentShape());
                expandOptionFor(ACTION_SHAPE_SHAPES, type, references);
            } else if (actionID == ACTION_SHAPE_CROP) {
                showCropForCurrentShape();
            } else if (actionID == ACTION_SHAPE_DELETE) {
                removeObject();
            } else if (actionID == ACTION_SHAPE_COPY) {
                textContain.copyCurrentShape();
            } else if (actionID == ACTION_SHAPE_TO_FRONT) {
                textContain.moveCurrShapeToFront();
            } else if (actionID == ACTION_SHAPE_TO_BACK) {
                textContain.moveCurrShapeToBack();
            } else if (actionID == ACTION_SHAPE_ERASER) {

                // The history step is saved only when erasing finishes and a shape is still
                // selected, so cancelling leaves History untouched.
                new EraseBitmapDialog(this, textContain.getCurrentShape().getBmpPathMasks(),
                        textContain.getCurrentShape().getCurrBitmap(),
                        new EraseBitmapDialog.EraseBitmapInterface() {
                            @Override
                            public void OnDoneErase(BmpPathMasks result) {
                                if (textContain.getCurrentShape() != null) {
                                    saveCurrShapeState(textContain.getCurrentShape());
                                    textContain.getCurrentShape().setBmpPathMasks(result);
                                }
                            }
                        }).show();
            }
        }
        // Text actions need a selected text. Most of them only open the matching option panel.
        if (textContain.curr_id != -1) { // for text editing
            if (actionID == ACTION_TEXT_EDIT) {
                String oldPrompt = textContain.texts.get(textContain.curr_id).returnText();
                // On confirm, any open panel is closed first, then the old text is saved for undo
                // before the new text is set.
                new textEditorDialog(MainActivity.this, oldPrompt, new textEditorDialog.onTextChangedListener() {
                    @Override
                    public void onTextDone(String result) {

                        doneEditing();
                        saveCurrTextState(textContain.getCurrentText());
                        textContain.editCurrentText(result);
                    }
                }).show();
            } else if (actionID == ACTION_TEXT_DELETE) {
                removeObject();
            } else if (actionID == ACTION_TEXT_FONT) {
                // The dialog gets a copy of the font spans, so changes are applied only through
                // onOkButton. That callback checks the selection again because it may have changed
                // while the dialog was open.
                fontDialogFragment dialogF = new fontDialogFragment();

                dialogF.setInitParams(textContain.texts.get(textContain.curr_id).returnText(),
                        textContain.texts.get(textContain.curr_id).getFonts().copy());

                dialogF.setInterface(new fontDialogFragment.fontDialogInterface() {
                    @Override
                    public void onOkButton(spansIntervals fontData) {
                        if (textContain.curr_id != -1) {
                            saveCurrTextState(textContain.getCurrentText());
                            textContain.texts.get(textContain.curr_id).setTextFont(fontData);
                            fontApplied();
                        }
                    }

                });


                dialogF.show(getSupportFragmentManager(), "item_font_dialog");

            } else if (actionID == ACTION_TEXT_COPY) {
                textContain.copyCurrentText();
            } else if (actionID == ACTION_TEXT_TO_FRONT) {
                textContain.moveCurrTextToFront();
            } else if (actionID == ACTION_TEXT_TO_BACK) {
                textContain.moveCurrTextToBack();
            } else if (actionID == ACTION_TEXT_ROTATE || actionID == ACTION_TEXT_SCALE ||
                    actionID == ACTION_TEXT_COLOR || actionID == ACTION_TEXT_TEXTURE ||
                    actionID == ACTION_TEXT_OPACITY || actionID == ACTION_TEXT_BG ||
                    actionID == ACTION_TEXT_ALIGN || actionID == ACTION_TEXT_LETTER_SPACING ||
                    actionID == ACTION_TEXT_LINE_SPACING || actionID == ACTION_TEXT_STROKE ||
                    actionID == ACTION_TEXT_SHADOW || actionID == ACTION_TEXT_INNER_SHADOW ||
                    actionID == ACTION_TEXT_EMBOSS || actionID == ACTION_TEXT_PERSPECTIVE ||
                    actionID == ACTION_TEXT_3D || actionID == ACTION_TEXT_3D_SHADOW ||
                    actionID == ACTION_TEXT_3D_ROTATE || actionID == ACTION_TEXT_MASK ||
                    actionID == ACTION_TEXT_REFLECTION || actionID == ACTION_TEXT_STYLE ||
                    actionID == ACTION_TEXT_CURVE || actionID == ACTION_TEXT_PADDING ||
                    actionID == ACTION_OBJECT_POS || actionID == ACTION_OBJECT_RELATIVE_POS) {
                expandOptionFor(actionID, type, references);
            } else if (actionID == ACTION_TEXT_STYLES) {
                if (quickShapeMenu != null) {
                    // Places the styles popup below the styles button, or above it when it would
                    // not fit on screen.
                    int[] pos = getMenuOffsetForLocation(textStylesMenu, getTextStylesButtonRegion());
                    textStylesMenu.showAtLocation(workingArea, Gravity.NO_GRAVITY, pos[0], pos[1]);
                }
            } else if (actionID == ACTION_TEXT_SAVE_STYLES) {
                saveCurrentTextAsStyle();
            } else if (actionID == ACTION_TEXT_BROWSE_STYLES) {
                new stylesBrowser(this, new stylesBrowser.stylePickEvent() {
                    @Override
                    public void loadStyle(String absolutePath, boolean fromAssets) {
                        applyStyle(absolutePath, fromAssets);
                    }

                    @Override
                    public void removeStyle(String absolutePath) {
                        removePreset(absolutePath);
                    }
                }).show();
            }
        }
        // Negative IDs hide the top bar's non-modal controls for the rest of the operation.
        // doneEditing shows them again.
        if (actionID < 0) {
            toggleNonModalControls(false);
        }
    }

    /**
     * Sends the capture to a camera app through a FileProvider URI for the path from
     * createImageFile. When no camera app or no file is available, it shows an error toast
     * instead.
     */
    private void takeCameraImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                 // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.nordevio.imagetools.pixellab.fileprovider",
                        photoFile);
                takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //for api 21 and below
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and lower the URI grant flags apply to an intent's ClipData rather
                    // than to its extras, so the output URI is also placed in ClipData with read
                    // and write grants.
                    takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

            } else {
                msg(getString(R.string.error_get_image));
            }
        } else {
            msg(getString(R.string.error_get_camera));
        }
    }

    /**
     * Prompts for a project name, suggesting existing project folders. An empty name and
     * "autosave" are rejected, and any other name goes to saveCurrentAsPreset, which asks before
     * overwriting.
     */
    private void promptSaveProject() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        View promptView = getLayoutInflater().inflate(R.layout.preset_name_prompt, null);
        final AutoCompleteTextView nameField = (AutoCompleteTextView) promptView.findViewById(R.id.nameField);

        String[] directories = (new File(getApplicationContext().getFilesDir() + "/presets/")).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !(filename.equals(".nomedia"));
            }
        });

        if (directories != null && directories.length > 0) {
            nameField.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, directories));
        }

        alert.setView(promptView);
        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String projectName = nameField.getText().toString();
                // These two names are refused. Every other name becomes a folder under presets/.
                if (projectName.isEmpty() || projectName.equals("autosave")) {
                    Toast.makeText(MainActivity.this, getString(R.string.invalid_name), Toast.LENGTH_SHORT).show();
                } else {
                    saveCurrentAsPreset(projectName);
                }
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), null);
        alert.show();
    }

    /**
     * After confirmation, saves the selected text's style into textstyles/<epoch seconds>/. The
     * resources and JSON are written in the background, the thumbnail is drawn on the main thread,
     * and a failed save deletes the folder.
     */
    void saveCurrentTextAsStyle() {
        TextComponent text = textContain.getCurrentText();
        if (text != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.confirm_operation);
            builder.setMessage(R.string.save_text_style);

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String unique = Long.toString(System.currentTimeMillis() / 1000);
                    // The text is captured in the dialog's closure, so the style saved is that of
                    // the text selected when the dialog was built.
                    File whereToSaveStyleDir = new File(getApplicationContext().getFilesDir() + "/textstyles/" + unique);
                    File whereToSaveStyleData = new File(whereToSaveStyleDir, "data.plab");
                    whereToSaveStyleData.delete();
                    Bundle bundleSave = text.saveToBundle();

                    final ProgressDialog pr = new ProgressDialog(MainActivity.this);
                    pr.setMessage(getString(R.string.pending_saving));
                    pr.show();


                    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                        @Override
                        public void doOnBackground() {
                            boolean done = false;
                            try {
                                // Copies the image and font files the style uses into the style's
                                // res folder and points the bundle at the copies, so the saved
                                // style does not depend on cache files.
                                doOpOnBundleRes(bundleSave, whereToSaveStyleDir.getAbsolutePath(), ResOp.persist);
                                whereToSaveStyleDir.mkdirs();
                                commonFuncs.putNoMediaHere(new File(getApplicationContext().getFilesDir() + "/textstyles"));
                                JSONObject json = BundleJSONConverter.convertToJSON(bundleSave);
                                if (json != null) {
                                    String dataToExport = json.toString();
                                    FileWriter fStream = new FileWriter(whereToSaveStyleData);
                                    BufferedWriter out = new BufferedWriter(fStream);
                                    out.write(dataToExport);
                                    out.close();
                                }
                                done = true;
                            } catch (Exception e) {
                            }

                            // Rendering the preview uses views, so it runs on the main thread. Its
                            // PNG thumbnail is drawn at 25 dp.
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    try {
                                        FileOutputStream out = new FileOutputStream(new File(whereToSaveStyleDir, "thumb"));
                                        TextComponent.renderPreview(text.saveToBundle(), MainActivity.this, commonFuncs.dpToPxInt(25))
                                                .compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            if (!done) {
                                deleteDir(whereToSaveStyleDir);
                            }
                            final boolean finalDone = done;
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if (getApplicationContext() != null) {
                                        if (!finalDone) {
                                            msg(R.string.error_saving);
                                        } else {
                                            msg(R.string.info_saving_done);
                                        }
                                        if (pr != null && pr.isShowing()) {
                                            try {
                                                pr.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
            builder.show();
        }
    }

    /**
     * Returns the styles button's screen region from the tools fragment, or null when that
     * fragment is absent. getMenuOffsetForLocation then uses an empty rectangle.
     */
    Rect getTextStylesButtonRegion() {
        FragmentManager fm = getSupportFragmentManager();
        ControlsHolder holder = (ControlsHolder) fm.findFragmentByTag("fragment_tools");
        if (holder != null)
            return holder.getTextStylesButtonRegion();
        return null;
    }

    /**
     * Ends any edit in progress: clears tool overlays and listeners, pops the option panel, shows
     * the tools fragment, and restores the layers panel and hidden controls. Selection changes
     * call it too, so switching objects closes open panels.
     */
    public void doneEditing() {
        if (textContain.getSelectedComponent() != null)
            textContain.getSelectedComponent().clearListeners();
        bezierPanel.setVisibility(View.GONE);
        bezierPanel.clearMe();
        arrowPanel.setVisibility(View.GONE);
        arrowPanel.clearMe();
        drawingPanel.setVisibility(View.GONE);
        drawingPanel.clearMe();

        shapesCreatorTool.setVisibility(View.GONE);
        shapesCreatorTool.clearMe();

        perspectiveTool.disable();
        colorPickerTool.disable();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        try {
            // The immediate pop runs before the lookups below, so they see the state after the
            // panel was popped.
            manager.popBackStackImmediate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ControlsHolder outsideF = (ControlsHolder) manager.findFragmentByTag("fragment_tools");
        if (outsideF != null) {
            trans.show(outsideF);
        }
        optionExpand oldFrag = (optionExpand) manager.findFragmentByTag("option_expand");
        if (oldFrag != null) {
            trans.remove(oldFrag);
        }
        try {
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recycleFragments();
        // Only slides the layers panel back if an option panel had minimized it.
        if (minimizedLayersForAction)
            maximizeLayers();
        if (hiddenNonModal) {
            toggleNonModalControls(true);
        }
    }

    void donePressed() {
    }

    /**
     * Called after a font is applied from the font dialog. It has no effect in this class.
     */
    void fontApplied() {

    }

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * TinyDB key under which the premium state is cached between launches.
     */
    private static final String USER_PREMIUM = "Ax3Rf3";

    /**
     * Shows the interstitial only when one has loaded and the user is not premium.
     */
    void showInterstitial() {
        if (mInterstitialAd != null && !appDefault.isPremium)
            mInterstitialAd.show(MainActivity.this);
    }

    /**
     * Alternates on each opening of the quote browser: the 2nd, 4th, 6th and later even openings
     * show an interstitial, the odd ones do not.
     */
    void quoteOpened() {
        if (openedQuotes) {
            showInterstitial();
        }
        openedQuotes = !openedQuotes;
    }

    /**
     * Opens the option panel for an action in the tools area, replacing any panel already open. It
     * hides the tools fragment, adds the panel to the back stack so back closes it, and minimizes
     * the layers panel.
     */
    private void expandOptionFor(int actionID, History.ComponentType type, ArrayList<String> references) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
        optionExpand oldFrag = (optionExpand) manager.findFragmentByTag("option_expand");
        // An open panel is fully closed through doneEditing, so tools are reset and the old
        // fragment popped before the new one is added.
        if (oldFrag != null) // remove other options
        {
            doneEditing();
        }
        ControlsHolder outsideF = (ControlsHolder) manager.findFragmentByTag("fragment_tools");
        if (outsideF != null) {
            trans.hide(outsideF);
        }
        optionExpand fragment = optionExpand.newInstance(actionID, type, references);
        mFragments.add(new WeakReference<Fragment>(fragment));
        trans.add(R.id.toolsPanel, fragment, "option_expand");

        // The back-stack entry lets back, and doneEditing's pop, undo this transaction and show
        // the tools fragment again.
        trans.addToBackStack(null);

        try {
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }


        minimizeLayers();
    }

    /**
     * Puts the request code into every launched intent as the "requestCode" extra, so the started
     * activity can read which request opened it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Simply set a tag
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }
    /**
     * Request codes checked in activityResultLogic. BROWSE_QUOTES is also compared against the
     * result code, since the quote browser answers with it.
     */
    public static final int BROWSE_QUOTES = 12;
    public static final int GET_IMAGE_BG_GALLERY = 13;
    public static final int GET_IMAGE_TEXT_TEXTURE_GALLERY = 19;
    public static final int GET_IMPORT_SHAPE_GALLERY = 20;
    public static final int GET_IMPORT_SHAPE_GALLERY_EDIT = 21;
    public static final int GET_IMAGE_SHAPE_TEXTURE_GALLERY = 45;
    static final int REQUEST_IMAGE_CAPTURE = 16;
    boolean openedQuotes = false;
    private LicenseChecker mChecker;

    /**
     * Asks for any image through a chooser of content providers. The result arrives with the given
     * request code.
     */
    void doPickGalleryImage(int requestCode) {
        Intent intent = new Intent();

        // Show only images, no videos or anything else
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);
        Log.d("Test", "mylog doPickGalleryImage");
        startActivityForResult(Intent.createChooser(intent,
                "Select Picture"), requestCode);

    }

    /**
     * Makes sure storage permission is granted before the picker opens.
     */
    void pickGalleryImage(final int requestCode) {
        checkPermissionsAndDo(new Runnable() {
            @Override
            public void run() {
                doPickGalleryImage(requestCode);
            }
        });
    }

    /**
     * Handles a result after onActivityResult has filtered out cancels. Quote results are
     * recognised by resultCode, then the request code selects what to do with the returned image.
     */
    void activityResultLogic(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == BROWSE_QUOTES) {
            final Runnable pushQuote = new Runnable() {
                @Override
                public void run() {
                    // Replaces the selected text with the quote, limits its width to 75% of the
                    // working area and centres its lines. The text is saved to History first.
                    if (textContain.curr_id != -1) {
                        final TextComponent currText = textContain.texts.get(textContain.curr_id);
                        saveCurrTextState(currText);
                        currText.setText(data.getExtras().getString("quoteExported"),
                                false);
                        currText.setMax((int) (workingAreaInfo.getContainerWidth() * 0.75f));
                        currText.setTextAlign(Gravity.CENTER);

                        // The text's measured size is known only after the new text is laid out.
                        // For a 1000×800 area and a 600×200 text: x = 500 − 300 = 200, y = 400 −
                        // 100 = 300.
                        currText.post(new Runnable() {
                            @Override
                            public void run() {
                                currText.setX(workingAreaInfo.getContainerWidth() / 2.0f
                                        - currText.textWidth / 2.0f);
                                currText.setY(workingAreaInfo.getContainerHeight() / 2.0f
                                        - currText.textHeight / 2.0f);
                            }
                        });
                    }
                }
            };
            if (textContain.curr_id != -1) {

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(getString(R.string.add_quote_title));
                dlgAlert.setMessage(getString(R.string.question_use_text));
                dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        pushQuote.run();
                    }
                });
                dlgAlert.setNegativeButton(getString(R.string.create_new), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Adding a text selects it, so pushQuote then fills the new text instead
                        // of the old one.
                        doActionFor(ACTION_TEXT_ADD);
                        pushQuote.run();
                    }
                });
                dlgAlert.show();
            } else {
                doActionFor(ACTION_TEXT_ADD);
                pushQuote.run();
            }

        }

        switch (requestCode) {
            case GET_IMAGE_BG_GALLERY: {
                // The picked image is copied into the cache first, then cropped and set as
                // background, locked to the canvas aspect if the size is forced.
                final String selectedBGImagePath = saveUriToFile(data.getData());
                Log.d("Test", "mylog data.getData() "+ data.getData());
                Log.d("Test", "mylog selectedBGImagePath "+ selectedBGImagePath);


                ImageSource loadFrom = new ImageSource();
                loadFrom.setLocalFilePath(selectedBGImagePath);

                ImageCropperDialog cropDialog = new ImageCropperDialog(MainActivity.this, loadFrom, null, 0,
                        false, false, false, false, true);
                if (usedImage.forcedDims)
                    cropDialog.setAspectAndLock(usedImage.getWidth(), usedImage.getHeight());
                cropDialog.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                    @Override
                    public void cropDone(RectF crop, int rotation, boolean circular, boolean flipHor, boolean flipVer, int[] forcedDimens) {
                        usedImage.setCircular(circular);
                        usedImage.setFlipH(flipHor);
                        usedImage.setFlipV(flipVer);
                        usedImage.setAsBitmap(getApplicationContext(), selectedBGImagePath, crop, rotation);
                        if (forcedDimens != null) {
                            usedImage.setForcedDims(forcedDimens[0], forcedDimens[1],
                                    true, getApplicationContext());
                        }
                        updateBackground(true);
                    }
                });
                cropDialog.show();
            }
            break;
            case REQUEST_IMAGE_CAPTURE: {
                // The camera writes to the stored path and returns no URI, so the path from
                // createImageFile is used.
                final String selectedBGImagePath = mCurrentPhotoFile.getPath();
                ImageSource loadFrom = new ImageSource();
                loadFrom.setLocalFilePath(selectedBGImagePath);
                ImageCropperDialog cropDialog = new ImageCropperDialog(MainActivity.this, loadFrom, null, 0,
                        false, false, false, false, true);
                if (usedImage.forcedDims)
                    cropDialog.setAspectAndLock(usedImage.getWidth(), usedImage.getHeight());
                cropDialog.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                    @Override
                    public void cropDone(RectF crop, int rotation, boolean circular, boolean flipHor, boolean flipVer, int[] forcedDimens) {
                        usedImage.setCircular(circular);
                        usedImage.setFlipH(flipHor);
                        usedImage.setFlipV(flipVer);
                        usedImage.setAsBitmap(getApplicationContext(), selectedBGImagePath, crop, rotation);
                        if (forcedDimens != null) {
                            usedImage.setForcedDims(forcedDimens[0], forcedDimens[1],
                                    true, getApplicationContext());
                        }
                        updateBackground(true);
                    }
                });
                cropDialog.show();
            }
            break;
            case GET_IMAGE_TEXT_TEXTURE_GALLERY:
            case GET_IMAGE_SHAPE_TEXTURE_GALLERY: {
                // One branch serves both texture requests, and the request code decides whether
                // the texture goes to the selected text or the selected shape.
                boolean forText = requestCode == GET_IMAGE_TEXT_TEXTURE_GALLERY;
                Uri theImage = data.getData();
                final String textureImagePath = saveUriToFile(theImage);
                // The crop starts from the RectF (0, 0, 100, 100) with no rotation or flips, and
                // circular crops are turned off for textures.
                final ImageCropperDialog imgCrop = new ImageCropperDialog(MainActivity.this,
                        new ImageSource(textureImagePath),
                        new RectF(0,0, 100, 100),
                        0, false, true, false, false, false);
                imgCrop.setCircularSupported(false);
                imgCrop.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                    @Override
                    public void cropDone(RectF crop, int rotation, boolean circular, boolean flipHor, boolean flipVer, int[] forcedDimens) {
                        if (forText) {
                            if (textContain.curr_id != -1) {
                                saveCurrTextState(textContain.getCurrentText());
                                textContain.texts.get(textContain.curr_id)
                                        .setNewTextureSrc(new ImageSource(textureImagePath), rotation, crop, flipHor, flipVer);
                                // After setting the texture, reopens the texture option panel so
                                // the user can adjust it at once.
                                doActionFor(ACTION_TEXT_TEXTURE);
                            }
                        } else {
                            if (textContain.curr_id_shape != -1) {
                                saveCurrShapeState(textContain.getCurrentShape());
                                textContain.shapes.get(textContain.curr_id_shape)
                                        .setNewTextureSrc(new ImageSource(textureImagePath), rotation, crop, flipHor, flipVer);
                                doActionFor(ACTION_SHAPE_TEXTURE);
                            }
                        }

                    }
                });
                imgCrop.show();
            }
            break;
            case GET_IMPORT_SHAPE_GALLERY: {
                String selectedShapeImagePath = saveUriToFile(data.getData());
                ImageSource loadFrom = new ImageSource();
                loadFrom.setLocalFilePath(selectedShapeImagePath);
                int dims[] = null;
                try {
                    dims = commonFuncs.getDimensionsFromPath(selectedShapeImagePath);
                    // Fits the image inside a square whose side is 75% of the working area's
                    // longer side. Area 800×600 gives 600, and a 1200×900 image gets ratio
                    // min(0.5, 0.667) = 0.5, so 600×450.
                    float maxWidth = (int) (0.75f * Math.max(workingAreaInfo.getContainerWidth(),
                            workingAreaInfo.getContainerHeight()));

                    float ratioF = Math.min(maxWidth / dims[0], maxWidth / dims[1]);
                    textContain.addNewShape(ShapeComponent.SHAPE_TYPE_GALLERY,
                            loadFrom,
                            true, 0, 0,
                            (int) (dims[0] * ratioF), (int) (dims[1] * ratioF));

                    // A newly imported shape goes straight into the crop dialog. Failure to read
                    // the image's size ends in a toast.
                    showCropForCurrentShape();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
                }

            }
                break;
            case GET_IMPORT_SHAPE_GALLERY_EDIT: {
                String selectedShapeImagePath = saveUriToFile(data.getData());
                ImageSource loadFrom = new ImageSource();
                loadFrom.setLocalFilePath(saveUriToFile(data.getData()));
                int dims[] = null;
                try {
                    dims = commonFuncs.getDimensionsFromPath(selectedShapeImagePath);
                    float maxWidth = (int) (0.75f * Math.max(workingAreaInfo.getContainerWidth(),
                            workingAreaInfo.getContainerHeight()));

                    float ratioF = Math.min(maxWidth / dims[0], maxWidth / dims[1]);

                    // The shape's state is saved before its image is replaced, so undo brings back
                    // the previous picture.
                    saveCurrShapeState(textContain.getCurrentShape());

                    textContain.editCurrShape(ShapeComponent.SHAPE_TYPE_GALLERY,
                            loadFrom,
                            true,
                            (int) (dims[0] * ratioF), (int) (dims[1] * ratioF));
                    showCropForCurrentShape();

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
                }

            }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Opens the crop dialog for the selected shape. The result is applied only when it differs
     * from the current crop, so confirming an unchanged crop adds no undo step.
     */
    private void showCropForCurrentShape() {
        if (textContain.curr_id_shape != -1) {
            // The index is captured when the dialog opens, and the shape is looked up again by
            // that index when the crop is confirmed.
            final int selectedShapeId = textContain.curr_id_shape;
            final ShapeComponent selectedShape = textContain.shapes.get(selectedShapeId);
            final ImageCropperDialog imgCrop = new ImageCropperDialog(MainActivity.this,
                    selectedShape.getImageSource(), selectedShape.getBitmapPortion(true),
                    selectedShape.getBitmapInRotation(), selectedShape.isBitmapCircularCrop(), true,
                    selectedShape.isFlipHor(), selectedShape.isFlipVer(), false);
            imgCrop.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                @Override
                public void cropDone(RectF crop, int rotation, boolean circular, boolean flipHor, boolean flipVer, int[] forcedDimens) {

                    ShapeComponent shape = textContain.shapes.get(selectedShapeId);
                    if (shape != null && !shape.compareCrop(crop, rotation, circular, flipHor, flipVer)) {
                        saveCurrShapeState(shape);
                        shape.setCrop(crop, rotation, circular, flipHor, flipVer);
                    }
                }
            });
            imgCrop.show();
        }
    }

    /**
     * Saves the shape's state as an undo step under its reference. It must run before the change.
     * A null shape is ignored.
     */
    public void saveCurrShapeState(ShapeComponent currObj) {
        if (currObj != null)
            history.addAction(currObj.saveToBundle(), HistoryType.shape_action, currObj.reference);
    }

    /**
     * Same as saveCurrShapeState for texts. Callers run it before changing the text.
     */
    void saveCurrTextState(TextComponent currObj) {
        if (currObj != null)
            history.addAction(currObj.saveToBundle(), HistoryType.text_action, currObj.reference);
    }

    /**
     * Undo step for the whole background and effects, taken from the same bundle as
     * putUiStateInBundle and stored with an empty reference.
     */
    public void saveCurrBgState() {
        Bundle data = new Bundle();
        putUiStateInBundle(data);
        history.addAction(data, HistoryType.bg_action, "");
    }

    /**
     * Groups the snapshots of several objects so a single undo restores them all. References that
     * match no text or shape are skipped.
     */
    public void saveStatesForReferences(ArrayList<String> references) {
        history.startGrouping();
        for (String reference : references) {
            View currObj = textContain.getObjectByRef(reference);
            if (currObj instanceof TextComponent) {
                history.addAction(((TextComponent) currObj).saveToBundle(),
                        HistoryType.text_action, ((TextComponent) currObj).reference);
            } else if (currObj instanceof ShapeComponent) {
                history.addAction(((ShapeComponent) currObj).saveToBundle(),
                        HistoryType.shape_action, ((ShapeComponent) currObj).reference);
            }
        }
        history.endGrouping();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Log.d("Test", "mylog onActivityResult resultCode " + resultCode);
        Log.d("Test", "mylog onActivityResult requestCode " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        // checking whether request is success or not
        // RESULT_CANCELED(0) is when user just exit the intent call
        // However data is also kind of null in this case
        if (resultCode == RESULT_CANCELED || (data == null && (mCurrentPhotoFile == null || requestCode != REQUEST_IMAGE_CAPTURE))) {
            // Cancels stop here. So do results with null data, unless it is a camera result and a
            // capture path is stored.
            return;
        }

        // The work is posted to the object container's message queue, so it runs after any pending
        // layout of the view tree.
        textContain.post(new Runnable() {

            @Override
            public void run() {
                activityResultLogic(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Copies the content behind the URI into a new cache file in 1 KB chunks and returns its path.
     * It returns null when the stream cannot be opened, or when copying or closing fails.
     */
    String saveUriToFile(Uri imageUri) {
        Context context = getApplicationContext();

        File destinationFile = commonFuncs.getCacheFile(commonFuncs.generateName("imported"), context);
        Log.d("Test", "mylog destinationFile " + destinationFile);
        InputStream input = null;
        BufferedInputStream bufferedIn = null;

        BufferedOutputStream bufferedOut = null;
        try {
            input = context.getContentResolver().openInputStream(imageUri);
            if (input != null)
                bufferedIn = new BufferedInputStream(input);
            bufferedOut = new BufferedOutputStream(new FileOutputStream(destinationFile, false));

            byte[] buf = new byte[1024];
            if (bufferedIn != null) {
                int len;
                while ((len = bufferedIn.read(buf)) != -1) {
                    bufferedOut.write(buf, 0, len);
                }
            } else {
                // No stream was opened, so the empty cache file is not reported as a result.
                destinationFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Test", "mylog saveUriToFile exception " + e.getMessage());
            destinationFile = null;
        } finally {
            try {
                if (bufferedIn != null)
                    bufferedIn.close();
                if (bufferedOut != null)
                    bufferedOut.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
                destinationFile = null;
            }
        }

        return (destinationFile != null) ? destinationFile.getPath() : null;
    }

    /**
     * Static context for trimCache, set in onCreate before trimCache is scheduled.
     */
    private static Context smContext;

    /**
     * Deletes presets and text styles that carry a "deleted" marker, which is all removePreset
     * leaves, then the ".cache" folder and the whole autosave folder. Errors are only logged.
     */
    public static void trimCache() {
        try {
            Environment.getExternalStorageDirectory().getAbsolutePath();
            final String presetsDir = smContext.getFilesDir() + "/presets";
            final String stylesDir = smContext.getFilesDir() + "/textstyles";
            File cacheDirForOpenglToo = new File(smContext.getFilesDir() + "/.cache");
            File presetsDirFile = new File(presetsDir);
            File stylesDirFile = new File(stylesDir);
            File autoSaveDir = new File(smContext.getFilesDir() + "/autosave");


            String[] presetsToDel = presetsDirFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (new File(presetsDir + File.separator + filename, "deleted")).exists();
                }
            });
            if (presetsToDel != null) {
                for (String dirName : presetsToDel) {
                    deleteDir(new File(presetsDir + File.separator + dirName));
                }
            }

            String[] stylesToDel = stylesDirFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (new File(stylesDir + File.separator + filename, "deleted")).exists();
                }
            });
            if (stylesToDel != null) {
                for (String dirName : stylesToDel) {
                    deleteDir(new File(stylesDir + File.separator + dirName));
                }
            }

            deleteDir(cacheDirForOpenglToo);

            // Every autosave goes too, which is why onCreate runs this only after a deliberate
            // exit.
            deleteDir(autoSaveDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the grid panel's buttons. Settings and snap flip the grid's current flags,
     * and the grid reports back through gridSelectionToggled and gridSnapToggled.
     */
    public void gridOptionsClick(View view) {
        switch (view.getId()) {
            case R.id.grid_reset:
                askResetGrid();
                break;
            case R.id.grid_add_h:
                gridPanel.addHorizontal();
                break;
            case R.id.grid_add_v:
                gridPanel.addVertical();
                break;
            case R.id.grid_pos:
                askPositionGrid();
                break;
            case R.id.grid_rem:
                gridPanel.remMarker();
                break;
            case R.id.grid_settings:
                gridPanel.toggleSelection(!gridPanel.selectionEnabled);
                break;
            case R.id.grid_snap:
                gridPanel.setSnap(!gridPanel.snapEnabled);
                break;
        }
    }

    /**
     * Asks for new horizontal and vertical guide counts and hands both raw strings to the grid
     * panel, which parses them.
     */
    private void askResetGrid() {
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        final LinearLayout layout = (LinearLayout) factory.inflate(R.layout.grid_reset, null);
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gridPanel.startNewFromDialog(((EditText) layout.findViewById(R.id.guide_new_h)).getText().toString(),
                                ((EditText) layout.findViewById(R.id.guide_new_v)).getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Edits the selected guide's position as 0–100 on a slider. A position of 0.375 shows 37 after
     * truncation, and OK with 37 stores 0.37.
     */
    private void askPositionGrid() {
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setBackgroundResource(R.drawable.rounded_gray_bg);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.START);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = dpToPixels(5);
        params.leftMargin = params.rightMargin = dpToPixels(16);
        final int initVal = (int) (gridPanel.getCurrentMarkerPosition() * 100);
        final option_label label = new option_label(getApplicationContext(), getString(R.string.controls_position), true, initVal, 2);
        final slider_ui slider = new slider_ui(getApplicationContext(), 0, 100, initVal);
        label.setPadding(0, dpToPixels(10), 0, 0);
        layout.addView(label, params);
        layout.addView(slider, params);
        slider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                label.setValue(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gridPanel.setCurrentMarkerPosition(slider.getBarValue() / 100.0f);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Called by the grid panel. Shows the grid settings row and highlights its button when
     * selection mode is on.
     */
    @Override
    public void gridSelectionToggled(boolean on) {
        findViewById(R.id.grid_setting_holder).setVisibility(
                on ? View.VISIBLE : View.GONE);
        findViewById(R.id.grid_settings).setSelected(on);
    }

    @Override
    public void gridSnapToggled(boolean on) {
        findViewById(R.id.grid_snap).setSelected(on);
    }

    @Override
    public void gridToggled(boolean on) {

        findViewById(R.id.action_grid).setSelected(on);
        findViewById(R.id.grid_float_panel).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Formats milliseconds as a medium date and time in the device locale.
     */
    private String getDate(long milliSeconds) {
        Date date = new Date(milliSeconds);

        // format of the date
        DateFormat formatter =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

        return formatter.format(date);
    }

    /**
     * Lists valid autosaves newest first, labelled with the time from each folder name. A choice
     * is confirmed once and then loaded without the preset confirmation.
     */
    void openAutoSaveDialog() {
        final String autosaveDirData = getApplicationContext().getFilesDir() + "/autosave";

        String[] autosaves = new File(autosaveDirData).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (dir.isDirectory() &&
                        new File(autosaveDirData + File.separator + filename, "valid").exists());
            }
        });

        if (autosaves == null || autosaves.length == 0) {
            msg(getString(R.string.no_autosave));
            return;
        }
        Arrays.sort(autosaves, Collections.<String>reverseOrder());

        String[] dates = new String[autosaves.length];

        // Folder names are epoch seconds, so multiplying by 1000 gives the milliseconds getDate
        // needs.
        for (int i = 0; i < autosaves.length; i++)
            dates[i] = getDate(Long.parseLong(autosaves[i]) * 1000);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.available_autosaves);
        builder.setItems(dates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.confirm_operation);
                builder.setMessage(R.string.confirm_recover);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPresetFromFile(autosaveDirData + File.separator + autosaves[item], false);
                    }
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes every entry returned by fileList in the app's private files area.
     */
    public void deleteAppFiles() {
        Log.d("PixelLabState", "deleteAppFiles");
        String[] fileNames = fileList();
        for (String fileName : fileNames) {
            deleteFile(fileName);
        }
    }

    /**
     * Deletes a folder tree depth-first and returns false at the first child it cannot delete,
     * leaving the rest in place. A plain file is deleted directly, and null or a missing path
     * returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir != null && dir.delete();
    }

    /**
     * Redraws the background and colours the surrounding preview area: dark grey when
     * contrastColorIsDark reports true, near-white otherwise.
     */
    public void updateBackground() {
        bg_layout.invalidate();
        previewContainer.setBackgroundColor(Color.parseColor(
                (bg_layout.contrastColorIsDark()) ? "#212121" : "#fafafa"
        ));
    }

    /**
     * Switches the background and objects into or out of export rendering at the given scale, then
     * asks the runtime to collect garbage to free memory around the large bitmaps.
     */
    public void setRenderMode(boolean on, float scale) {
        bg_layout.setRenderMode(on, scale);
        textContain.setRenderMode(on, scale);
        cleanMemory();
    }

    public void cleanMemory() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        System.gc();
    }

    /**
     * True means the background's bitmap or size changed: the container is told objects will
     * resize and the working area is refitted from a null bundle, which keeps the objects as they
     * are.
     */
    public void updateBackground(boolean loadBmpTexture) {
        if (loadBmpTexture) {
            textContain.willResize = true;
            setScreenContent(null);
        }
        updateBackground();
    }

    /**
     * Applies background and effect settings from a bundle, with defaults for missing keys. Older
     * bundles without "bgGradientV2" or "bgPhotoV2" go through the older gradient keys and
     * path-based setOptions. A null bundle changes nothing.
     */
    public void recreatePreviewBg(Bundle instanceState) {
        if (instanceState != null) {
            int bg_type = instanceState.getInt("bgType", CurrImage.TYPE_COLOR);
            int bgWidth = instanceState.getInt("bgWidth", 1);
            int bgHeight = instanceState.getInt("bgHeight", 1);
            int bg_Color = instanceState.getInt("bgColor", Color.WHITE);
            String gradientV2 = instanceState.getString("bgGradientV2");
            GradientMaker.GradientFill bg_Gradient;
            // Without the string form, the gradient is rebuilt from the older three-value keys,
            // defaulting to vertical light-to-dark grey.
            if (gradientV2 == null)
                bg_Gradient = new GradientMaker.GradientFill(
                        instanceState.getInt("bgGradientType", GradientMaker.GradientFill.TYPE_VERTICAL),
                        instanceState.getInt("bgGradientStart", Color.LTGRAY),
                        instanceState.getInt("bgGradientEnd", Color.DKGRAY));
            else
                bg_Gradient = new GradientMaker.GradientFill(gradientV2);
            int bg_Rotation = instanceState.getInt("bgRotation", 0);
            boolean v2 = instanceState.getBoolean("bgPhotoV2");
            if (!v2)
                usedImage.setOptions(instanceState.getString("bgPhotoPath"),
                        bg_Color, bg_Gradient,
                        bg_type, bgWidth,
                        bgHeight, bg_Rotation);
            else {
                ImageSource imageSrc = new ImageSource(instanceState.getBundle("bgPhotoSrc"));

                CropInfo cropInfo = new CropInfo(instanceState.getBundle("bgPhotoCrop"));

                boolean forcedBgPhotoDim = instanceState.getBoolean("bgPhotoForcedDim");
                int bgActualWidth = instanceState.getInt("bgActualWidth");
                int bgActualHeight = instanceState.getInt("bgActualHeight");
                usedImage.setOptions(imageSrc,
                        bg_Color, bg_Gradient,
                        bg_type, bgWidth,
                        bgHeight, bgActualWidth, bgActualHeight, forcedBgPhotoDim, bg_Rotation,
                        cropInfo.getPortion(), cropInfo.isCircular(),
                        cropInfo.isFlipH(), cropInfo.isFlipV());
            }

            vignetteEffect.setVignetteColor(instanceState.getInt("effectVignetteColor", Color.BLACK));
            vignetteEffect.setVignetteAlpha(instanceState.getInt("effectVignetteAlpha", 170));

            noiseEffect.setNumberToRepeat(instanceState.getInt("effectNoiseVal2", 7));
            noiseEffect.setEffectAlpha(instanceState.getInt("effectNoiseAlpha", 50));

            stripesEffect.setEffectAlpha(instanceState.getInt("effectStripesAlpha", 90));
            stripesEffect.setNumberToRepeat(instanceState.getInt("effectStripesVal2", 10));

            boolean vignetteEnabled = instanceState.getBoolean("effectVignetteEnabled", false);
            boolean noiseEnabled = instanceState.getBoolean("effectNoiseEnabled", false);
            boolean stripesEnabled = instanceState.getBoolean("effectStripesEnabled", false);

            vignetteEffect.setVisibility(vignetteEnabled ? View.VISIBLE : View.GONE);

            noiseEffect.setVisibility(noiseEnabled ? View.VISIBLE : View.GONE);

            stripesEffect.setVisibility(stripesEnabled ? View.VISIBLE : View.GONE);
            bg_layout.setEffectsNoUpdate(instanceState.getInt("effectBrightnessVal", 0),
                    instanceState.getInt("effectContrastVal", 0),
                    instanceState.getInt("effectSaturationVal", 0),
                    instanceState.getInt("effectHueVal", 0));
        }
    }

    /**
     * Refits the working area to the background's aspect ratio inside the preview panel. When a
     * bundle is given, objects are rebuilt after the layout pass and the bundle's "projectDir"
     * becomes the current project folder.
     */
    public void setScreenContent(final Bundle instanceState) {
        currentProjectDir = instanceState == null ? null : instanceState.getString("projectDir");

        recreatePreviewBg(instanceState);

        float panelHeight = (previewPanel != null ?
                previewPanel.getHeight() : 1);
        float panelWidth = (previewPanel != null ?
                previewPanel.getWidth() : 1);
        // Scales the background to fit the panel. Panel 1080×1500 with a 1200×800 background gives
        // scale min(0.9, 1.875) = 0.9, so a 1080×720 working area.
        float scale = Math.min(
                panelWidth / usedImage.getWidth(), panelHeight / usedImage.getHeight());

        float newH = usedImage.getHeight() * scale;
        float newW = usedImage.getWidth() * scale;

        displayHeight = workingArea.getLayoutParams().height = (int) (newH);
        displayWidth = workingArea.getLayoutParams().width = (int) (newW);

        workingArea.requestLayout();
        // Objects are recreated after the new size is laid out, so they are placed against the
        // final working-area size.
        workingArea.post(new Runnable() {
            @Override
            public void run() {
                if (instanceState != null) {
                    recreatePreview(instanceState);
                }
            }
        });

    }

    /**
     * Converts dp to whole pixels with the display density: 60 dp at density 2.0 gives 120 px.
     */
    int dpToPixels(int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds objects from the bundle, then restores the selection. A reference of "0" means
     * nothing selected, and older bundles use numeric ids, where both being 0 also means none.
     */
    public void recreatePreview(Bundle instanceState) {

        textContain.recreateObjects(
                instanceState.getBundle("objectsBundle"),
                instanceState.getStringArrayList("objectsIds")
        );


        String selectedReference = instanceState.getString("objectsSelectedReference");
        if (selectedReference != null) {
            if (!(selectedReference.equals("0")))
                textContain.selectByReference(selectedReference);
            else {
                textContain.selectShapeId(-1);
                textContain.selectTextId(-1);
            }
        } else {
            int currShIdTemp = instanceState.getInt("shapesSelectedId");
            int currTxIdTemp = instanceState.getInt("textsSelectedId");

            if ((currShIdTemp == 0 && currTxIdTemp == 0)) {
                textContain.selectShapeId(-1);
                textContain.selectTextId(-1);
            } else {
                textContain.selectShapeId(currShIdTemp);
                textContain.selectTextId(currTxIdTemp);
            }
        }

        // The quick-action bar reflects whatever selection was restored.
        toggleQuickActions(textContain.curr_id != -1
                || textContain.curr_id_shape != -1);
    }

    public void msg(String message) {
        Toast.makeText(getApplicationContext(),
                message, Toast.LENGTH_SHORT).show();
    }

    public void msg(int messageId) {
        Toast.makeText(getApplicationContext(),
                messageId, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Slides the layers panel so only its handle shows, at half opacity. It does nothing, and
     * leaves the flag unset, when the panel is hidden.
     */
    void minimizeLayers() {
        if (layersLayout.getVisibility() == View.VISIBLE) {
            layersLayout.animate().x(-1.f * (layersLayoutWidth - layersHandle.getWidth())).setDuration(200).alpha(0.5f).setListener(null).start();
            minimizedLayersForAction = true;
        }
    }

    /**
     * The flag is cleared even when the panel is hidden, so a later doneEditing does not slide it
     * again.
     */
    void maximizeLayers() {
        minimizedLayersForAction = false;
        if (layersLayout.getVisibility() == View.VISIBLE) {
            layersLayout.animate().x(0).alpha(1f).setDuration(200).setListener(null).start();
        }
    }

    /**
     * Slides the panel fully off-screen and fades it out. The end listener makes it invisible and
     * disables the holder.
     */
    void hideLayers() {
        layersLayout.animate().x(-1f * layersLayoutWidth).setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layersLayout.setVisibility(View.INVISIBLE);
                layersHolder.disable();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Resets the selection-mode buttons in both cases. Enabling starts the panel off-screen and
     * transparent, then slides it in through maximizeLayers.
     */
    void enableLayers(boolean enable) {
        findViewById(R.id.action_layers).setSelected(enable);
        findViewById(R.id.layers_layout_delete).setVisibility(View.GONE);
        findViewById(R.id.layers_layout_edit).setVisibility(View.GONE);
        findViewById(R.id.layers_layout_merge).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.layers_layout_selection)).setImageResource(R.drawable.layers_select_start);
        if (enable) {
            layersLayout.setX(-1f * layersLayoutWidth);
            layersLayout.setAlpha(0);
            layersLayout.setVisibility(View.VISIBLE);
            layersHolder.enable();
            maximizeLayers();
        } else {
            hideLayers();
        }
    }

    /**
     * The top-bar layers button shows the panel when it is not visible and hides it otherwise.
     */
    void toggleLayers() {
        if (layersLayout.getVisibility() != View.VISIBLE) {
            enableLayers(true);
        } else {
            enableLayers(false);
        }
    }

    /**
     * Shows the about dialog. The credits are read from the asset "misc/credit" as HTML; lines are
     * joined without line breaks, so any breaks must be in the markup. An empty or missing file
     * leaves the credits view as the layout defines it.
     */
    private void aboutDialog() {
        //prepare the message
        View view = getLayoutInflater().inflate(R.layout.about_dialog, null);
        AlertDialog.Builder builder_about = new AlertDialog.Builder(this);
        builder_about.setView(view);
        builder_about.setPositiveButton(android.R.string.ok, null);
        TextView creditText = (TextView) view.findViewById(R.id.CreditText);
        creditText.setPadding(dpToPixels(5), dpToPixels(5), dpToPixels(5), 0);
        StringBuilder text = new StringBuilder();
        try {
            InputStream is = getAssets().open("misc/credit");

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String toSet = text.toString();
        if (!toSet.isEmpty()) {
            creditText.setText(Html.fromHtml(toSet));
            creditText.setVisibility(View.VISIBLE);
        }

        //show the dialog
        builder_about.show();
    }


    private void removeObject() {
        textContain.removeCurrentObject();
    }

    /**
     * True only when the system reports an active, connected network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Renders the canvas off-screen at the requested size and saves it to shared storage, then
     * adds it to the gallery and optionally shares it. Drawing and saving run in the background
     * behind a progress dialog, and every path ends by restoring normal rendering.
     */
    public void exportImage(final int width, final int height,
                            final Bitmap.CompressFormat format,
                            final export_image_dialog exporter,
                            final boolean share, final String targetPackage) {
        int w = workingAreaInfo.getContainerWidth();
        int h = workingAreaInfo.getContainerHeight();

        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        // The render scale never drops below 1. A 540×720 area exported at 1080×1080 gives max(1,
        // 2, 1.5) = 2, so 1080×1440 is rendered and later scaled to 1080×1080.
        final float RATIO = Math.max(1, Math.max((float) width / w, (float) height / h));

        // The live working area is hidden while its views draw in render mode.
        workingArea.setVisibility(View.INVISIBLE);

        setRenderMode(true, RATIO);

        // Scaling an int by a float truncates: 1000 × 1.5 becomes 1500, and 333 × 1.5 becomes 499.
        w *= RATIO;
        h *= RATIO;

        Bitmap renderBitmap = null;
        try {
            renderBitmap = Bitmap.createBitmap(w, h, bitmapConfig);
        } catch (Throwable e) {
        }

        // If the bitmap could not be allocated, for example for lack of memory, the user is told
        // and normal rendering is restored before returning.
        if (renderBitmap == null) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_render_size))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            setRenderMode(false, 1);

            workingArea.setVisibility(View.VISIBLE);

            updateBackground();

            textContain.redrawAll();

            return;
        }
        final Bitmap textLayer = renderBitmap;
        // The canvas is scaled so views that draw at on-screen coordinates fill the larger bitmap.
        final Canvas canvas = new Canvas(textLayer); //create a canvas to draw offscreen
        canvas.scale(RATIO, RATIO);

        final ProgressDialog pr = new ProgressDialog(MainActivity.this);
        pr.setMessage(getString(R.string.image_render));
        pr.setCancelable(false);
        pr.show();

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try { // may throw -> low memory
                    // The drawing order matches the screen: background, noise, stripes, objects,
                    // then the vignette on top.
                    bg_layout.draw(canvas);
                    if (noiseEffect.getVisibility() == View.VISIBLE) {
                        noiseEffect.draw(canvas);
                    }

                    if (stripesEffect.getVisibility() == View.VISIBLE) {
                        stripesEffect.draw(canvas);
                    }

                    textContain.draw(canvas);

                    if (vignetteEffect.getVisibility() == View.VISIBLE) {
                        vignetteEffect.draw(canvas);
                    }
                } catch (Throwable e) {
                    // Any failure while drawing reports the problem and restores the screen on the
                    // main thread, without saving.
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            msg(getString(R.string.rendering_problem_dims));
                            doAfterDone();
                        }
                    });
                    return;
                }

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        setProgressMessage(pr, getString(R.string.background_saving_image));
                    }
                });

                File whereToSave = getWhereToSave();
                boolean savingDone = true;
                try {
                    saveBitmapToStorage(textLayer, whereToSave);
                } catch (Throwable e) {
                    Log.d("Test", "mylog saving exception: " + e.getMessage());
                    savingDone = false;
                }
                Log.d("Test", "mylog savingDone: " + savingDone);

                // The save result is copied into a final local so the main-thread callback can
                // read it.
                final boolean finalSavingDone = savingDone;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        doAfterDone();
                        if (finalSavingDone) {
                            dismissExportDialog(exporter);
                            msg(getString(R.string.image_saved));
                            try {
                                // Saving succeeded, so only gallery registration and sharing
                                // remain. Their failures end in a message, never in a crash.
                                putInGalleryAndShare(whereToSave);
                            } catch (Exception e) {
                                msg("An error has occurred while sharing the image!");
                                Log.d("test", "mylog errors saving image: " + e.getMessage());
                            } catch (Error e) {
                            }

                            showInterstitial();
                        } else {
                            msg(getString(R.string.error_save_image));
                        }
                    }
                });
            }

            // Undoes everything exportImage changed before rendering. It must run on the main
            // thread because it touches views.
            private void doAfterDone() {
                dismissProgressDialog(pr);
                setRenderMode(false, 1.0f);
                workingArea.setVisibility(View.VISIBLE);
                updateBackground();
                textContain.redrawAll();
            }

            // Registers the file with the media scanner and builds a FileProvider URI. With share
            // set it opens a share chooser, or, given a target package, sends straight to that
            // app. Without share, nothing is sent.
            private void putInGalleryAndShare(File whereToSave) {
                String type = "image/" + (format == Bitmap.CompressFormat.PNG ? "png" : "jpg");
                Log.d("test", "mylog putInGalleryAndShare point 1");

                MediaScannerConnection.scanFile(MainActivity.this, new String[]{whereToSave.getPath()}, new String[]{type} /* mimeTypes */, null);
                Log.d("test", "mylog putInGalleryAndShare point 2");
                Uri uriToSave = FileProvider.getUriForFile(MainActivity.this,
                        "com.nordevio.imagetools.pixellab.fileprovider",
                        whereToSave);
                Log.d("test", "mylog putInGalleryAndShare point 3");

                Log.d("test", "mylog putInGalleryAndShare uri: " + uriToSave);
                if (share && targetPackage == null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    share.setType(type);
                    share.putExtra(Intent.EXTRA_STREAM, uriToSave);
                    //for api 21 and below
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        share.setClipData(ClipData.newRawUri("", uriToSave));
                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(share, getString(R.string.image_share)));
                } else if (share) {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType(type);
                    share.putExtra(Intent.EXTRA_TEXT, "made using PixelLab");
                    share.putExtra(Intent.EXTRA_STREAM, uriToSave);
                    share.setPackage(targetPackage);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    //for api 21 and below
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        share.setClipData(ClipData.newRawUri("", uriToSave));
                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    try {
                        startActivity(share);
                    } catch (ActivityNotFoundException e) {
                        msg(getString(R.string.error_load_app));
                    }
                }
            }

            // Builds a timestamped file name with the format's extension under Documents/pixelLab
            // in external storage, creating the folder if needed.
            private File getWhereToSave() {


                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String filename = timeStamp + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
                File dir = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Documents/pixelLab");
                dir.mkdirs();
                return new File(dir, filename);
            }

            // Writes the render scaled to the exact requested size. If scaling or writing fails,
            // the file is reopened and the unscaled render is written instead.
            private void saveBitmapToStorage(Bitmap bitmap, File whereToSave) throws Throwable {
                Log.d("test", "mylog saveBitmapToStorage whereToSave: " + whereToSave);
                FileOutputStream out = null;
                try {// May throw
                    out = new FileOutputStream(whereToSave);

                    // PNG is a lossless format, the compression factor (100) is ignored
                    Bitmap.createScaledBitmap(bitmap, width, height, true).compress(format, 100, out);

                } catch (Throwable e) {
                    if (out != null)
                        out.close();
                    // The file is reopened so the fallback write starts from an empty file.
                    out = new FileOutputStream(whereToSave);

                    //ignore bitmap resizing error but compress
                    bitmap.compress(format, 100, out);
                    Log.d("test", "mylog errors saveBitmapToStorage: " + e.getMessage());
                }
                out.close();
            }
        });
    }

    /**
     * Closes the export dialog if it is still showing. Exceptions, such as from a window that has
     * already gone, are ignored.
     */
    private void dismissExportDialog(export_image_dialog theExportDialog) {
        if (theExportDialog != null && theExportDialog.isShowing()) {
            try {
                theExportDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Updates a progress dialog's text, ignoring a null dialog and any exception.
     */
    private void setProgressMessage(ProgressDialog theProgressD, String message) {
        if (theProgressD != null) {
            try {
                theProgressD.setMessage(message);
            } catch (Exception e) {
            }
        }
    }

    private void dismissProgressDialog(ProgressDialog theProgressD) {
        if (theProgressD != null) {
            try {
                theProgressD.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tells the tools fragment to reload its preset list, if that fragment is attached.
     */
    public void presetsChanged() {
        FragmentManager mng = getSupportFragmentManager();
        ControlsHolder quickFragment = (ControlsHolder) mng.findFragmentByTag("fragment_tools");
        if (quickFragment != null) {
            quickFragment.informPresetsChanged();
        }
    }

    /**
     * Reads "data.plab" from an asset preset, converts the JSON to a Bundle, and replaces the
     * whole screen with it, clearing layers, objects and undo history. If there is unsaved
     * history, it asks first.
     */
    public void loadPresetFromAsset(final String presetBase) {
        final Runnable doAction = new Runnable() {
            @Override
            public void run() {
                AssetManager am = getAssets();
                JSONObject json = null;
                try {
                    InputStream is = am.open(presetBase + "/data.plab");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer content = new StringBuffer();
                    char[] buffer = new char[1024];
                    int n = 0;
                    while ((n = reader.read(buffer)) > 0) {
                        content.append(buffer, 0, n);
                    }
                    try {
                        json = new JSONObject(content.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Bundle bundle = null;
                try {
                    bundle = BundleJSONConverter.convertToBundle(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When the JSON could not be read or parsed and no bundle results, the screen is
                // left unchanged.
                if (bundle != null) {
                    layersHolder.disable();
                    enableLayers(false);
                    textContain.resetAll();
                    clearHistory();
                    setScreenContent(bundle);
                    updateBackground(false);

                    if (zoomWidget != null)
                        zoomWidget.resetZoom(true);
                }
            }
        };
        // Only screens with undo history ask for confirmation, so startup loads apply silently.
        if (doneSomething()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(getString(R.string.operation_confirmation));
            dlgAlert.setMessage(getString(R.string.confirmation_apply_preset));
            dlgAlert.setPositiveButton(getApplicationContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doAction.run();
                }
            });
            dlgAlert.setNegativeButton(getApplicationContext().getString(android.R.string.no), null);
            dlgAlert.show();
        } else {
            doAction.run();

        }
    }

    /**
     * Clears the undo history and shows an interstitial when more than 20 steps were discarded.
     */
    private void clearHistory() {
        if (history.clearHistory() > 20) {
            showInterstitial();
        }
    }

    public void pickNewTexture(boolean forShape) {
        pickGalleryImage(forShape ? GET_IMAGE_SHAPE_TEXTURE_GALLERY : GET_IMAGE_TEXT_TEXTURE_GALLERY);
    }

    /**
     * Reads an asset JSON file into a Bundle. Any read or parse failure ends in null.
     */
    Bundle assetJsonToBundle(String file) {
        AssetManager am = getAssets();
        JSONObject json = null;
        try {
            InputStream is = am.open(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer content = new StringBuffer();
            char[] buffer = new char[1024];
            int n = 0;
            while ((n = reader.read(buffer)) > 0) {
                content.append(buffer, 0, n);
            }
            reader.close();
            try {
                json = new JSONObject(content.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = null;
        try {
            bundle = BundleJSONConverter.convertToBundle(json);
        } catch (Exception e) {
        }
        return bundle;
    }

    /**
     * A missing file gives null.
     */
    Bundle fileJsonToBundle(String file) {
        try {
            return fileJsonToBundle(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        }

        return null;
    }

    /**
     * Reads the whole stream as JSON and converts it. Failures are logged or ignored and end in a
     * null Bundle.
     */
    Bundle fileJsonToBundle(FileInputStream is) {
        JSONObject json = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer content = new StringBuffer();
            char[] buffer = new char[1024];
            int n = 0;
            while ((n = reader.read(buffer)) > 0) {
                content.append(buffer, 0, n);
            }
            reader.close();
            try {
                json = new JSONObject(content.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = null;
        try {
            bundle = BundleJSONConverter.convertToBundle(json);
        } catch (Exception e) {
        }
        return bundle;
    }

    /**
     * Modes for doOpOnBundleRes. persist copies referenced files into the destination's res folder
     * and rewrites paths to the copies. fixAbsolute re-points paths that contain "/res/" at the
     * destination's res folder, keeping each file name.
     */
    enum ResOp {
        persist,
        fixAbsolute
    }

    /**
     * Applies a saved or built-in style to the selected text, saving its state for undo first.
     * File styles have their resource paths re-pointed at the style's own folder before use.
     */
    public void applyStyle(final String styleDir, boolean fromAssets) {
        TextComponent currText = textContain.getCurrentText();
        if (currText != null) {
            Bundle styleBundle = fromAssets ? assetJsonToBundle(styleDir + "/data.plab") :
                    doOpOnBundleRes(fileJsonToBundle(styleDir + "/data.plab"), styleDir, ResOp.fixAbsolute);
            if (styleBundle != null) {
                saveCurrTextState(currText);
                currText.applyBundle(styleBundle, false, true);
            }
        }
    }

    /**
     * Loads a project or autosave folder's "data.plab", re-points its resources at that folder,
     * and replaces the screen with it, clearing undo history. Only non-autosave folders become the
     * current project.
     */
    public void loadPresetFromFile(final String presetDir, boolean confirm) {
        final Runnable doAction = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = doOpOnBundleRes(fileJsonToBundle(presetDir + "/data.plab"), presetDir, ResOp.fixAbsolute);
                if (bundle != null) {
                    layersHolder.disable();
                    enableLayers(false);
                    textContain.resetAll();
                    clearHistory();
                    // Autosave loads leave currentProjectDir null, so "save changes" never writes
                    // into an autosave folder.
                    if (!(presetDir.contains("/autosave/")))
                        bundle.putString("projectDir", presetDir);
                    setScreenContent(bundle);
                    updateBackground(false);

                    if (zoomWidget != null)
                        zoomWidget.resetZoom(true);
                }
            }
        };
        // Confirmation is asked only when the caller wants it and there is undo history to lose.
        if (doneSomething() && confirm) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(getString(R.string.operation_confirmation));
            dlgAlert.setMessage(getString(R.string.confirmation_apply_preset));
            dlgAlert.setPositiveButton(getApplicationContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doAction.run();
                }
            });
            dlgAlert.setNegativeButton(getApplicationContext().getString(android.R.string.no), null);
            dlgAlert.show();
        } else {
            doAction.run();

        }
    }

    private boolean doneSomething() {
        return history.hasHistory();
    }

    /**
     * Saves the current screen as project chosenName. The snapshot is taken on the main thread,
     * files are written in the background, the thumbnail is drawn back on the main thread, and a
     * failed save deletes the whole project folder.
     */
    private void saveCurrentAsPresetOverwrite(final String chosenName) {
        File whereToSavePresetDir = new File(getApplicationContext().getFilesDir() + "/presets/" + chosenName);
        File whereToSavePickedPresetFile = new File(whereToSavePresetDir, "data.plab");

        // The old data file is removed before the background write, so an interrupted save does
        // not leave the old JSON behind.
        whereToSavePickedPresetFile.delete();
        Bundle bundleSave = new Bundle();
        putStateInBundle(bundleSave);
        putUiStateInBundle(bundleSave);

        final ProgressDialog pr = new ProgressDialog(MainActivity.this);
        pr.setMessage(getString(R.string.pending_saving));
        pr.show();


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                boolean saved = false;
                try {
                    saveJson(bundleSave, chosenName);
                    saved = true;
                } catch (Exception e) {
                }

                // saveAPreview draws live views, so the thumbnail is made on the main thread after
                // the data write.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        textContain.invalidate();
                        File whereToSavePresetDir = new File(getApplicationContext().getFilesDir() + "/presets/" + chosenName);
                        try {
                            FileOutputStream out = new FileOutputStream(new File(whereToSavePresetDir, "thumb"));
                            saveAPreview().compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (!saved) {
                    deleteDir(whereToSavePresetDir);
                }
                final boolean finalDone = saved;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if (getApplicationContext() != null) {
                            if (!finalDone) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_saving), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.info_saving_done), Toast.LENGTH_SHORT).show();
                            }
                            presetsChanged();

                            workingArea.post(new Runnable() {
                                @Override
                                public void run() {
                                    textContain.redrawAll();
                                }
                            });

                            if (pr != null && pr.isShowing())
                                try {
                                    pr.dismiss();
                                } catch (Exception e) {
                                }
                            showInterstitial();
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves under chosenName, asking before overwriting when a folder with that name exists.
     */
    public void saveCurrentAsPreset(final String chosenName) {
        boolean dirExists = (new File(getApplicationContext().getFilesDir() + "/presets/" + chosenName)).exists();

        if (dirExists) {
            AlertDialog.Builder builderAlert = new AlertDialog.Builder(MainActivity.this);
            builderAlert.setTitle(R.string.confirm_operation);
            builderAlert.setMessage(R.string.project_exists);

            builderAlert.setNegativeButton(android.R.string.cancel, null);
            builderAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveCurrentAsPresetOverwrite(chosenName);
                }
            });
            builderAlert.show();
        } else {
            saveCurrentAsPresetOverwrite(chosenName);
        }

    }

    /**
     * Creates the project folder, copies referenced files into its res folder, and writes the
     * bundle as JSON into "data.plab". Write errors are rethrown so the caller counts the save as
     * failed. A null JSON writes nothing.
     */
    public void saveJson(Bundle exportData, String chosenName) throws Exception {
        String dataToExport = null;
        File whereToSavePickedPresetDir = new File(getApplicationContext().getFilesDir() + "/presets/" + chosenName);
        File whereToSavePickedPresetFile = new File(getApplicationContext().getFilesDir() + "/presets/" + chosenName + "/data.plab");
        whereToSavePickedPresetDir.mkdirs();

        commonFuncs.putNoMediaHere(new File(getApplicationContext().getFilesDir() + "/presets"));

        // Resources are persisted before conversion so the JSON stores paths inside the project
        // folder.
        JSONObject json = BundleJSONConverter.convertToJSON(doOpOnBundleRes(exportData, whereToSavePickedPresetDir.getAbsolutePath(), ResOp.persist));

        if (json != null) {
            dataToExport = json.toString();
            try {
                FileWriter fStream = new FileWriter(whereToSavePickedPresetFile);
                BufferedWriter out = new BufferedWriter(fStream);
                out.write(dataToExport);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Walks the bundle and its nested bundles, changing them in place, and rewrites image and font
     * paths for the chosen operation. A path whose copy or rewrite fails keeps its old value. A
     * null bundle gives null.
     */
    Bundle doOpOnBundleRes(Bundle bundle, String destDirPath, final ResOp operation) {
        if (bundle == null)
            return null;
        // Autosaves keep their original paths; only projects and styles get their own copies.
        if (destDirPath.contains("/autosave/"))
            return bundle; //no need to persist

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            if (bundle.get(key) instanceof Bundle) {
                doOpOnBundleRes(bundle.getBundle(key), destDirPath, operation);
            } else if (key.equals("imgSrcPath") || key.equals("textsIntervalsFont")) {
                String path = bundle.getString(key);
                if (path != null && !path.isEmpty()) {
                    String relRes = File.separator + "res" + File.separator;
                    // persist copies only images from local files and fonts not under "fonts"
                    // (asset fonts stay as they are). fixAbsolute rewrites any image or font path
                    // containing "/res/".
                    if (key.equals("imgSrcPath") && ((operation == ResOp.persist          //img src
                            && ImageSource.SourceType.local_file.name().equals(bundle.getString("imgSrcSourceType")))
                            || (operation == ResOp.fixAbsolute && path.contains(relRes))) //img path
                            || (key.equals("textsIntervalsFont") && ((operation == ResOp.fixAbsolute && path.contains(relRes)) || //font absolute
                            (operation == ResOp.persist && !path.startsWith("fonts")))                               //font persist
                    )) {
                        File srcResFile = new File(path);
                        try {

                            // persist stores the copy's absolute path. fixAbsolute maps
                            // ".../old/res/f1" to destDirPath + "/res/f1", which follows a project
                            // whose absolute location changed.
                            bundle.putString(key,
                                    operation == ResOp.persist ? copyDirectory(srcResFile,
                                            new File(destDirPath + relRes, commonFuncs.generateName("")))
                                            .getAbsolutePath() : destDirPath + relRes + srcResFile.getName()
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * Copies a file or folder tree to targetLocation, creating missing folders, and returns
     * targetLocation. It throws IOException when a folder cannot be created.
     */
    public File copyDirectory(File sourceLocation, File targetLocation)
            throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            // make sure the target's parent directory exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }
            InputStream is = new FileInputStream(sourceLocation);
            OutputStream os = new FileOutputStream(targetLocation);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
        }

        return targetLocation;
    }

    /**
     * Draws the working area into a bitmap and scales it so the longer side is 256 px. It returns
     * a 1×1 bitmap when the working area fails its size check.
     */
    public Bitmap saveAPreview() {
        if (!workingAreaInfo.safetyCheck()) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }
        Bitmap bitmap = Bitmap.createBitmap(workingAreaInfo.getContainerWidth(),
                workingAreaInfo.getContainerHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        workingArea.draw(canvas);

        // 1080×720 gives ratio min(0.237, 0.356) = 0.237, so roughly 256×170.
        float ratioToRender = Math.min(256.0f / bitmap.getWidth(), 256.0f / bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratioToRender),
                (int) (bitmap.getHeight() * ratioToRender), true);
    }

    /**
     * Opens the project browser. A chosen project loads with confirmation, and removal only marks
     * the project's folder as deleted.
     */
    void showProjectBrowser(final boolean openProject) {
        new projectsBrowser(this, openProject, getSupportFragmentManager(), new projectsBrowser.projectPickEvent() {
            @Override
            public void loadProject(String projectDir) {
                loadPresetFromFile(projectDir, true);
                if (openProject)
                    presetsChanged();
            }

            @Override
            public void removeProject(String projectDir) {
                removePreset(projectDir);
                presetsChanged();
            }
        }).show();
    }

    /**
     * Only drops a "deleted" marker into the folder. trimCache removes the folder on a later clean
     * start, and the listers are expected to skip marked folders.
     */
    public void removePreset(String projectDir) {
        commonFuncs.putEmptyFileHere(new File(projectDir), "deleted");
    }

    /**
     * Builds a device description for the feedback dialog: manufacturer, model, OS codename with
     * API level, and screen pixels.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String osver = "Android " + Build.VERSION.CODENAME + Build.VERSION.SDK_INT;
        String res = "Screen : " + Resources.getSystem().getDisplayMetrics().widthPixels + "x" +
                Resources.getSystem().getDisplayMetrics().heightPixels;

        return (manufacturer + " | " + model + " | " + " , " + osver + ", " + res);
    }

    /**
     * Upper-cases the first character: "abc" gives "Abc", "Abc" is returned as it is, and null or
     * "" gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Autosaving runs while the activity is started. Starting the loop again in onResume is
     * harmless because startAutoSave first removes any pending tick.
     */
    @Override
    public void onStart() {
        super.onStart();
        startAutoSave();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAutoSave();
    }

    /**
     * Sets the solid, transparent-solid and gradient fills without the model's own update, then
     * redraws once.
     */
    public void setBgFillOptions(int solidColor, int transparentSolidColor, GradientMaker.GradientFill gradientFill) {
        usedImage.setFillOptionsNoUpdate(solidColor, transparentSolidColor, gradientFill);
        updateBackground();
    }

    /**
     * Swaps in a new background model, flags it with shouldUnloadBitmap, and hands it to the
     * background holder.
     */
    public void setUsedImage(CurrImage usedImage) {
        usedImage.shouldUnloadBitmap = true;
        this.usedImage = usedImage;

        bg_layout.setUsedImage(usedImage);
    }

    /**
     * Popups built once by loadQuickMenus and reused. They stay null until onCreate has called it.
     */
    PopupWindow quickTextMenu = null;
    PopupWindow quickShapeMenu = null;
    PopupWindow quickMultipleMenu = null;
    PopupWindow textStylesMenu = null;
    CustomTextMenu mainMenu = null;
    CustomTextMenu addNewMenu = null;
    CustomTextMenu saveMenu = null;

    /**
     * Builds the three text menus and the four quick popups (text, shape, multiple selection, text
     * styles). Each popup's option buttons dispatch with the component type given here.
     */
    void loadQuickMenus() {
        createMainMenu();
        createAddNewMenu();
        createSaveMenu();
        ViewGroup quick_edit_text = (ViewGroup) getLayoutInflater().inflate(R.layout.quick_edit_text, null);
        addClickListenersTo(quick_edit_text, History.ComponentType.text);

        quickTextMenu = new PopupWindow(this);

        quickTextMenu.setContentView(quick_edit_text);
        quickTextMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        quickTextMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        quickTextMenu.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.quick_edit_bg));
        // Focusable with a background drawable, so touches outside close the popup and back
        // dismisses it.
        quickTextMenu.setFocusable(true);


        ViewGroup quick_edit_shape = (ViewGroup) getLayoutInflater().inflate(R.layout.quick_edit_shape, null);
        addClickListenersTo(quick_edit_shape, History.ComponentType.shape);

        quickShapeMenu = new PopupWindow(this);

        quickShapeMenu.setContentView(quick_edit_shape);
        quickShapeMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        quickShapeMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        quickShapeMenu.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.quick_edit_bg));
        quickShapeMenu.setFocusable(true);

        ViewGroup quick_edit_multiple = (ViewGroup) getLayoutInflater().inflate(R.layout.quick_edit_multiple, null);
        addClickListenersTo(quick_edit_multiple, History.ComponentType.multiple);

        quickMultipleMenu = new PopupWindow(this);

        quickMultipleMenu.setContentView(quick_edit_multiple);
        quickMultipleMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        quickMultipleMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        quickMultipleMenu.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.quick_edit_bg));
        quickMultipleMenu.setFocusable(true);

        ViewGroup text_styles = (ViewGroup) getLayoutInflater().inflate(R.layout.text_style_popup, null);
        addClickListenersTo(text_styles, History.ComponentType.text);

        textStylesMenu = new PopupWindow(this);

        textStylesMenu.setContentView(text_styles);
        textStylesMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        textStylesMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        textStylesMenu.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.quick_edit_bg));
        textStylesMenu.setFocusable(true);
    }

    /**
     * The first item, "save changes", starts hidden. actionButtonClicked shows it only when there
     * is undo history and a current project folder.
     */
    void createSaveMenu() {
        saveMenu = new CustomTextMenu(this);

        saveMenu.addItem(R.string.save_changes, new Runnable() {
            @Override
            public void run() {
                // The project name is the last segment of the folder path, so "…/presets/poster"
                // saves back to "poster".
                if (currentProjectDir != null && !currentProjectDir.isEmpty()) {
                    saveCurrentAsPresetOverwrite(currentProjectDir.substring(currentProjectDir.lastIndexOf("/") + 1));
                }
            }
        });

        saveMenu.addItem(R.string.action_save_project, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_CUSTOM_PROJECTS_SAVE);
            }
        });

        saveMenu.addItem(R.string.save_image, new Runnable() {
            @Override
            public void run() {
                showExportDialog();
            }
        });

        saveMenu.done();
        saveMenu.hideFirstItem(true);
    }

    /**
     * Menu for adding objects. Each item dispatches the matching action ID.
     */
    void createAddNewMenu() {
        addNewMenu = new CustomTextMenu(this);

        addNewMenu.addItem(R.string.action_addText, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_TEXT_ADD);
            }
        });

        addNewMenu.addItem(R.string.action_addText_date, new Runnable() {
            @Override
            public void run() {
                // Adding a text selects it, so curr_id points at the new text when the date is
                // written into it.
                doActionFor(ACTION_TEXT_ADD);
                Date date = new Date();
                textContain.texts.get(textContain.curr_id).setText(
                        android.text.format.DateFormat.getDateFormat(getApplicationContext()).format(date), true);
            }
        });

        addNewMenu.addItem(R.string.action_addSticker, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_SHAPE_STICKER_ADD);
            }
        });

        addNewMenu.addItem(R.string.sticker_shapes, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_SHAPE_SHAPES);
            }
        });

        addNewMenu.addItem(R.string.action_addGallery, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_SHAPE_GALLERY_ADD);
            }
        });

        addNewMenu.addItem(R.string.action_addDraw, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_SHAPE_DRAWING_ADD);
            }
        });

        addNewMenu.done();
    }

    /**
     * Main menu entries, each routed to an action ID or a dialog.
     */
    void createMainMenu() {
        mainMenu = new CustomTextMenu(this);

        mainMenu.addItem(R.string.action_setBg_gallery, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_BG_GALLERY);
            }
        });

        mainMenu.addItem(R.string.fullscreen_set, new Runnable() {
            @Override
            public void run() {
                toggleFullscreen();
            }
        });

        mainMenu.addItem(R.string.action_setBg_camera, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_BG_CAMERA);
            }
        });

        mainMenu.addItem(R.string.action_export_image, new Runnable() {
            @Override
            public void run() {
                showExportDialog();
            }
        });

        mainMenu.addItem(R.string.image_size, new Runnable() {
            @Override
            public void run() {
                doActionFor(ACTION_IMAGE_SIZE);
            }
        });

        mainMenu.addItem(R.string.action_feedback, new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable())
                    new ContactDialog(MainActivity.this, getDeviceName()).show();
                else
                    msg(getString(R.string.error_no_internet));
            }
        });

        mainMenu.addItem(R.string.action_tutorials, new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.youtube_tutorials))));
                } catch (Exception e) {
                }
            }
        });

        // The remove-ads item's visibility starts from the premium flag at creation. makePremium
        // toggles it later.
        mainMenu.addItem(R.string.action_remove_ads, MainActivity.this::unlockPremium,
                appDefault.isPremium);

        mainMenu.addItem(R.string.open_autosave, new Runnable() {
            @Override
            public void run() {
                openAutoSaveDialog();
            }
        });

        mainMenu.addItem(R.string.open_plp, new Runnable() {
            @Override
            public void run() {
                showProjectBrowser(true);
            }
        });

        mainMenu.addItem(R.string.action_about, new Runnable() {
            @Override
            public void run() {
                aboutDialog();
            }
        });

        mainMenu.addItem(R.string.action_exit, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.exit_confirm)
                        .setTitle(R.string.confirm_operation)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                // Recording a deliberate exit lets the next start trim caches and
                                // skip the autosave recovery prompt.
                                tinydb.putBoolean(EXITED_BY_USER, true);
                                finish();
                            }
                        }).show();
            }
        });

        mainMenu.done();
    }

    /**
     * Whether the editor is in fullscreen, flipped at the end of each toggleFullscreen call.
     */
    boolean isFullscreen = false;

    /**
     * Fullscreen hides the top bar and tools and zooms the working area to fit the content area.
     * Leaving it resets zoom and shows the bars again.
     */
    private void toggleFullscreen() {
        if (isFullscreen) {
            exitFScreen.animate().alpha(0).setListener(null);
            exitFScreen.setVisibility(View.GONE);
            zoomWidget.resetZoom(false);
            topBar.setVisibility(View.VISIBLE);
            topBar.animate().y(0).alpha(1).setListener(null);
            toolsPanel.setVisibility(View.VISIBLE);
            toolsPanel.animate().alpha(1).setListener(null);
        } else {
            topBar.animate().y(-1f * topBar.getHeight()).alpha(0).setDuration(150).setListener(null);
            exitFScreen.setAlpha(0);
            exitFScreen.setVisibility(View.VISIBLE);
            toolsPanel.animate().alpha(0).setListener(null);
            topBar.setVisibility(View.GONE);
            toolsPanel.setVisibility(View.GONE);

            // Zoom to fit: content 1080×1800 with a 1080×720 working area gives min(1, 2.5) = 1.
            zoomWidget.setZoomLevel(Math.min((float) content.getWidth() / workingArea.getWidth(),
                    (float) content.getHeight() / workingArea.getHeight()));

            exitFScreen.animate().alpha(1).setListener(null);
        }
        isFullscreen = !isFullscreen;
    }

    /**
     * Shows or hides the top bar's non-modal controls. The flag stops the menu key and tells
     * doneEditing to restore them.
     */
    void toggleNonModalControls(boolean on) {
        toggleNonModalControls_r(on, topBar);
        hiddenNonModal = !on;
    }

    boolean hiddenNonModal = false;
    /**
     * Recurses through the view tree. The social group is shown or hidden as a whole, the zoom
     * button group and its children are left alone, and the grid button stays visible.
     */
    void toggleNonModalControls_r(boolean on, View under) {
        if (under == null)
            return;
        if (under instanceof ViewGroup) {
            if (under.getId() == R.id.top_Bar_social) {
                under.setVisibility(on ? View.VISIBLE : View.GONE);
            } else if (under.getId() != R.id.zoom_button) {
                ViewGroup under_gr = (ViewGroup) under;
                for (int i = 0; i < under_gr.getChildCount(); i++) {
                    toggleNonModalControls_r(on, under_gr.getChildAt(i));
                }
            }
        } else {
            if (under.getId() != R.id.action_grid) {
                under.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Only direct option_ui children get a handler. A tap closes every quick popup and dispatches
     * the option's action, passing the selected layer references for multi-selection menus.
     */
    void addClickListenersTo(final ViewGroup menuLayout, final History.ComponentType type) {
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            View child = menuLayout.getChildAt(i);
            if (child instanceof option_ui) {
                final option_ui clickable = (option_ui) child;
                clickable.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (quickTextMenu != null && quickTextMenu.isShowing())
                            quickTextMenu.dismiss();

                        if (quickShapeMenu != null && quickShapeMenu.isShowing())
                            quickShapeMenu.dismiss();

                        if (quickMultipleMenu != null && quickMultipleMenu.isShowing())
                            quickMultipleMenu.dismiss();

                        if (textStylesMenu != null && textStylesMenu.isShowing())
                            textStylesMenu.dismiss();

                        doActionFor(clickable.actionDo, type,
                                type == History.ComponentType.multiple ?
                                        layersHolder.getSelectedReferences() : null);
                    }
                });
            }
        }
    }

    /**
     * Measures the popup content without size limits to get the height it would take.
     */
    int getHeightFromMenu(PopupWindow menu) {
        menu.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return menu.getContentView().getMeasuredHeight();
    }

    /**
     * Places a popup at the region's left edge, below the region if it fits on screen and
     * otherwise above it. With a 1920 px screen, bottom 1500 and a 500 px menu, 2000 > 1920, so it
     * goes to top − 500.
     */
    int[] getMenuOffsetForLocation(PopupWindow menu, Rect location) {
        if (location == null)
            location = new Rect();
        int[] offsets = {location.left, 0};
        int height_measured = getHeightFromMenu(menu);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (location.bottom + height_measured <= metrics.heightPixels) {
            offsets[1] = location.bottom;
        } else {
            offsets[1] = location.top - height_measured;
        }
        return offsets;
    }

    /**
     * Called by the layers panel to show the text or shape popup next to a layer's edit button.
     */
    @Override
    public void clickedQuickEditLayers(View anchor, History.ComponentType type, Rect position) {
        if (type == History.ComponentType.text && quickTextMenu != null) {
            int[] pos = getMenuOffsetForLocation(quickTextMenu, position);
            quickTextMenu.showAtLocation(anchor, Gravity.NO_GRAVITY, pos[0], pos[1]);
        }
        if (type == History.ComponentType.shape && quickShapeMenu != null) {
            int[] pos = getMenuOffsetForLocation(quickShapeMenu, position);
            quickShapeMenu.showAtLocation(anchor, Gravity.NO_GRAVITY, pos[0], pos[1]);
        }
    }

    /**
     * The selection button toggles multi-selection mode and its delete, edit and merge buttons.
     * Those buttons act on the selected layers and show a toast when nothing is selected.
     */
    public void layersSelectClick(View v) {
        if (v.getId() == R.id.layers_layout_selection) {
            layersHolder.toggleSelectionMode();
            if (layersHolder.isSelectionMode()) {
                findViewById(R.id.layers_layout_delete).setVisibility(View.VISIBLE);
                findViewById(R.id.layers_layout_edit).setVisibility(View.VISIBLE);
                findViewById(R.id.layers_layout_merge).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.layers_layout_selection)).setImageResource(R.drawable.layers_select_done);
            } else {
                findViewById(R.id.layers_layout_delete).setVisibility(View.GONE);
                findViewById(R.id.layers_layout_edit).setVisibility(View.GONE);
                findViewById(R.id.layers_layout_merge).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.layers_layout_selection)).setImageResource(R.drawable.layers_select_start);
            }
        } else {
            final ArrayList<String> references = layersHolder.getSelectedReferences();
            if (references.size() > 0) {
                switch (v.getId()) {
                    case R.id.layers_layout_delete:
                        // Removals are grouped so one undo restores every deleted object.
                        history.startGrouping();
                        textContain.removeObjectsByReferences(references);
                        history.endGrouping();
                        break;
                    case R.id.layers_layout_edit: {
                        int[] pos = new int[]{0, 0};
                        v.getLocationInWindow(pos);
                        // The popup is raised by its own measured height so it opens above the
                        // edit button.
                        pos[1] -= getHeightFromMenu(quickMultipleMenu);
                        quickMultipleMenu.showAtLocation(v, Gravity.NO_GRAVITY, pos[0], pos[1]);
                        break;
                    }
                    case R.id.layers_layout_merge:
                        // Merging needs at least two layers. It is confirmed first and grouped
                        // into one undo step.
                        if (references.size() > 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getString(R.string.confirm_operation));
                            builder.setMessage(getString(R.string.merge_layers));

                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.yes, new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            history.startGrouping();
                                            textContain.mergeObjects(references);
                                            history.endGrouping();
                                        }
                                    });
                            builder.show();
                        } else {
                            msg(getString(R.string.merge_one_object));
                        }
                        break;
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_selection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the export dialog with the current size, forced-size values and whether the background
     * has transparency, and wires its gallery, share and app-share buttons to exportImage.
     */
    void showExportDialog() {
        final export_image_dialog exporter = new export_image_dialog(MainActivity.this,
                usedImage.getWidth(), usedImage.getHeight(),
                usedImage.forcedDims, usedImage.getActualWidth(), usedImage.getActualHeight(),
                bg_layout.hasTransparency()
        );
        exporter.setOnGalleryButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Width and height fields that are not numbers fall back to 1.
                int widthTemp = commonFuncs.strToInt(exporter.widthVal.getText().toString(), 1);
                int heightTemp = commonFuncs.strToInt(exporter.heightVal.getText().toString(), 1);
                exportImage(widthTemp, heightTemp, exporter.getSelectedFormat(), exporter,
                        false, null);
            }
        });
        exporter.setOnShareButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int widthTemp = commonFuncs.strToInt(exporter.widthVal.getText().toString(), 1);
                int heightTemp = commonFuncs.strToInt(exporter.heightVal.getText().toString(), 1);
                exportImage(widthTemp, heightTemp, exporter.getSelectedFormat(), exporter,
                        true, null);
            }
        });
        exporter.setOnSocialMediaShare(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String targetPackage = "";
                switch (v.getId()) {
                    case R.id.share_dropbox:
                        targetPackage = appDefault.packageName_dropbox;
                        break;
                    case R.id.share_facebook:
                        targetPackage = appDefault.packageName_facebook;
                        break;
                    case R.id.share_gplus:
                        targetPackage = appDefault.packageName_gplus;
                        break;
                    case R.id.share_istagram:
                        targetPackage = appDefault.packageName_instagram;
                        break;
                    case R.id.share_tumblr:
                        targetPackage = appDefault.packageName_tumblr;
                        break;
                    case R.id.share_twitter:
                        targetPackage = appDefault.packageName_twitter;
                        break;
                    case R.id.share_whatsapp:
                        targetPackage = appDefault.packageName_whatsapp;
                        break;
                    default:
                        targetPackage = "";
                }
                // Checks that the target app is installed. If it is not, the user is offered a
                // plain gallery save instead.
                boolean appNotInstalled = true;
                try {
                    PackageManager pk = getPackageManager();
                    pk.getApplicationInfo(targetPackage, 0);
                    appNotInstalled = false;
                } catch (PackageManager.NameNotFoundException e) {
                    appNotInstalled = true;
                }
                if (appNotInstalled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.error_no_app));
                    builder.setMessage(getString(R.string.share_alternative));
                    builder.setPositiveButton(getString(R.string.error_save_to_gallery), new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exporter.gallerySaveButton.performClick();
                                }
                            });
                    builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), null);
                    builder.show();
                } else {
                    int widthTemp = commonFuncs.strToInt(exporter.widthVal.getText().toString(), 1);
                    int heightTemp = commonFuncs.strToInt(exporter.heightVal.getText().toString(), 1);

                    exportImage(widthTemp, heightTemp, exporter.getSelectedFormat(), exporter,
                            true, targetPackage);
                }
            }
        });
        exporter.show();
    }

    /**
     * Click handler for the top-bar buttons, named in the layout.
     */
    public void actionButtonClicked(View v) {
        switch (v.getId()) {
            case R.id.action_add:
                addNewMenu.showAsDropDown(v);
                break;
            case R.id.action_menu:
                mainMenu.showAsDropDown(v);
                break;
            case R.id.action_grid:
                gridPanel.toggle();
                break;
            case R.id.action_undo:
                UndoOperation.undo(this);
                break;
            case R.id.action_layers:
                toggleLayers();
                break;
            case R.id.action_share:
                showExportDialog();
                break;
            case R.id.action_quotes:
                startActivityForResult(new Intent(this, quotes_browser.class), BROWSE_QUOTES);
                quoteOpened();
                break;
            case R.id.action_save:
                // "Save changes" is offered only when there is unsaved history and a project
                // folder to write to.
                saveMenu.hideFirstItem(!doneSomething() || currentProjectDir == null);
                saveMenu.showAsDropDown(v);
                break;
        }
    }

    /**
     * Enables or disables undo and fades it between full and half opacity over 100 ms.
     */
    void updateUndoButtonEnabled(Boolean active) {
        View undoButton = findViewById(R.id.action_undo);

        if (active) {
            undoButton.setEnabled(true);
            undoButton.animate().alpha(1).setDuration(100).setListener(null).start();
        } else {
            undoButton.setEnabled(false);
            undoButton.animate().alpha(.5f).setDuration(100).setListener(null).start();
        }
    }

    /**
     * History reports its step count here. Undo is available while at least one step exists.
     */
    @Override
    public void countChange(int actionCount) {
        updateUndoButtonEnabled(actionCount > 0);
    }

    @Override
    public void objectTouch() {
    }

    public boolean hasBitmapBg() {
        return usedImage.getType() == CurrImage.TYPE_PHOTO;
    }

    @Override
    public void onObjectZChanged(String reference, int toZ) {
    }

    /**
     * A selection change notifies the tools fragment, closes any open option panel and updates the
     * quick-action bar.
     */
    @Override
    public void onTextSelectionChanged(boolean textIsSelected) {
        fragmentTools.informTextSelectionChanged(textIsSelected);
        doneEditing();
        toggleQuickActions(textIsSelected);
    }

    @Override
    public void onShapeSelectionChanged(boolean shapeIsSelected, int type) {
        fragmentTools.informShapeSelectionChanged(shapeIsSelected, type);
        doneEditing();
        toggleQuickActions(shapeIsSelected);
    }

    /**
     * Creations and deletions reported by the container become History steps, and deletions carry
     * the saved state and index needed to restore the object.
     */
    @Override
    public void onShapeCreate(String reference) {
        history.addObjectCreation(reference, History.ComponentType.shape);
    }

    @Override
    public void onShapeDelete(Bundle state, int index, String reference) {
        history.addObjectDeletion(state, index, reference, History.ComponentType.shape);
    }

    @Override
    public void onTextCreate(String reference) {
        history.addObjectCreation(reference, History.ComponentType.text);
    }

    @Override
    public void onTextGeometryChanged(Bundle state, String reference) {
        history.addAction(state, HistoryType.text_action, reference);
    }

    @Override
    public void onTextDelete(Bundle state, int index, String reference) {
        history.addObjectDeletion(state, index, reference, History.ComponentType.text);
    }

    @Override
    public void onTextDoubleTap() {
        doActionFor(ACTION_TEXT_EDIT);
    }

    @Override
    public void onShapeGeometryChanged(Bundle state, String reference) {
        history.addAction(state, HistoryType.shape_action, reference);
    }

    /**
     * Receives the license check result. All three methods are empty, so the result changes
     * nothing in this class.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {

        }

        @Override
        public void dontAllow(int reason) {

        }

        @Override
        public void applicationError(int errorCode) {

        }

    }

    private LicenseCheckerCallback mLicenseCheckerCallback;
}
