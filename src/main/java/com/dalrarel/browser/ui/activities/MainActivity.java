/*
 * Drives the browser's main screen. A ViewFlipper holds one page container per tab, and the
 * flipper's children, mWebViews, mTabHosts and mBitmaps are kept at matching indexes, so the
 * displayed child index picks the current web view, its start panel and its gallery item. Each
 * container stacks a CustomWebView under a TabMain start panel; showOrhideTab switches between
 * them, and navigateToUrl swaps in a fresh web view before each load. Toolbars, menu, tab gallery,
 * find bar and a fullscreen custom view are shown and hidden by paired helpers, and the back key
 * checks their state flags in a fixed order. Download events come through the event controller
 * listener, while preferences choose the tab-switch gesture, the volume-key behaviour and the
 * bookmarks source.
 */
package com.dalrarel.browser.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.huawei.android.pushagent.api.PushManager;
import com.dalrarel.browser.R;
import com.dalrarel.browser.controllers.Controller;
import com.dalrarel.browser.events.EventConstants;
import com.dalrarel.browser.events.EventController;
import com.dalrarel.browser.events.IDownloadEventsListener;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.model.adapters.MyGalleryAdapter;
import com.dalrarel.browser.model.adapters.UrlSuggestionCursorAdapter;
import com.dalrarel.browser.model.items.DownloadItem;
import com.dalrarel.browser.model.items.TabMain;
import com.dalrarel.browser.model.items.WebListItem;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.providers.BookmarksProviderWrapper;
import com.dalrarel.browser.providers.DownloadProviderWrapper;
import com.dalrarel.browser.ui.activities.preferences.PreferencesActivity;
import com.dalrarel.browser.ui.components.CustomWebChromeClient;
import com.dalrarel.browser.ui.components.CustomWebView;
import com.dalrarel.browser.ui.components.CustomWebViewClient;
import com.dalrarel.browser.ui.runnables.FaviconUpdaterRunnable;
import com.dalrarel.browser.ui.runnables.HideToolbarsRunnable;
import com.dalrarel.browser.utils.AnimationManager;
import com.dalrarel.browser.utils.ApplicationUtils;
import com.dalrarel.browser.utils.SPUtil;
import com.dalrarel.browser.utils.SettingInfo;
import com.dalrarel.browser.utils.UrlUtils;
import com.dalrarel.browser.utils.Util;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主界面Activiy
 */
public class MainActivity extends BaseActivity implements IToolbarsContainer, View.OnTouchListener, IDownloadEventsListener, View.OnClickListener {

    // 浏览器实例
    public static MainActivity INSTANCE = null;
    // 请求码
    private static final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
    private static final int OPEN_DOWNLOADS_ACTIVITY = 1;
    /**
     * Public so other classes can start the file chooser with this code; onActivityResult hands
     * any result carrying it to mCustomWebChromeClient.
     */
    public static final int OPEN_FILE_CHOOSER_ACTIVITY = 2;
    private static final int OPEN_QRCODE = 3;
    // 触屏手势
    private static final int FLIP_PIXEL_THRESHOLD = 100;
    /**
     * A horizontal fling switches tabs only if it lasts at most 400 ms and travels more than
     * FLIP_PIXEL_THRESHOLD (100 px) sideways. Vertical travel beyond the same 100 px shows or
     * hides the toolbars instead, and onFling checks it first.
     */
    private static final int FLIP_TIME_THRESHOLD = 400;
    /**
     * Context menu item ids, matched in onContextItemSelected. CONTEXT_MENU_SEND_MAIL has no case
     * there, so it goes to the default branch; when the superclass returns false, the platform
     * starts the mailto intent attached to the item.
     */
    private static final int CONTEXT_MENU_OPEN = 11;
    private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 12;
    private static final int CONTEXT_MENU_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_COPY = 14;
    private static final int CONTEXT_MENU_SEND_MAIL = 15;
    private static final int CONTEXT_MENU_SHARE = 16;

    /**
     * One shared parameter object, used both to size the custom view inside FullscreenHolder and
     * to size the holder inside the window decor.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    //菜单界面按钮
    private ImageButton mInto, mQrcode;

    //主菜单
    private View mMainMenu;

    /**
     * Start panels, one per tab, at the same index as the tab's flipper child. addTab and
     * removeCurrentTab insert and remove them together with the other per-tab lists.
     */
    private List<FrameLayout> mTabHosts;
    /**
     * Gallery items (thumbnail and title), one per tab and index-aligned with the flipper. The
     * gallery adapter is built over this list, and a click one past its last tab means "new tab".
     */
    private List<WebListItem> mBitmaps;
    // 普通布局控件
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;
    /**
     * Kept in a field so that onDestroy and exitSystem can unregister the same listener instance
     * that registerPreferenceChangeListener registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
    private GestureDetector mGestureDetector;
    /**
     * Only the latest runnable should act: startToolbarsHideRunnable disables the previous one
     * before starting a new thread.
     */
    private HideToolbarsRunnable mHideToolbarsRunnable;
    /**
     * Non-null only while a custom view is on screen; hideCustomView removes it from the decor and
     * clears it.
     */
    private FrameLayout mFullscreenContainer;

    // WebView布局控件
    private List<CustomWebView> mWebViews;
    private LinearLayout mFindBar;
    private ProgressBar mProgressBar;
    private ViewFlipper mViewFlipper;
    private View mDownComplete;                                         //下载完成提示界面
    private ImageView mAppIcon;
    private TextView mAppName, mAppContent;
    private Button mBtnOk, mBtnCancel;
    private EditText mFindText;
    private ImageButton mFindNextButton;
    private ImageButton mFindPreviousButton;
    private LinearLayout mShadeBar;
    private LinearLayout mShadeBargallery;
    /**
     * Shows the page title while unfocused and the URL while focused. afterTextChanged detaches
     * its suggestion adapter whenever the text equals the current title or URL.
     */
    private AutoCompleteTextView mUrlEditText;
    private LinearLayout bottomBarLayout;
    private LinearLayout topBarLayout;
    private LinearLayout downCompleteBar;
    /**
     * Built by setMenuAnimotion. It slides the gallery down by its own height, keeps the end
     * position (fillAfter), then hides the gallery and its shade.
     */
    private TranslateAnimation gallyHideAnimation;
    private TranslateAnimation bottomBarAnimation;
    private Gallery myGallery;
    private MyGalleryAdapter myGalleryAdapter;
    private TextView menu_close_page, menu_refresh;
    /**
     * Holds the tab count as plain digits. The gallery and the "open in new tab" menu parse it
     * with Integer.parseInt and allow a new tab only below 10, so it must always contain a number.
     */
    public TextView mWebCount;              //标签页面数量。
    // 其他
    protected LayoutInflater mInflater = null;
    /**
     * Whether the top bar is considered shown. setToolbarsVisibility, showTopBar and hideTopBar
     * keep it in step, and hideKeyboard and onPageFinished read it to decide whether to start the
     * hide timer.
     */
    private boolean mUrlBarVisible;
    /**
     * URL that the tab showed when the start panel last appeared or the tab was last switched to.
     * The back key returns to the start panel when going back lands on this URL again.
     */
    private String mCurrentUrl = "";

    /**
     * Set only by setFindBarVisibility. addTab, removeCurrentTab, the tab switches and
     * onPageStarted check it to close the find bar first.
     */
    private boolean mFindDialogVisible = false;
    private CustomWebChromeClient mCustomWebChromeClient;


    private ImageView openMenuBtn;
    private FrameLayout mTab;
    /**
     * Non-null while a full-screen custom view (such as video) is shown; the back key hides it
     * before doing anything else.
     */
    public View mCustomView;
    private Drawable mCircularProgress;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The BOTH default is replaced in onCreate by updateSwitchTabsMethod, which reads the
     * preference.
     */
    private SwitchTabsMethod mSwitchTabsMethod = SwitchTabsMethod.BOTH;
    /**
     * The web view of the displayed tab. instanceWebView assigns it, and every tab switch or
     * removal reloads it from mWebViews at the flipper's displayed index.
     */
    private CustomWebView mCurrentWebView;
    // 退出对话框
    private AlertDialog.Builder exitDialog;
    private boolean isShowHome = false;

    /**
     * Static and created in onCreate. Any message it receives, whatever its content, starts a
     * thread that runs FaviconUpdaterRunnable with the current page's URL, its original URL and a
     * snapshot of the current web view.
     */
    public static Handler mBookmarkHandler;

    /**
     * The URL travels as the intent data. onCreate or onNewIntent then sees non-null data and
     * opens it in a newly added tab. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void actionMainActivity(Context context, String url) {
        Intent sIntent = new Intent(context, MainActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.setData(Uri.parse(url));
        context.startActivity(sIntent);
    }

    /********************************************************************
     * Overriden activity callbacks
     ********************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because exitSystem reads preferences and removes listeners through INSTANCE
        // rather than this.
        INSTANCE = this;
        StatisticsUtil.addOpenBrowser();
        // The handler is created on the UI thread here, so its handleMessage runs on that thread.
        // The snapshot is therefore taken there, and only the favicon work runs on the new thread.
        mBookmarkHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                new Thread(new FaviconUpdaterRunnable(MainActivity.this, mCurrentWebView.getUrl(), mCurrentWebView.getOriginalUrl(), getBitmap(mCurrentWebView))).start();
            }
        };
        //初始化一些数据
        Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        //初始化下载队列
        List<DownloadItem> downlist = DownloadProviderWrapper.queryUnfinishDownload(this.getContentResolver(), this);
        // Downloads left unfinished are stored by exitSystem through insertUnfinishDownload. They
        // are reloaded into Controller here; a null or empty result leaves the Controller list
        // untouched.
        if (downlist != null && downlist.size() > 0) {
            Controller.getInstance().setDownloadList(downlist);
        }

        // Window feature calls such as this progress bar must come before setContentView.
        setProgressBarVisibility(true);
        setContentView(R.layout.main);
        // Built once and reused. onKeyUp shows it when back is pressed while the start panel is
        // visible and there is no history to go back to.
        exitDialog = new AlertDialog.Builder(this);
        exitDialog.setTitle(getString(R.string.lk_hint)).setMessage(getString(R.string.lk_exit_yes)).setPositiveButton(getString(R.string.lk_sure), new AlertDialog.OnClickListener() {
            // 确认退出
            public void onClick(DialogInterface dialog, int which) {
                exitSystem();
            }
        }).setNegativeButton(getString(R.string.lk_dismiss), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 取消退出
                dialog.dismiss();
            }
        });
        mCircularProgress = getResources().getDrawable(R.drawable.spinner);
        // Matched by removeDownloadListener in onDestroy and in exitSystem; while registered,
        // finished downloads reach onDownloadEvent.
        EventController.getInstance().addDownloadListener(this);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Order matters here. buildComponents looks up every view and creates the tab lists, and
        // the animation setup, the flipper reset and addTab below all use them.
        buildComponents();
        setMenuAnimotion();
        setBottomBarAnimotion();
        // Empties the flipper so the first addTab puts its container at index 0, in line with the
        // lists buildComponents just created empty.
        mViewFlipper.removeAllViews();
        updateSwitchTabsMethod();
        updateBookmarksDatabaseSource();
        registerPreferenceChangeListener();

        Intent i = getIntent();

        // An intent that carries a URL always opens it in a new tab. Otherwise the app may restore
        // the last page, and in any case it leaves exactly one tab.
        if (i.getData() != null) {
            addTab(false);
            navigateToUrl(i.getDataString());
        } else {
            // LastVersionCode is rewritten only when it differs from the running version code. The
            // -1 default makes the first launch write it.
            int currentVersionCode = ApplicationUtils.getApplicationVersionCode(this);
            int savedVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("LastVersionCode", -1);

            if (currentVersionCode != savedVersionCode) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putInt("LastVersionCode", currentVersionCode);
                editor.commit();
            }

            boolean lastPageRestored = false;

            // Restore needs both the preference and a saved-state bundle with EXTRA_SAVED_URL,
            // which onSaveInstanceState stores. A cold start has no bundle, so it gets a blank tab
            // showing the start panel.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFERENCES_BROWSER_RESTORE_LAST_PAGE", false) && savedInstanceState != null) {
                String savedUrl = savedInstanceState.getString("EXTRA_SAVED_URL");

                if (savedUrl != null) {
                    addTab(false);
                    navigateToUrl(savedUrl);
                    lastPageRestored = true;
                }
            }

            // Without a restored page, one tab is still added, so mCurrentWebView and the per-tab
            // lists are never empty after onCreate.
            if (!lastPageRestored) {
                addTab(false);
            }
        }

        // The icon database opens in an app-private "icons" directory. onDestroy and exitSystem
        // close it again.
        initializeWebIconDatabase();
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        HttpController.getInstance().checkAppUpdate();
        //注册推送
        registerPush();
    }

    /**
     * A push token is requested only when no tag string is stored. The tags map holds the app
     * version and device name; its toString is compared with the saved pushTag so that setTags
     * runs only when they change. Any exception resets pushTag to empty, so the next launch
     * requests a token and sends the tags again.
     */
    private void registerPush() {
        try {
            if (TextUtils.isEmpty(SettingInfo.getInstance().pushTag)) {
                PushManager.requestToken(getApplicationContext());
            }
            HashMap<String, String> tags = new HashMap<String, String>();
            tags.put("版本", Util.getAppVersion());
            tags.put("机型", Util.getDeviceName());
            String oldTags = SettingInfo.getInstance().pushTag;
            String newTags = tags.toString();
            // Example: first run, where pushTag is empty: the token is requested, newTags differs
            // from it, the tags are sent, and the string is saved for the next launch to compare.
            if (!newTags.equals(oldTags)) {
                PushManager.setTags(getApplicationContext(), tags);
                SettingInfo.getInstance().pushTag = newTags;
            }
            SettingInfo.getInstance().save();
        } catch (Exception e) {
            e.printStackTrace();
            SettingInfo.getInstance().pushTag = "";
            SettingInfo.getInstance().save();
        }
    }

    public CustomWebView getWebView() {
        return mCurrentWebView;
    }

    private void initializeWebIconDatabase() {
        WebIconDatabase db = WebIconDatabase.getInstance();
        db.open(getDir("icons", Context.MODE_PRIVATE).getPath());
    }

    @Override
    protected void onDestroy() {
        // Like exitSystem, this clears the cache only through the current tab's web view, and only
        // when PrivacyClearCacheOnExit is set.
        WebIconDatabase.getInstance().close();

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PrivacyClearCacheOnExit", false)) {
            mCurrentWebView.clearCache(true);
        }

        EventController.getInstance().removeDownloadListener(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when PREFERENCES_BROWSER_RESTORE_LAST_PAGE is enabled.
        outState.putString("EXTRA_SAVED_URL", mCurrentWebView.getUrl());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // The menu is closed for every tapped view. The repeated hideMenu calls in the cases below
        // then do nothing, because the menu is already GONE.
        hideMenu(); // 隐藏菜单
        switch (v.getId()) {
            case R.id.btn_cancel:
                hideDownComplete();
                break;
            // The tag holds the file name that showDownComplete stored on this button.
            case R.id.btn_ok:
                // 启动下载的应用
                startActivity(ApplicationUtils.openFile(v.getTag().toString()));
                break;
            case R.id.tv_menu_add_bookmark:
                hideMenu();
                openAddBookmarkDialog();        //添加书签。
                break;
            case R.id.tv_menu_bookmark:
                hideMenu();
                openBookmarksHistoryActivity();
                break;

            case R.id.tv_menu_close_page:
                hideMenu();
                // With a single tab that is not on about:start, the tab is sent home instead of
                // being closed. With a single tab already on about:start, removeCurrentTab returns
                // at once and nothing changes.
                if (mViewFlipper.getChildCount() == 1 && !"about:start".equals(mCurrentWebView.getUrl())) {
                    navigateToHome();
                    updateUI();
                    mPreviousButton.setEnabled(false);
                } else {
                    removeCurrentTab(mViewFlipper.getDisplayedChild());
                    mPreviousButton.setEnabled(false);
                }
                break;
            // Reload applies only when the page is showing; while the start panel is up, the web
            // view is GONE and this does nothing.
            case R.id.tv_menu_refresh:
                if (mCurrentWebView.getVisibility() == View.VISIBLE)
                    mCurrentWebView.reload();
                break;
            case R.id.tv_menu_share:
                hideMenu();
                // From the start panel the share sheet gets an empty title and URL.
                if (mCurrentWebView.getVisibility() == View.VISIBLE)
                    ApplicationUtils.sharePage(this, mCurrentWebView.getTitle(),
                            mCurrentWebView.getUrl()); // 分享当前页面
                else
                    ApplicationUtils.sharePage(this, "", "");
                break;
            case R.id.tv_menu_download:
                hideMenu();
                openDownloadsList();
                break;
            case R.id.tv_menu_setting:
                hideMenu(); // 打开设置
                openPreferences();
                break;
            case R.id.tv_menu_exit:
                exitSystem();
                break;
            case R.id.btn_clear_url:
                refreshUrlText("");
                break;
            case R.id.btn_qrcode:
                QrcodeActivity.actionQrcodeActivityForResult(this, OPEN_QRCODE);
                break;
            case R.id.btn_into:
                String url = mUrlEditText.getText().toString().trim();
                navigateToUrl(url);
                break;
            case R.id.PreviousBtn:
                navigatePrevious();
                break;
            case R.id.NextBtn:
                navigateNext();
                break;
            case R.id.find_previous:
                mCurrentWebView.findNext(false);
                break;
            case R.id.find_next:
                mCurrentWebView.findNext(true);
                break;
            case R.id.lk_home:
                //隐藏正常视图，显示标签页。
                showOrhideTab(false);
                break;
            // Before the gallery opens, the current slot in mWebViews is set to mCurrentWebView
            // and its item gets a fresh snapshot and title: from the start panel if it is visible,
            // otherwise from the web view. The adapter index marks the displayed tab.
            case R.id.NewTabBtn:
                refreshmWebViews(mCurrentWebView);
                //更新weblist内容
                WebListItem weblistitem = mBitmaps.get(mViewFlipper.getDisplayedChild());
                if (isTabVisible()) {
                    weblistitem.setIcon(getBitmap(mTab));
                    weblistitem.setTitle(getString(R.string.lk_main_page));
                } else {
                    weblistitem.setIcon(getBitmap(mCurrentWebView));
                    weblistitem.setTitle(mCurrentWebView.getTitle());
                }
                myGalleryAdapter.index = mViewFlipper.getDisplayedChild();
                myGalleryAdapter.notifyDataSetChanged();
                showOrHideWeblist();
                break;
            //点击背景灰色按钮，隐藏标题栏菜单。
            case R.id.shadeBar:
                setToolbarsVisibility(false);
                break;
            //点击背景灰色按钮，隐藏标签页菜单。
            case R.id.shadeBargallery:
                hideWeblist();
                break;
            // The floating button appears only in landscape after the bars were hidden. Tapping it
            // hides the button and slides both bars back.
            case R.id.openMenuBtn:
                openMenuBtn.setVisibility(View.GONE);
                showBottomBar();
                showTopBar();
                break;
        }
    }

    //true-显示正常页，否则显示标签页。
    public void showOrhideTab(boolean flag) {
        // true brings the web view up over the start panel. false records the URL in mCurrentUrl,
        // blanks, stops and pauses the web view, and sets it GONE. That makes refreshUrlText below
        // clear the field and updateUI keep back and forward disabled. It also forces the toolbars
        // visible.
        if (flag) {
            mCurrentWebView.setVisibility(View.VISIBLE);
            mTab.setVisibility(View.INVISIBLE);

        } else {
            mCurrentUrl = mCurrentWebView.getUrl();
            mCurrentWebView.clearView();
            mCurrentWebView.stopLoading();
            mCurrentWebView.doOnPause();
            mCurrentWebView.setVisibility(View.GONE);
            mTab.setVisibility(View.VISIBLE);
            setToolbarsVisibility(true);
            refreshUrlText();
            mPreviousButton.setEnabled(false);
            mNextButton.setEnabled(false);
        }
    }

    private boolean isTabVisible() {
        return mTab.getVisibility() == View.VISIBLE;
    }

    //设置菜单动画。
    private void setMenuAnimotion() {
        // Moves from the view's own position to one full own height downward (Y delta 0 to 1,
        // relative to self). fillAfter keeps it there until the end listener sets the views GONE.
        gallyHideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f);
        gallyHideAnimation.setFillAfter(true);
        gallyHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                myGallery.setVisibility(View.GONE);
                mShadeBargallery.setVisibility(View.GONE);
            }
        });
    }

    //底部toolbar动画。
    private void setBottomBarAnimotion() {
        // Same slide-down as the gallery animation. Because the listener sets the bar GONE only at
        // the end, the bar stays VISIBLE while it plays, and showBottomBar tests for GONE.
        bottomBarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f);
        bottomBarAnimation.setFillAfter(true);
        bottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBarLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each incoming intent with a URL gets its own new tab. setIntent makes getIntent return this
     * latest intent, which restartApplication copies.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Should we open a new tab?
        if (intent.getData() != null) {
            addTab(false);
            navigateToUrl(intent.getDataString());
        }

        setIntent(intent);
        super.onNewIntent(intent);
    }

    // 重启浏览器
    public void restartApplication() {
        // Schedules a copy of the current intent to start 2000 ms from now on the RTC alarm clock,
        // then ends the process with status 2, so the alarm relaunches the app.
        PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), 0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent); // 重启应用，得使用KILL进程的方式
        System.exit(2);
    }

    // 关闭网页。
    public void deleteWebPage(final int which) {
        // Same rule as the close-page menu but for any tab index. The only tab, when not on
        // about:start, is sent home instead of removed; otherwise removeCurrentTab handles the
        // index, including its one-tab early return.
        if (mViewFlipper.getChildCount() == 1 && !"about:start".equals(mCurrentWebView.getUrl())) {
            navigateToHome();
            updateUI();
        } else {
            removeCurrentTab(which);
        }
    }

    private void buildComponents() {
        // The three per-tab lists are created empty here and passed to Controller. addTab and
        // removeCurrentTab update them in step with the flipper.
        mWebViews = new ArrayList<CustomWebView>();
        mTabHosts = new ArrayList<FrameLayout>();
        mBitmaps = new ArrayList<WebListItem>();
        mGestureDetector = new GestureDetector(this, new GestureListener());
        openMenuBtn = (ImageView) findViewById(R.id.openMenuBtn);
        openMenuBtn.setOnClickListener(this);
        bottomBarLayout = (LinearLayout) findViewById(R.id.BottomBarLayout);
        topBarLayout = (LinearLayout) findViewById(R.id.BarLayout);
        mMainMenu = findViewById(R.id.menu_full);
        mMainMenu.findViewById(R.id.tv_menu_add_bookmark).setOnClickListener(this);
        mMainMenu.findViewById(R.id.tv_menu_bookmark).setOnClickListener(this);
        menu_close_page = (TextView) mMainMenu.findViewById(R.id.tv_menu_close_page);
        menu_close_page.setOnClickListener(this);
        mMainMenu.findViewById(R.id.tv_menu_share).setOnClickListener(this);
        mMainMenu.findViewById(R.id.tv_menu_download).setOnClickListener(this);
        mMainMenu.findViewById(R.id.tv_menu_setting).setOnClickListener(this);
        mMainMenu.findViewById(R.id.tv_menu_exit).setOnClickListener(this);
        myGallery = (Gallery) findViewById(R.id.mygallery);
        myGalleryAdapter = new MyGalleryAdapter(mBitmaps, this);
        myGallery.setAdapter(myGalleryAdapter);
        // Gallery positions 0 to size-1 are tabs. Position mTabHosts.size() is the extra cell for
        // a new tab. The gallery is hidden after either choice.
        myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int storeIndex, long id) {
                //添加一个TAB
                if (storeIndex == mTabHosts.size()) {
                    // The tab count is parsed from mWebCount. For example, "9" allows a tenth tab,
                    // while "10" shows the lk_full toast instead.
                    if (Integer.parseInt(mWebCount.getText().toString()) < 10) {
                        addTab(false);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.lk_full, Toast.LENGTH_LONG).show();
                    }

                } else {
                    showSkipTab(storeIndex);
                }
                hideWeblist();
            }
        });

        mUrlBarVisible = true;
        Controller.getInstance().setWebViewList(mWebViews);
        Controller.getInstance().setmTabHostList(mTabHosts);
        Controller.getInstance().setmBitmapsList(mBitmaps);
        mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
        mShadeBar = (LinearLayout) findViewById(R.id.shadeBar);
        mShadeBar.setOnClickListener(this);
        mShadeBargallery = (LinearLayout) findViewById(R.id.shadeBargallery);
        mShadeBargallery.setOnClickListener(this);

        // Setup action bar url edit text view
        String[] from = new String[]{"URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL"};
        // Maps the two suggestion cursor columns onto the title and URL views of each row in
        // url_autocomplete_line.
        int[] to = new int[]{R.id.AutocompleteTitle, R.id.AutocompleteUrl};

        final UrlSuggestionCursorAdapter sUrlSuggestionCursorAdapter = new UrlSuggestionCursorAdapter(MainActivity.this, R.layout.url_autocomplete_line, null, from, to);

        // When a suggestion is chosen, the field receives the row's URL column rather than its
        // title.
        sUrlSuggestionCursorAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor aCursor) {
                final int sColumnIndex = aCursor.getColumnIndex("URL_SUGGESTION_URL");
                return aCursor.getString(sColumnIndex);
            }
        });

        // Non-empty text is passed to getUrlSuggestions as the filter; empty or null text passes
        // null. Both pass the PREFERENCE_USE_WEAVE flag, false by default.
        sUrlSuggestionCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence aConstraint) {
                if (!TextUtils.isEmpty(aConstraint))
                    return BookmarksProviderWrapper.getUrlSuggestions(getContentResolver(), aConstraint.toString(), PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREFERENCE_USE_WEAVE", false));

                return BookmarksProviderWrapper.getUrlSuggestions(getContentResolver(), null, PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREFERENCE_USE_WEAVE", false));
            }
        });

        mUrlEditText = (AutoCompleteTextView) this.findViewById(R.id.UrlText);
        // A threshold of 1 makes suggestions appear after the first typed character.
        mUrlEditText.setThreshold(1);
        mUrlEditText.setAdapter(sUrlSuggestionCursorAdapter);

        // The chosen row is read as a MatrixCursor and its URL column is loaded straight away,
        // without waiting for Enter.
        mUrlEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
                final MatrixCursor sMatrixCursor = (MatrixCursor) sUrlSuggestionCursorAdapter.getItem(aPosition);
                final int sColumnIndex = sMatrixCursor.getColumnIndex("URL_SUGGESTION_URL");
                final String sUrl = sMatrixCursor.getString(sColumnIndex);
                navigateToUrl(sUrl);
            }
        });

        // Enter and Search both load the trimmed text and consume the key. Every other key returns
        // false, so ordinary typing reaches the field.
        mUrlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_ENTER:
                        String url = mUrlEditText.getText().toString().trim();
                        navigateToUrl(url);
                        return true;
                }

                return false;
            }
        });

        // Both gaining and losing focus re-run refreshUrlText, which shows the selected URL while
        // focused and the title otherwise.
        mUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                refreshUrlText();
            }
        });

        // While a page can show and the field is not empty, touching it swaps in the full URL and
        // selects it all, so typing replaces it. It returns false, so the touch still moves focus
        // and the caret.
        mUrlEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                if (mCurrentWebView.getVisibility() != View.GONE) {
                    boolean isEmpty = TextUtils.isEmpty(mUrlEditText.getText().toString().trim());
                    if (!isEmpty) {
                        mUrlEditText.setText(mCurrentWebView.getUrl());
                        mUrlEditText.selectAll();
                    }
                }
                return false;
            }
        });

        // An empty field (after trimming) shows the QR scan button; any text shows the go button
        // instead.
        mUrlEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 是否显示二维码
                if (!mUrlEditText.getText().toString().trim().equals("")) {
                    mQrcode.setVisibility(View.GONE);
                    // 是否显示前往
                    mInto.setVisibility(View.VISIBLE);
                } else {
                    mQrcode.setVisibility(View.VISIBLE);
                    // 是否显示前往
                    mInto.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                String currUrl = mCurrentWebView.getLoadedUrl();
                String url = mCurrentWebView.getUrl();
                String title = mCurrentWebView.getTitle();
                String currText = mUrlEditText.getText().toString().trim();
                if (!currText.equals(title) && !currText.equals(url)
                        && !currText.equals(currUrl)
                        && !currText.equals(currUrl + "/")) {
                    mUrlEditText.setAdapter(sUrlSuggestionCursorAdapter);
                } else {
                    mUrlEditText.setAdapter(null);
                    mUrlEditText.dismissDropDown();
                }
            }
        });

        mFindBar = (LinearLayout) findViewById(R.id.findControls);
        mFindText = (EditText) findViewById(R.id.find_value);
        // Every edit in the find field re-runs the search, so matches update as the user types.
        mFindText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doFind();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mFindPreviousButton = (ImageButton) findViewById(R.id.find_previous);
        mFindPreviousButton.setOnClickListener(this);
        mFindNextButton = (ImageButton) findViewById(R.id.find_next);
        mFindNextButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.WebViewProgress);
        // A maximum of 100 matches the 0–100 range of WebView.getProgress, which updateUI copies
        // in.
        mProgressBar.setMax(100);
        mPreviousButton = (ImageButton) findViewById(R.id.PreviousBtn);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (ImageButton) findViewById(R.id.NextBtn);
        mNextButton.setOnClickListener(this);
        findViewById(R.id.NewTabBtn).setOnClickListener(this);
        //首页按钮
        findViewById(R.id.lk_home).setOnClickListener(this);
        //底部toolbar按钮。
        findViewById(R.id.QuickBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideMenu();
                hideWeblist();
            }
        });

        mWebCount = (TextView) findViewById(R.id.newtabtext);

        mQrcode = (ImageButton) findViewById(R.id.btn_qrcode);
        mQrcode.setOnClickListener(this);

        mInto = (ImageButton) findViewById(R.id.btn_into);
        mInto.setOnClickListener(this);

        findViewById(R.id.btn_clear_url).setOnClickListener(this);

        menu_refresh = (TextView) findViewById(R.id.tv_menu_refresh);
        menu_refresh.setOnClickListener(this);

        // These are the views of the download-complete bar; showDownComplete fills them, and the
        // OK and cancel buttons route through onClick.
        downCompleteBar = (LinearLayout) findViewById(R.id.downCompleteBar);
        mDownComplete = findViewById(R.id.down_complete);
        mAppIcon = (ImageView) mDownComplete.findViewById(R.id.icon);
        mAppName = (TextView) mDownComplete.findViewById(R.id.appname);
        mAppContent = (TextView) mDownComplete.findViewById(R.id.content);
        mBtnOk = (Button) mDownComplete.findViewById(R.id.btn_ok);
        mBtnCancel = (Button) mDownComplete.findViewById(R.id.btn_cancel);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    // 退出系统
    private void exitSystem() {
        // 记录下载列表
        DownloadProviderWrapper.insertUnfinishDownload(
                getContentResolver(), Controller.getInstance().getDownloadList());
        // System.exit below ends the process without onDestroy, so this repeats its work: the icon
        // database is closed, the cache is cleared if chosen, and the listeners are removed. The
        // download list is saved first so that onCreate can reload it.
        WebIconDatabase.getInstance().close();
        if (PreferenceManager.getDefaultSharedPreferences(
                MainActivity.INSTANCE).getBoolean("PrivacyClearCacheOnExit",
                false))
            mCurrentWebView.clearCache(true);
        EventController.getInstance().removeDownloadListener(MainActivity.INSTANCE);
        PreferenceManager.getDefaultSharedPreferences(MainActivity.INSTANCE)
                .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        // 关闭通知
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are stored as strings and parsed here; each entry must be numeric text.
        for (String item : Controller.getInstance().getNotificationIdList()) {
            mNotificationManager.cancel(Integer.parseInt(item));
        }
        System.exit(0);
    }


    // 显示下载完成提示
    private void showDownComplete(DownloadItem item) {
        // The button label comes from substring checks on the file name: 打开 by default, 安装 when it
        // contains ".apk", and 解压 when it contains ".rar" or ".zip". The archive check runs last,
        // so "a.apk.zip" gets 解压. The file name is stored as the button tag for onClick.
        mDownComplete.setVisibility(View.VISIBLE);
        downCompleteBar.setVisibility(View.VISIBLE);
        mAppName.setText(item.getFileName());
        mAppIcon.setImageResource(R.drawable.lk_download_icon);
        String btnName = "打开";
        if (item.getFileName().contains(".apk")) {
            btnName = "安装";
            mAppIcon.setImageResource(R.drawable.lk_download_icon);                    //更换apk图标。
        }

        if (item.getFileName().contains(".rar") || item.getFileName().contains(".zip")) {
            btnName = "解压";
        }
        mBtnOk.setText(btnName);
        mBtnOk.setTag(item.getFileName());
    }

    // 隐藏下载完成提示
    private void hideDownComplete() {
        downCompleteBar.setVisibility(View.GONE);
        mDownComplete.setVisibility(View.GONE);
    }

    /**
     * The menu and its grey shade are always toggled together; tapping the shade calls
     * setToolbarsVisibility(false) through onClick.
     */
    private void showOrHideMenu() {
        // 隐藏还是显示菜单
        if (mMainMenu.getVisibility() == View.VISIBLE) {
            mMainMenu.setVisibility(View.GONE);
            mShadeBar.setVisibility(View.GONE);
        } else {
            mMainMenu.setVisibility(View.VISIBLE);
            mShadeBar.setVisibility(View.VISIBLE);
        }
    }

    //隐藏菜单
    private boolean hideMenu() {
        // Returns true only when the menu was actually open. onKeyUp uses this so that one back
        // press just closes the menu.
        if (mMainMenu.getVisibility() == View.VISIBLE) {
            mMainMenu.setVisibility(View.GONE);
            mShadeBar.setVisibility(View.GONE);
            return true;
        } else return false;
    }

    /**
     * Toggles the tab gallery and its shade at once, with no animation.
     */
    private void showOrHideWeblist() {
        if (myGallery.getVisibility() == View.VISIBLE) {
            myGallery.setVisibility(View.GONE);
            mShadeBargallery.setVisibility(View.GONE);
        } else {
            myGallery.setVisibility(View.VISIBLE);
            mShadeBargallery.setVisibility(View.VISIBLE);
        }
    }

    //隐藏标签列表。
    private boolean hideWeblist() {
        // Returns true only when the gallery was open, so the back key and the tab switches can
        // tell whether a press was used up.
        if (myGallery.getVisibility() == View.VISIBLE) {
            myGallery.setVisibility(View.GONE);
            mShadeBargallery.setVisibility(View.GONE);
            return true;
        } else return false;
    }

    //显示或者隐藏底部toolbar。
    private void showOrHideBottomBar() {
        // From VISIBLE it plays bottomBarAnimation, whose end listener sets the bar GONE.
        // Otherwise it makes the bar VISIBLE at once while the AnimationManager animation plays.
        if (bottomBarLayout.getVisibility() == View.VISIBLE) {
            bottomBarLayout.startAnimation(bottomBarAnimation);
        } else {
            bottomBarLayout.startAnimation(AnimationManager.getInstance().getBottomBarHideAnimation());
            bottomBarLayout.setVisibility(View.VISIBLE);
        }
    }

    //隐藏底部toolbar
    private void hideBottomBar() {
        // Does not change visibility itself; the bar becomes GONE only when bottomBarAnimation
        // finishes.
        if (bottomBarLayout.getVisibility() == View.VISIBLE) {
            bottomBarLayout.startAnimation(bottomBarAnimation);
        }
    }

    //显示底部toolbar
    private void showBottomBar() {
        // Acts only when the bar is GONE, so calling it while the bar shows, or during the hide
        // animation, does nothing.
        if (bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.startAnimation(AnimationManager.getInstance().getBottomBarShowAnimation());
            bottomBarLayout.setVisibility(View.VISIBLE);
        }
    }

    //显示顶部toolbar。
    private void showTopBar() {
        // Keeps mUrlBarVisible true whenever the bar is made visible here, so
        // setToolbarsVisibility does not animate it in a second time.
        if (topBarLayout.getVisibility() == View.GONE) {
            topBarLayout.startAnimation(AnimationManager.getInstance().getTopBarShowAnimation());
            topBarLayout.setVisibility(View.VISIBLE);
            mUrlBarVisible = true;
        }
    }

    //顶部隐藏。
    private void hideTopBar() {
        // Sets the bar GONE at once while the hide animation plays, and clears mUrlBarVisible to
        // match.
        if (topBarLayout.getVisibility() == View.VISIBLE) {
            topBarLayout.startAnimation(AnimationManager.getInstance().getTopBarHideAnimation());
            topBarLayout.setVisibility(View.GONE);
            mUrlBarVisible = false;
        }
    }

    /**
     * Only a change to PREFERENCE_BOOKMARKS_DATABASE is applied at once. Other settings take
     * effect when applyPreferences or the code that reads them runs.
     */
    private void registerPreferenceChangeListener() {
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("PREFERENCE_BOOKMARKS_DATABASE"))
                    updateBookmarksDatabaseSource();
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * Re-reads the preferences: hides the toolbars, reloads the tab-switch method, and re-runs
     * initializeOptions on every open tab's web view, not only the current one.
     */
    public void applyPreferences() {
        //更新配置
        setToolbarsVisibility(false);
        updateSwitchTabsMethod();

        for (CustomWebView webView : mWebViews)
            webView.initializeOptions();
    }

    /**
     * Unknown values fall back to BUTTONS, which turns off fling tab switching in GestureListener.
     */
    private void updateSwitchTabsMethod() {
        String method = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralSwitchTabMethod", "buttons");

        if (method.equals("buttons"))
            mSwitchTabsMethod = SwitchTabsMethod.BUTTONS;
        else if (method.equals("fling"))
            mSwitchTabsMethod = SwitchTabsMethod.FLING;
        else if (method.equals("both"))
            mSwitchTabsMethod = SwitchTabsMethod.BOTH;
        else
            mSwitchTabsMethod = SwitchTabsMethod.BUTTONS;
    }

    /**
     * Only "STOCK" and "INTERNAL" change the source; any other value leaves the current source as
     * it is.
     */
    private void updateBookmarksDatabaseSource() {
        String source = PreferenceManager.getDefaultSharedPreferences(this).getString("PREFERENCE_BOOKMARKS_DATABASE", "STOCK");

        if (source.equals("STOCK"))
            BookmarksProviderWrapper.setBookmarksSource(BookmarksProviderWrapper.BookmarksSource.STOCK);
        else if (source.equals("INTERNAL"))
            BookmarksProviderWrapper.setBookmarksSource(BookmarksProviderWrapper.BookmarksSource.INTERNAL);
    }

    /**
     * FLAG_FULLSCREEN is the mask, and the flag value is 0 to clear it or FLAG_FULLSCREEN to set
     * it. Hiding the status bar therefore sets fullscreen.
     */
    private void setStatusBarVisibility(boolean visible) {
        int mask = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        MainActivity.this.getWindow().setFlags(flag, mask);
    }

    /**
     * Each new web view gets its own clients. mCustomWebChromeClient is replaced every time, so
     * file chooser results go to the chrome client of the most recently created web view.
     */
    private void initializeCurrentWebView() {
        // 当前webview生成以后，给他设置一些参数。
        CustomWebViewClient sCustomWebViewClient = new CustomWebViewClient(this);
        mCurrentWebView.setWebViewClient(sCustomWebViewClient);
        // 此处为WebView设置WebChromClient
        mCustomWebChromeClient = new CustomWebChromeClient(this, mCurrentWebView, mViewFlipper, mProgressBar, mWebCount);
        mCurrentWebView.setWebChromeClient(mCustomWebChromeClient);

        // Touches on the page reach this activity's onTouch, which hides the bars in landscape and
        // feeds the gesture detector.
        mCurrentWebView.setOnTouchListener(this);

        // Builds the long-press menu from the hit-test type. Links get open, new tab, copy,
        // download and share; images get view, copy, download and share; e-mail addresses get
        // send, copy and share. Each item carries EXTRA_ID_URL for onContextItemSelected, and any
        // other hit type adds no items.
        mCurrentWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final WebView.HitTestResult sHtr = ((WebView) v).getHitTestResult();
                final int sType = sHtr.getType();

                if (sType == WebView.HitTestResult.ANCHOR_TYPE || sType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || sType == WebView.HitTestResult.SRC_ANCHOR_TYPE || sType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    Intent sIntent = new Intent();
                    sIntent.putExtra("EXTRA_ID_URL", sHtr.getExtra());

                    MenuItem sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_OPEN, ContextMenu.NONE, R.string.Main_MenuOpen);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_OPEN_IN_NEW_TAB, ContextMenu.NONE, R.string.Main_MenuOpenNewTab);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_COPY, ContextMenu.NONE, R.string.Main_MenuCopyLinkUrl);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_DOWNLOAD, ContextMenu.NONE, R.string.Main_MenuDownload);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_SHARE, ContextMenu.NONE, R.string.Main_MenuShareLinkUrl);
                    sItem.setIntent(sIntent);
                    menu.setHeaderTitle(sHtr.getExtra());
                } else if (sType == WebView.HitTestResult.IMAGE_TYPE) {
                    Intent sIntent = new Intent();
                    sIntent.putExtra("EXTRA_ID_URL", sHtr.getExtra());
                    MenuItem sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_OPEN, ContextMenu.NONE, R.string.Main_MenuViewImage);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_COPY, ContextMenu.NONE, R.string.Main_MenuCopyImageUrl);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_DOWNLOAD, ContextMenu.NONE, R.string.Main_MenuDownloadImage);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_SHARE, ContextMenu.NONE, R.string.Main_MenuShareImageUrl);
                    sItem.setIntent(sIntent);
                    menu.setHeaderTitle(sHtr.getExtra());
                } else if (sType == WebView.HitTestResult.EMAIL_TYPE) {
                    Intent sSendMail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + sHtr.getExtra()));
                    MenuItem sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_SEND_MAIL, ContextMenu.NONE, R.string.Main_MenuSendEmail);
                    sItem.setIntent(sSendMail);
                    Intent sIntent = new Intent();
                    sIntent.putExtra("EXTRA_ID_URL", sHtr.getExtra());
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_COPY, ContextMenu.NONE, R.string.Main_MenuCopyEmailUrl);
                    sItem.setIntent(sIntent);
                    sItem = menu.add(ContextMenu.NONE, CONTEXT_MENU_SHARE, ContextMenu.NONE, R.string.Main_MenuShareEmailUrl);
                    sItem.setIntent(sIntent);
                    menu.setHeaderTitle(sHtr.getExtra());
                }
            }
        });

        // Only the URL is used by doDownloadStart; it ignores the user agent, content disposition,
        // MIME type and length.
        mCurrentWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                doDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    /**
     * Emulate shift key being pressed to trigger text selection mode.
     */
    public void swithToSelectAndCopyTextMode() {
        // Sends a synthetic left-shift key-down to the web view to start text selection. Any
        // failure is rethrown as an AssertionError.
        try {
            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(mCurrentWebView);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * When checkCardState passes, the item is registered with Controller before it starts, so
     * download events can find it. Otherwise a toast reports that there is no storage card.
     */
    private void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (ApplicationUtils.checkCardState(this, true)) {
            DownloadItem item = new DownloadItem(this, url);
            Controller.getInstance().addToDownload(item);
            item.startDownload();
            Toast.makeText(this, getString(R.string.Main_DownloadStartedMsg), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.lk_sdNoExist), Toast.LENGTH_SHORT).show();
        }
    }

    // addTab 默认添加到末尾。
    private void addTab(boolean addToHome) {
        // -1 tells the two-argument addTab to append at the end instead of inserting after a given
        // tab.
        addTab(addToHome, -1);
    }

    // 获取初始化页面
    private FrameLayout initTabhost() {
        return new TabMain(this);
    }

    // 创建webview，设置参数并放入页面容器
    private CustomWebView instanceWebView(View appview) {
        // Side effect: mCurrentWebView becomes the new web view. The caller must then store it in
        // mWebViews, either by inserting it (addTab) or by overwriting the displayed slot
        // (refreshmWebViews), to keep the lists aligned.
        mCurrentWebView = new CustomWebView(this);
        mCurrentWebView.getSettings().setSupportZoom(true);
        mCurrentWebView.getSettings().setBuiltInZoomControls(true);
        FrameLayout sLayout = (FrameLayout) appview
                .findViewById(R.id.webview_container);
        // Clears out any earlier web view of this container. A tab that navigates therefore gets a
        // new web view with no back or forward history of its own.
        sLayout.removeAllViews();
        sLayout.addView(mCurrentWebView);
        initializeCurrentWebView();
        return mCurrentWebView;
    }

    public void addTab(boolean addToHome, final int num) {
        // Closing the find bar first matters, because closeFindDialog talks to the current web
        // view, which is about to change.
        if (mFindDialogVisible) {
            closeFindDialog();
        }

        // Stop current WebView loading

        if (mCurrentWebView != null) {
            // Only the tab being left stops loading; it is not paused here.
            mCurrentWebView.stopLoading();
        }

        // Add new WebView
        RelativeLayout appview = (RelativeLayout) mInflater.inflate(R.layout.webview, null); // 每个大容器
        instanceWebView(appview);
        // The flipper, mTabHosts, mWebViews and mBitmaps get the new tab at the same index. The new
        // child becomes the one shown.
        synchronized (mViewFlipper) {
            // num is the index of the tab to insert after. For example, num 2 puts the new
            // container, panel and web view at index 3, shifting later tabs right.
            if (num != -1) {
                mTab = initTabhost();
                // The start panel is added after the web view, so it sits on top of it inside the
                // container.
                appview.addView(mTab);
                mTabHosts.add(num + 1, mTab);
                mWebViews.add(num + 1, mCurrentWebView);
                mViewFlipper.addView(appview, num + 1);
            } else {
                mTab = initTabhost();
                appview.addView(mTab);
                mTabHosts.add(mTab);
                mWebViews.add(mCurrentWebView);
                mViewFlipper.addView(appview);
            }
            // The new tab becomes the displayed child, so mCurrentWebView and mTab, both just
            // assigned, match the displayed index.
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(appview));
            // The panel was just created and not laid out yet, so getBitmap returns null here; a
            // snapshot is taken later when the new-tab button opens the gallery.
            WebListItem wli = new WebListItem(getBitmap(mTab), getString(R.string.lk_main_page),
                    mViewFlipper.indexOfChild(appview));
            // The item goes into mBitmaps at the container's flipper index, so gallery positions
            // stay in line with the tabs.
            mBitmaps.add(mViewFlipper.indexOfChild(appview), wli);
            String count = "" + mViewFlipper.getChildCount(); // 几个viewpage
            mWebCount.setText(count);
        }
        showTopBar();
        updateUI();
        mUrlEditText.clearFocus();

        if (addToHome) {
            navigateToHome();
        }
        // Resets the progress bar, which still showed the previous tab's loading progress.
        mProgressBar.setProgress(0);
    }


    /**
     * @param view the view to capture
     * @return a bitmap of the passed view, or null if it has no width yet
     */
    private Bitmap getBitmap(View view) {
        // A view that has not been laid out has width 0, and createBitmap would throw on a zero
        // size, so null is returned instead. Otherwise it draws an ARGB_8888 copy, for example
        // 720×1280 × 4 bytes ≈ 3.7 MB.
        if (view.getWidth() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;

    }

    /**
     * Removes the tab at num from the flipper and from all three lists. At least one tab always
     * stays. If num was displayed, the tab before it is shown, or the new index 0 when num was 0.
     * If num was before the displayed tab, the display index moves down one; if it was after,
     * nothing moves.
     */
    private void removeCurrentTab(int num) {
        if (mViewFlipper.getChildCount() == 1) {
            return;
        }

        if (mFindDialogVisible) {
            closeFindDialog();
        }

        // Example: four tabs with tab 2 displayed. Removing 1 shows index 1, the same page.
        // Removing 2 also shows 1. Removing 3 keeps 2.
        int which = mViewFlipper.getDisplayedChild();

        // Only the page being shown is paused, as it is the one removed.
        if (num == which)
            mCurrentWebView.doOnPause();

        synchronized (mViewFlipper) {
            mViewFlipper.removeViewAt(num);

            if (num == which) {
                if (num != 0)
                    mViewFlipper.setDisplayedChild(num - 1);
                else
                    mViewFlipper.setDisplayedChild(num);
                //更换选中的view。
            } else if (num < which) {
                // The tab being shown moved down by one.
                mViewFlipper.setDisplayedChild(which - 1);
            }
            //删除webview
            mWebViews.remove(num);
            //删除tbview
            mTabHosts.remove(num);
            // 删除bitmaps
            mBitmaps.remove(num);
        }
        // Only when the displayed tab was removed do the current web view and panel need rebinding
        // and resuming. The gallery selection moves to the tab before it.
        if (num == which) {
            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
            mCurrentWebView.doOnResume();
            if (num != 0)
                myGallery.setSelection(which - 1);
            updateUI();
            mUrlEditText.clearFocus();
        }
        // The gallery's selected index and the tab count text are refreshed for every removal,
        // including one that leaves the displayed tab unchanged.
        myGalleryAdapter.index = mViewFlipper.getDisplayedChild();
        myGalleryAdapter.notifyDataSetChanged();
        mWebCount.setText(mViewFlipper.getChildCount() + "");
    }

    /**
     * Empty text disables both arrows and clears the highlights. Otherwise findAll returns the
     * match count, and with fewer than 2 matches there is nothing to step between, so the arrows
     * stay disabled. For example, 1 match gives disabled arrows and 3 matches enable them.
     */
    private void doFind() {
        CharSequence find = mFindText.getText();

        if (find.length() == 0) {
            mFindPreviousButton.setEnabled(false);
            mFindNextButton.setEnabled(false);
            mCurrentWebView.clearMatches();
        } else {
            int howMany = mCurrentWebView.findAll(find.toString());
            if (howMany < 2) {
                mFindPreviousButton.setEnabled(false);
                mFindNextButton.setEnabled(false);
            } else {
                mFindPreviousButton.setEnabled(true);
                mFindNextButton.setEnabled(true);
            }
        }
    }

    /**
     * Tells the web view that find mode is up. Text left from before is selected and searched
     * again, so reopening the bar restores the highlights.
     */
    private void showFindDialog() {
        setFindBarVisibility(true);
        mCurrentWebView.doSetFindIsUp(true);

        String text = mFindText.getText().toString().trim();

        if (!TextUtils.isEmpty(text)) {
            mFindText.setSelection(0, text.length());
            doFind();
        } else {
            mFindPreviousButton.setEnabled(false);
            mFindNextButton.setEnabled(false);
        }

        mFindText.requestFocus();
        showKeyboardForFindDialog();
    }

    /**
     * The keyboard is hidden before the bar goes, while the find field still has its window token.
     */
    private void closeFindDialog() {
        hideKeyboardFromFindDialog();
        mCurrentWebView.doNotifyFindDialogDismissed();
        setFindBarVisibility(false);
    }

    /**
     * The only place that changes mFindDialogVisible, so the flag and the bar's visibility always
     * match.
     */
    private void setFindBarVisibility(boolean visible) {
        if (visible) {
            mFindBar.startAnimation(AnimationManager.getInstance().getTopBarShowAnimation());
            mFindBar.setVisibility(View.VISIBLE);
            mFindDialogVisible = true;
        } else {
            mFindBar.startAnimation(AnimationManager.getInstance().getTopBarHideAnimation());
            mFindBar.setVisibility(View.GONE);
            mFindDialogVisible = false;
        }
    }

    /**
     * Showing animates the bar only if it was hidden and the screen is in portrait, but marks it
     * visible in either case. Hiding happens only when the bar is marked visible and the start
     * panel is not up. In landscape it also hides the bottom bar and shows the floating menu
     * button.
     */
    private void setToolbarsVisibility(boolean visible) {
        if (visible) {
            if (!mUrlBarVisible && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                topBarLayout.startAnimation(AnimationManager.getInstance().getTopBarShowAnimation());
                topBarLayout.setVisibility(View.VISIBLE);
            }

            mUrlBarVisible = true;
        } else {
            if (mUrlBarVisible && !isTabVisible()) {
                topBarLayout.startAnimation(AnimationManager.getInstance().getTopBarHideAnimation());
                topBarLayout.setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    openMenuBtn.setVisibility(View.VISIBLE);
                    hideBottomBar();
                }
            }

            mUrlBarVisible = false;
        }
    }

    private void showKeyboardForFindDialog() {
        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mFindText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboardFromFindDialog() {
        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mFindText.getWindowToken(), 0);
    }

    /**
     * withHandler true defers hiding the toolbars to the timed runnable; false hides them at once.
     * Nothing happens to the toolbars when they are already marked hidden.
     */
    private void hideKeyboard(boolean withHandler) {
        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);

        if (mUrlBarVisible) {
            if (withHandler)
                startToolbarsHideRunnable();
            else
                setToolbarsVisibility(false);
        }
    }

    /**
     * The delay comes from GeneralBarsDuration in milliseconds. A missing value gives the "6000"
     * default, an empty one becomes 6000, and any value ≤ 0 becomes 5000. For example, "3000"
     * hides the bars after 3 s. Non-numeric text makes parseInt throw.
     */
    private void startToolbarsHideRunnable() {
        if (mHideToolbarsRunnable != null)
            mHideToolbarsRunnable.setDisabled();

        String value = SPUtil.getInstant(this).get("GeneralBarsDuration", "6000").toString();
        if (value.equals(""))
            value = "6000";
        int visiblePeriod = Integer.parseInt(value);

        if (visiblePeriod <= 0)
            visiblePeriod = 5000;

        // The runnable holds this activity as its toolbars container and runs on a new thread for
        // the visible period.
        mHideToolbarsRunnable = new HideToolbarsRunnable(this, visiblePeriod);
        new Thread(mHideToolbarsRunnable).start();
    }

    @Override
    public void hideToolbars() {
        // Keeps the bars while the user is editing the URL or the page is still loading.
        if (mUrlBarVisible && !mUrlEditText.hasFocus() && !mCurrentWebView.isLoading())
            setToolbarsVisibility(false);
    }

    // 加载URL到WEBVIEW，关键方法
    public void navigateToUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // 统计搜索内容
            StatisticsUtil.addSearchWordLog(url);
            String targetUrl = null;
            // Each of the four dot-separated parts must be a one- or two-digit number, or a number
            // from 100 to 255. Input with a part such as 256 or 300 does not match.
            Pattern p = Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
            Matcher m = p.matcher(url);
            // matches() requires the whole input to be the address, so a host with a path falls
            // through to the URL check.
            if (m.matches()) {
                // url 为 IP 地址格式
                targetUrl = "http://" + url;
            } else if (UrlUtils.isUrl(url)) {
                targetUrl = UrlUtils.checkUrl(url);
            } else {
                targetUrl = UrlUtils.getSearchUrl(MainActivity.this, url);
            }
            hideKeyboard(true); // 隐藏键盘
            // about:start is never loaded into a web view; it just brings up the tab's start
            // panel.
            if (targetUrl.equals("about:start")) {
                showOrhideTab(false);
            } else {
                // Targets listed by checkInMobileViewUrlList are wrapped in the fixed format
                // string prefix, unless they already start with it, so a URL is never wrapped
                // twice.
                final String finalUrl = !targetUrl
                        .startsWith("http://www.google.com/gwt/x?u=")
                        && UrlUtils.checkInMobileViewUrlList(this, targetUrl) ? String
                        .format("http://www.google.com/gwt/x?u=%s", targetUrl)
                        : targetUrl;
                try {
                    // Order matters: a fresh web view replaces the tab's old one in its container,
                    // then in mWebViews, before the load starts. Only then is it made visible over
                    // the panel.
                    setToolbarsVisibility(true); // 设置工具栏可见
                    // 为当前页面创建WebView
                    instanceWebView(mViewFlipper.getCurrentView());
                    // The tab's slot in mWebViews gets the new web view, so switching tabs finds it.
                    refreshmWebViews(mCurrentWebView);
                    mCurrentWebView.loadUrl(finalUrl);
                    showOrhideTab(true);
                    //横屏下默认隐藏其他标签。
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        hideBottomBar();
                        hideTopBar();
                        openMenuBtn.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The home page preference defaults to about:start, which navigateToUrl turns into the start
     * panel.
     */
    private void navigateToHome() {
        navigateToUrl(Controller.getInstance().getPreferences().getString("GeneralHomePage", "about:start"));
        mPreviousButton.setEnabled(false);
    }

    /**
     * With no history to go back to, back returns to the start panel instead of doing nothing.
     */
    private void navigatePrevious() {
        mUrlEditText.clearFocus();
        hideKeyboard(true);
        // 不显示标签。
        if (mCurrentWebView.canGoBack()) {
            mCurrentWebView.goBack();
            showOrhideTab(true);
        } else {
            showOrhideTab(false);
        }
        updateUI();
    }

    /**
     * goForward does nothing when there is no forward history, but the web view is still brought
     * up over the panel.
     */
    private void navigateNext() {
        mUrlEditText.clearFocus();
        hideKeyboard(true);
        mCurrentWebView.goForward();
        showOrhideTab(true);
    }

    /**
     * Consuming a long back press stops any default long-press handling, so only onKeyUp's back
     * logic runs.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled in order: close the menu, close the gallery, leave the fullscreen custom
        // view, close the find bar, go back in history, then at the start panel ask to exit,
        // otherwise return to the start panel. Each step consumes the press.
        switch (keyCode) {
            // back key pressed
            case KeyEvent.KEYCODE_BACK:
                if (hideMenu()) {
                    return true;
                } else if (hideWeblist()) {
                    return true;
                }
                // 如果是视频播放界面，则退回浏览界面
                else if (mCustomView != null) {
                    hideCustomView();
                    return true;
                }
                // 关闭View界面
                else if (mFindDialogVisible) {
                    closeFindDialog();
                    return true;
                }
                // 退回网页浏览器动作
                else if (mCurrentWebView.canGoBack()) {

                    // After going back, landing on mCurrentUrl returns the tab to the start panel
                    // instead of the page that was first opened from it.
                    mCurrentWebView.goBack();
                    String string = mCurrentWebView.getUrl();
                    if (string.equals(mCurrentUrl)) {
                        showOrhideTab(false);
                        refreshUrlText();
                    }
                    return true;
                } else if (isTabVisible()) {
                    exitDialog.show();
                    return true;
                } else if (!isTabVisible()) {
                    showOrhideTab(false);
                    refreshUrlText();
                    return true;
                }
                return true;

            // With any behaviour other than DEFAULT (a stored empty string counts as DEFAULT), the
            // key-up is consumed too, so the system volume does not change while onKeyDown handles
            // the key.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                String volumeKeysBehaviour = SPUtil.getInstant(getApplicationContext()).get("GeneralVolumeKeysBehaviour", "DEFAULT").toString();
                if (volumeKeysBehaviour.equals(""))
                    volumeKeysBehaviour = "DEFAULT";
                if (volumeKeysBehaviour.equals("DEFAULT"))
                    return super.onKeyUp(keyCode, event);
                else
                    return true;
            // The search key opens the find bar, unless it is already open; either way the key is
            // consumed.
            case KeyEvent.KEYCODE_SEARCH:
                if (!mFindDialogVisible)
                    showFindDialog();
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU uses the bottom bar as the toggle state. When the bar is GONE, both bars slide in;
        // otherwise both hide and the menu and gallery close as well.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (bottomBarLayout.getVisibility() == View.GONE) {
                showBottomBar();
                showTopBar();
            } else {
                hideBottomBar();
                hideTopBar();
                hideMenu();
                hideWeblist();
            }
            return true;
        } else {
            // Under a non-DEFAULT setting, volume up and down map to: SWITCH_TABS to the next and
            // previous tab, SCROLL to page up and down, and HISTORY to back and forward, with back
            // falling to the start panel when there is no history. Any other value zooms out and
            // in. Other keys reach the superclass.
            String volumeKeysBehaviour = SPUtil.getInstant(getApplicationContext()).get("GeneralVolumeKeysBehaviour", "DEFAULT").toString();
            if (volumeKeysBehaviour.equals(""))
                volumeKeysBehaviour = "DEFAULT";
            if (volumeKeysBehaviour.equals("DEFAULT"))
                return super.onKeyDown(keyCode, event);

            else
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (volumeKeysBehaviour.equals("SWITCH_TABS"))
                            showNextTab(false);
                        else if (volumeKeysBehaviour.equals("SCROLL"))
                            mCurrentWebView.pageUp(false);
                        else if (volumeKeysBehaviour.equals("HISTORY")) {

                            if (mCurrentWebView.canGoBack())
                                mCurrentWebView.goBack();
                            else {
                                isShowHome = true;
                                showOrhideTab(false);
                                mPreviousButton.setEnabled(false);
                            }

                        } else
                            mCurrentWebView.zoomOut();

                        return true;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (volumeKeysBehaviour.equals("SWITCH_TABS"))
                            showPreviousTab(false);
                        else if (volumeKeysBehaviour.equals("SCROLL"))
                            mCurrentWebView.pageDown(false);
                        else if (volumeKeysBehaviour.equals("HISTORY"))
                            mCurrentWebView.goForward();
                        else
                            mCurrentWebView.zoomIn();

                        return true;
                }

            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Goes back one step per recursive call while history allows, then shows the start panel and
     * disables the back button.
     */
    private void cangoback() {
        // 退回网页浏览器动作
        if (mCurrentWebView.canGoBack()) {
            mCurrentWebView.goBack();
            cangoback();
        } else {
            showOrhideTab(false);
            refreshUrlText();
            mPreviousButton.setEnabled(false);
        }
    }

    /**
     * The title goes to refreshUrlText as the text to show; a null title makes it pick the title
     * or the URL itself. Back is enabled when there is history, or when a URL is loaded and the
     * page is visible; a GONE web view forces it off. Forward needs forward history and a visible
     * page.
     */
    private void updateUI() {
        refreshUrlText(mCurrentWebView.getTitle());
        mPreviousButton.setEnabled(mCurrentWebView.canGoBack() || (mCurrentWebView.getUrl() != null && !mCurrentWebView
                .getUrl().equals("")) && mCurrentWebView.getVisibility() == View.VISIBLE);
        if (mCurrentWebView.getVisibility() == View.GONE) {
            mPreviousButton.setEnabled(false);
        }
        mNextButton.setEnabled(mCurrentWebView.canGoForward() && mCurrentWebView.getVisibility() == View.VISIBLE);
        mProgressBar.setProgress(mCurrentWebView.getProgress());
    }

    private void refreshUrlText() {
        refreshUrlText(null);
    }

    /**
     * null means "choose for me". While focused, the field shows the URL selected for overtyping;
     * while unfocused, it shows the title, or the URL when the title is empty. In both cases an
     * empty field is left empty. A non-null title is shown as given, and the start panel always
     * clears the field.
     */
    private void refreshUrlText(String title) {

        if (mCurrentWebView.getVisibility() == View.VISIBLE) {
            if (title == null) {
                boolean isEmpty = TextUtils.isEmpty(mUrlEditText.getText().toString().trim());
                if (mUrlEditText.hasFocus()) {
                    if (mCurrentWebView.getVisibility() != View.GONE) {
                        if (!isEmpty) {
                            mUrlEditText.setText(mCurrentWebView.getUrl());
                            mUrlEditText.selectAll();
                        }
                    }
                } else {
                    if (!isEmpty) {
                        if (TextUtils.isEmpty(mCurrentWebView.getTitle())) {
                            mUrlEditText.setText(mCurrentWebView.getUrl());
                        } else {
                            mUrlEditText.setText(mCurrentWebView.getTitle());
                        }
                    }
                }
            } else {
                mUrlEditText.setText(title);
            }
        } else {
            mUrlEditText.setText("");
        }
    }

    /**
     * Bookmark id -1 asks the editor for a new bookmark. From the start panel the title and URL
     * are empty, because the web view is GONE.
     */
    private void openAddBookmarkDialog() {
        // 添加书签
        Intent i = new Intent(this, EditBookmarkActivity.class);
        i.putExtra("EXTRA_ID_BOOKMARK_ID", -1);
        if (mCurrentWebView.getVisibility() == View.VISIBLE) {
            i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mCurrentWebView.getTitle());
            i.putExtra("EXTRA_ID_BOOKMARK_URL", mCurrentWebView.getUrl());
        } else {
            i.putExtra("EXTRA_ID_BOOKMARK_TITLE", "");
            i.putExtra("EXTRA_ID_BOOKMARK_URL", "");
        }

        startActivity(i);
    }

    /**
     * The result returns to onActivityResult and may ask for a new tab before loading the chosen
     * URL.
     */
    private void openBookmarksHistoryActivity() {
        Intent i = new Intent(this, BookmarksHistoryActivity.class);
        startActivityForResult(i, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
    }

    private void openDownloadsList() {
        Intent i = new Intent(this, DownloadsListActivity.class);
        startActivityForResult(i, OPEN_DOWNLOADS_ACTIVITY);
    }

    private void openPreferences() {
        Intent preferencesActivity = new Intent(this, PreferencesActivity.class);
        startActivity(preferencesActivity);
    }

    /**
     * Bookmarks/history results can set EXTRA_ID_NEW_TAB, which adds a tab first so the URL loads
     * there. File chooser results are passed on to the chrome client. A successful QR scan loads
     * the URI text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == OPEN_BOOKMARKS_HISTORY_ACTIVITY) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.getBoolean("EXTRA_ID_NEW_TAB"))
                        addTab(false);

                    navigateToUrl(bundle.getString("EXTRA_ID_URL"));
                }
            }
        } else if (requestCode == OPEN_FILE_CHOOSER_ACTIVITY) {
            mCustomWebChromeClient.onActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == OPEN_QRCODE) {
            if (resultCode == Activity.RESULT_OK) {

                Uri uri = (null == intent ? null : intent.getData());
                String QR = uri.toString();
                navigateToUrl(QR);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the displayed tab is paused and resumed here; background tabs were already paused
        // when they were left.
        mCurrentWebView.doOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCurrentWebView.doOnResume();
    }

    /**
     * The toast numbers tabs from 1, so displayed child 0 shows as tab 1. The full message also
     * carries the title when there is one. GeneralShowToastOnTabSwitch, on by default, turns it
     * off.
     */
    private void showToastOnTabSwitch() {
        if (Controller.getInstance().getPreferences()
                .getBoolean("GeneralShowToastOnTabSwitch", true)) {
            String toastText;

            // The tab number is shown 1-based.
            if (mCurrentWebView.getTitle() != null)
                toastText = String.format(
                        getString(R.string.Main_ToastTabSwitchFullMessage),
                        mViewFlipper.getDisplayedChild() + 1,
                        mCurrentWebView.getTitle());
            else
                toastText = String.format(
                        getString(R.string.Main_ToastTabSwitchMessage),
                        mViewFlipper.getDisplayedChild() + 1);
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps straight to a gallery position, and does nothing while there is only one tab. It
     * records the new tab's URL in mCurrentUrl for the back key and starts the toolbar hide timer.
     */
    private void showSkipTab(int storeIndex) {
        if (mViewFlipper.getChildCount() > 1) {
            if (mFindDialogVisible) {
                closeFindDialog();
            }

            mCurrentWebView.stopLoading();
            mCurrentWebView.doOnPause();
            mViewFlipper.setDisplayedChild(storeIndex);
            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            mCurrentUrl = mCurrentWebView.getUrl();
            mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
            mCurrentWebView.doOnResume();
            startToolbarsHideRunnable();
            showToastOnTabSwitch();
            updateUI();
            mProgressBar.setProgress(0);
        }
    }

    // 更新制定的WEBVIEW
    private void refreshmWebViews(CustomWebView custom) {
        for (int i = 0; i < mWebViews.size(); i++) {
            if (i == mViewFlipper.getDisplayedChild()) {
                mWebViews.set(i, custom);
            }
        }
    }

    /**
     * ViewFlipper wraps around, so from the first tab this goes to the last. The outgoing web view
     * is paused and the incoming one resumed after the current references are reloaded.
     */
    private void showPreviousTab(boolean withRunnable) {
        if (mViewFlipper.getChildCount() > 1) {
            if (mFindDialogVisible) {
                closeFindDialog();
            }

            mCurrentWebView.doOnPause();
            mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromLeftAnimation());
            mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToRightAnimation());
            mViewFlipper.showPrevious();

            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
            mCurrentWebView.doOnResume();

            if (withRunnable)
                startToolbarsHideRunnable();

            showToastOnTabSwitch();
            updateUI();
        }
    }

    /**
     * If a custom view is already showing, the new one is refused at once through its own
     * callback. Otherwise it is wrapped in a black FullscreenHolder across the whole window decor,
     * and the status bar is hidden.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MainActivity.this.getWindow().getDecorView();

        FrameLayout decor = (FrameLayout) MainActivity.this.getWindow().getDecorView();

        mFullscreenContainer = new FullscreenHolder(MainActivity.this);

        mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
        mCustomView = view;
        setStatusBarVisibility(false);
        mCustomViewCallback = callback;
    }

    /**
     * Reverses showCustomView in order: restore the status bar, take the holder off the decor,
     * clear both fields, then tell the web page through the saved callback.
     */
    public void hideCustomView() {
        if (mCustomView != null) {
            setStatusBarVisibility(true);

            FrameLayout decor = (FrameLayout) MainActivity.this.getWindow()
                    .getDecorView();

            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    /**
     * Mirror of showPreviousTab with right-to-left animations; from the last tab it wraps to the
     * first.
     */
    private void showNextTab(boolean withRunnable) {
        if (mViewFlipper.getChildCount() > 1) {
            if (mFindDialogVisible) {
                closeFindDialog();
            }

            mCurrentWebView.doOnPause();

            mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromRightAnimation());
            mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToLeftAnimation());
            mViewFlipper.showNext();

            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            mTab = mTabHosts.get(mViewFlipper.getDisplayedChild());
            mCurrentWebView.doOnResume();

            if (withRunnable)
                startToolbarsHideRunnable();

            showToastOnTabSwitch();
            updateUI();
        }
    }

    // Touch listener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bottomBarLayout.getVisibility() == View.VISIBLE) {
                hideBottomBar();
                hideTopBar();
                openMenuBtn.setVisibility(View.VISIBLE);
            }
        }
        return mGestureDetector.onTouchEvent(event);
    }

    private boolean checkInAdBlockWhiteList(String url) {
        boolean flag = false;
        if (url != null) {
            final List<String> list = Controller.getInstance().getAdBlockWhiteList(this);
            Iterator<String> iter = list.iterator();
            while (iter.hasNext() && !flag) {
                String item = iter.next();
                if (url.contains(item)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Hides the progress bar, refreshes the buttons and text, and keeps the page's favicon in the
     * icon database. If the bars are showing, it starts the timer that hides them.
     */
    public void onPageFinished(String url) {
        if (Controller.getInstance().getPreferences()
                .getBoolean("AdBlockerEnable", false)) {
            checkInAdBlockWhiteList(mCurrentWebView
                    .getUrl());
        }
        mProgressBar.setVisibility(View.GONE);
        updateUI();

        WebIconDatabase.getInstance().retainIconForPageUrl(mCurrentWebView.getUrl());
        if (mUrlBarVisible)
            startToolbarsHideRunnable();
    }

    /**
     * The progress bar appears only when a page rather than the start panel is up. Back is enabled
     * because a page is now loading, and the toolbars are forced visible while it loads.
     */
    public void onPageStarted(String url) {
        if (!isTabVisible())
            mProgressBar.setVisibility(View.VISIBLE);
        if (mFindDialogVisible)
            closeFindDialog();

        refreshUrlText(url);
        mPreviousButton.setEnabled(true);
        mNextButton.setEnabled(false);
        setToolbarsVisibility(true);
    }

    public void onUrlLoading(String url) {
        setToolbarsVisibility(true);
    }

    /**
     * Hands mailto links to whichever app handles ACTION_VIEW for that URI.
     */
    public void onMailTo(String url) {
        Intent sSendMail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(sSendMail);
    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        mCurrentWebView.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without an attached intent are not ours; the superclass handles them.
        if (item == null || item.getIntent() == null)
            return super.onContextItemSelected(item);

        boolean consumed = true;
        Bundle b = item.getIntent().getExtras();

        switch (item.getItemId()) {
            case CONTEXT_MENU_OPEN:
                if (b != null)
                    navigateToUrl(b.getString("EXTRA_ID_URL"));
                break;

            case CONTEXT_MENU_OPEN_IN_NEW_TAB:
                // New tabs are capped below 10 by the count text. The tab goes right after the
                // current one, and because addTab makes it current, navigateToUrl loads the link
                // there.
                if (Integer.parseInt(mWebCount.getText().toString()) < 10) {
                    if (b != null) {
                        // 添加在当前位置的后面。
                        addTab(false, mViewFlipper.getDisplayedChild());
                        navigateToUrl(b.getString("EXTRA_ID_URL"));
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.lk_full, Toast.LENGTH_LONG).show();
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (b != null)
                    doDownloadStart(b.getString("EXTRA_ID_URL"), null, null, null, 0);
                break;

            case CONTEXT_MENU_COPY:
                if (b != null)
                    ApplicationUtils.copyTextToClipboard(this, b.getString("EXTRA_ID_URL"), getString(R.string.Commons_UrlCopyToastMessage));
                break;

            case CONTEXT_MENU_SHARE:
                if (b != null)
                    ApplicationUtils.sharePage(this, "", b.getString("EXTRA_ID_URL"));
                break;

            default:
                consumed = super.onContextItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onDownloadEvent(String event, Object source) {
        // Only finished events are handled. A null error message means success and shows the
        // completion bar; otherwise the error text is shown in a toast.
        if (event.equals(EventConstants.EVT_DOWNLOAD_ON_FINISHED)) {
            DownloadItem downloadItem = (DownloadItem) source;
            if (downloadItem.getErrorMessage() == null) {
                Toast.makeText(this, getString(R.string.Main_DownloadFinishedMsg), Toast.LENGTH_SHORT).show();
                showDownComplete(downloadItem);
            } else {
                Toast.makeText(this, getString(R.string.Main_DownloadErrorMsg, downloadItem.getErrorMessage()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only BUTTONS turns off fling switching; FLING and BOTH both allow it, and the buttons are
     * not checked against this value.
     */
    private enum SwitchTabsMethod {
        BUTTONS, FLING, BOTH
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the bars only when a loaded page is visible. Portrait always restores
        // both bars and removes the floating button. Both close the gallery, and any exception is
        // swallowed.
        try {
            super.onConfigurationChanged(newConfig);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mCurrentWebView != null) {
                    if (mCurrentWebView.getUrl() != null && !mCurrentWebView.getUrl().equals("") && mCurrentWebView.getVisibility() == View.VISIBLE) {
                        hideBottomBar();
                        hideTopBar();
                        openMenuBtn.setVisibility(View.VISIBLE);
                    }
                }
                hideWeblist();
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                showBottomBar();
                showTopBar();
                hideWeblist();
                openMenuBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gets the touch events forwarded by onTouch from the current web view; a double tap zooms in
     * one step.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mCurrentWebView.zoomIn();
            return super.onDoubleTap(e);
        }

        /**
         * Vertical movement over 100 px is checked first: down shows the toolbars, up hides them,
         * and neither consumes the event. Otherwise a quick sideways fling switches tabs. For
         * example, 200 px left in 300 ms shows the next tab, while the same move taking 500 ms is
         * left to the superclass.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean consumed = false;

            // 下滑显示工具栏，上滑隐藏工具栏
            if ((e2.getY() - e1.getY()) > FLIP_PIXEL_THRESHOLD) {
                MainActivity.this.setToolbarsVisibility(true);
            } else if ((e2.getY() - e1.getY()) < -FLIP_PIXEL_THRESHOLD) {
                MainActivity.this.setToolbarsVisibility(false);
            } else if (mSwitchTabsMethod != SwitchTabsMethod.BUTTONS && e2.getEventTime() - e1.getEventTime() <= FLIP_TIME_THRESHOLD
                    && Math.abs(e2.getX() - e1.getX()) > FLIP_PIXEL_THRESHOLD) {
                // 左右快速滑动切换标签页
                if (e2.getX() > e1.getX())
                    showPreviousTab(true);
                else
                    showNextTab(true);
                consumed = true;
            } else {
                consumed = super.onFling(e1, e2, velocityX, velocityY);
            }

            return consumed;
        }
    }

    /**
     * Black full-window backdrop for custom views. It consumes every touch, so taps never reach
     * the page beneath it.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
