/*
 * Runs the home screen: a map of airport markers beside a list of books grouped into category
 * sections, with bottom tabs, a search field and a term switch. onCreate installs the custom map
 * style, draws a watermark from the stored login record and builds the views. initAllData then
 * fills the airports and books from the per-user cache in the shared store or from the server, and
 * handeleAllBooks splits the books into four tab lists by bookversion while collecting their
 * terms. showListData picks a list from showTabIndex (-1 meaning the books of the last tapped
 * marker), initShowDataList filters it by showBookTerm and builds the sections, and doSearch
 * narrows those sections by category name. Marker drawing follows the zoom band set in
 * onMapStatusChangeFinish, and state is shared with other screens through static EfbApp fields
 * such as airports, allBookItems and showBooks.
 */
package com.ld.android.efb.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.jdsjlzx.ItemDecoration.DividerDecoration;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.ld.android.efb.EfbApp;
import com.ld.android.efb.ParamConst;
import com.ld.android.efb.R;
import com.ld.android.efb.adapter.BookItem;
import com.ld.android.efb.adapter.ExpandableItemAdapter;
import com.ld.android.efb.adapter.MultiItemEntity;
import com.ld.android.efb.adapter.SectionBookItem;
import com.ld.android.efb.http.EncryptService;
import com.ld.android.efb.logger.Logger;
import com.ld.android.efb.runnerpermissions.PermissionsManager;
import com.ld.android.efb.sharedstore.ShareStoreManager;
import com.ld.android.efb.sharedstore.SharedStore;
import com.ld.android.efb.util.AppUtil;
import com.ld.android.efb.util.DateUtil;
import com.ld.android.efb.util.FastJsonUtils;
import com.ld.android.efb.util.NetworkUtils;
import com.ld.android.efb.util.StringUtils;
import com.ld.android.efb.util.Watermark;
import com.ld.android.efb.widget.ClearableEditText;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener,
        BaiduMap.OnMapStatusChangeListener, MKOfflineMapListener {
    /**
     * Store for login and cache data; the book, airport, favourite and login keys join a constant
     * with the current username (or DEFAULT_APP_USER), so each user keeps separate cached copies.
     */
    private SharedStore appShareStore;

    /**
     * List panel; a tab or a marker with books makes it visible, and a map tap hides it and resets
     * showTabIndex to -1.
     */
    private View listContentV;
    ///设置，航图，手册，放行通知
    private ImageButton[] tabNavIvArrs = new ImageButton[6];
    /**
     * -1 means no tab is selected and the list shows markerBooks. showListData maps 1, 2, 3 and 5
     * to the hangtu, shouce, tongzhi and jcd lists and leaves the list as it is for any other
     * value; the value also indexes tabNavIvArrs when a tab is deselected.
     */
    private int showTabIndex = -1;

    private LRecyclerView mRecyclerView = null;
    private ExpandableItemAdapter mDataAdapter = null;
    private LRecyclerViewAdapter mLRecyclerViewAdapter = null;
    /**
     * Sections built by initShowDataList for the current view; doSearch filters from this list, so
     * it stays the unfiltered source while a query is active.
     */
    private ArrayList<MultiItemEntity> showDatas = new ArrayList<>();

    /**
     * The four tab lists, refilled by handeleAllBooks from bookversion 0, 1, 3 and 2 in that
     * order; clearAllTempArray empties them before each regroup.
     */
    private ArrayList<BookItem> hangtuBooks = new ArrayList<>();
    private ArrayList<BookItem> shouceBooks = new ArrayList<>();
    private ArrayList<BookItem> tongzhiBooks = new ArrayList<>();
    private ArrayList<BookItem> jcdBooks = new ArrayList<>();

    private ClearableEditText searchEt;
    private TextView pastTimeTv;
    private MapView mapView;
    private BaiduMap mBaiduMap;
    private View menuV;

    private MyLocationData locData;
    private LocationClient mLocClient;
    /**
     * Set by locationToCenter and never cleared in this class, so after the first tap every
     * accepted fix moves the map center.
     */
    private boolean toCenter;
    /**
     * Zoom band flags written by onMapStatusChangeFinish and read by initMarkers: minZoom halves
     * the icons, showMarkerText adds airport names, and both false is the middle band.
     */
    private boolean minZoom;
    private boolean showMarkerText;
    /**
     * Overlays added by the latest initMarkers call; the next call removes them from the map and
     * clears the list.
     */
    private List<Overlay> allMarkers = new ArrayList<>();
    // Counts the calls of initMarkers, so that the icon loads of an earlier call add no markers.
    private int markerDrawing;
    /**
     * One listener shared by the client made in initMapView and every client made by
     * locationToCenter.
     */
    private MyLocationListenner myListener = new MyLocationListenner();

    private View termView;
    /**
     * Term currently shown; initShowDataList drops books carrying any other non-empty term except
     * COMMON_TERM. showTerm sets it to null when there are no terms or more than two.
     */
    private String showBookTerm;
    /**
     * Distinct non-empty terms from the books, COMMON_TERM excluded, in first-seen order until
     * showTerm sorts a pair.
     */
    private ArrayList<String> bookTerms = new ArrayList<>(2);
    /**
     * The two term switch labels; index i shows bookTerms.get(i) once showTerm has sorted the
     * pair.
     */
    private TextView[] termsTv = new TextView[2];
    /**
     * Hangtu books of the last tapped enabled marker; onMapClick empties it, and while
     * showTabIndex is -1 the list shows it.
     */
    ArrayList<BookItem> markerBooks = new ArrayList<>();


    MKOfflineMap mOffline;


    /**
     * Only logs offline map events. Type 0 looks up the update element for the id given in state
     * and logs its city name and ratio as a percent, types 6 and 4 log state as a count, and any
     * other type is ignored.
     */
    @Override
    public void onGetOfflineMapState(int type, int state) {
        switch (type) {
            case 0: {
                // 下载进度
                MKOLUpdateElement update = mOffline.getUpdateInfo(state);
                Logger.i(ParamConst.APP_TAG, String.format("%s : %d%%", update.cityName, update.ratio));
            }
            break;
            case 6:
                Logger.i(ParamConst.APP_TAG, String.format("add offlinemap num:%d", state));
                break;
            case 4:
                // 版本更新提示
                Logger.i(ParamConst.APP_TAG, String.format("add getUpdateInfo num:%d", state));
                break;
        }
    }


    /**
     * Receives fixes from whichever LocationClient is running and shows them on the location layer
     * enabled in initMapView.
     */
    public class MyLocationListenner extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mapView == null) {
                return;
            }
            Logger.i(ParamConst.APP_TAG, "getLocType is " + location.getLocType());
            // 只接受GPS、网络和离线定位结果
            if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeOffLineLocation) {
                // Fixes of any type other than the three above skip this block and leave the last
                // shown position in place.
                locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude())
                        .build();
                mBaiduMap.setMyLocationData(locData);
                Logger.i(ParamConst.APP_TAG, "toCenter is " + toCenter);
                // Only the target is set on the new status, so this moves the center onto the fix.
                if (toCenter) {
                    LatLng ll = new LatLng(location.getLatitude(),
                            location.getLongitude());
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(ll);
                    MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(builder.build());
                    mBaiduMap.setMapStatus(u);
                }

            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Each tap stops the client held in mLocClient and starts a new one in its place; onDestroy
     * stops whichever client is held at that time.
     */
    public void locationToCenter(View view) {
        toCenter = true;
        Logger.i(ParamConst.APP_TAG, "locationToCenter");
        if (mLocClient != null) mLocClient.stop();
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * Steps the map out by one zoom level; initMapView holds the level between 6.5 and 11.
     */
    public void zoomout(View view) {
        MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
        mBaiduMap.setMapStatus(u);
    }

    /**
     * Steps in by one level, up to the 11 set in initMapView.
     */
    public void zoomin(View view) {
        MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();
        mBaiduMap.setMapStatus(u);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appShareStore = ShareStoreManager.getInstance(getApplicationContext()).getAppShareStore();
        // The style file is copied and its path set before setContentView, so it is in place when
        // the layout creates the MapView.
        setMapCustomFile(this, "custom_map_config.json");
        setContentView(R.layout.activity_main);
        // The login record is read from the per-user key; when parsing yields null no watermark is
        // drawn.
        JSONObject loginObj = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.LOGIN_USERINFO + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ""));
        if (loginObj != null) Watermark.getInstance().show(this, getWatermarkText(loginObj));
        initView();
        MapView.setMapCustomEnable(true);
        // The update check runs only once write access is held: now, or from
        // onRequestPermissionsResult after a grant.
        if (!PermissionsManager.getInstance().hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 请求权限
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ParamConst.REQUEST_WRITE_EXTERNAL_CODE);
        } else {
            EfbApp.INSTANCE.checkUpdate(true);
        }


    }

    /**
     * Builds "usercode company yyyy-MM-dd" from the login record and repeats it four times, space
     * separated. A missing usercode or company becomes an empty string while the separating spaces
     * remain; a null record gives an empty string.
     */
    private String getWatermarkText(JSONObject loginObj) {
        String markText = "";
        if (loginObj != null) {
            String userCode = TextUtils.isEmpty(loginObj.getString("usercode")) ? "" : loginObj.getString("usercode");
            String company = TextUtils.isEmpty(loginObj.getString("company")) ? "" : loginObj.getString("company");
            String mark = userCode + " " + company + " " + DateUtil.getString("yyyy-MM-dd", new Date());
            markText = mark + " " + mark + " " + mark + " " + mark;
        }
        return markText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ParamConst.REQUEST_WRITE_EXTERNAL_CODE) {
            // Only the first result is read, matching the single permission requested in onCreate;
            // a denial or an empty result skips the update check.
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                EfbApp.INSTANCE.checkUpdate(true);
            }
        }
    }

    /**
     * initAllData is reached from initRecycleView before initMapView runs, but its work is posted
     * to menuV, so any initMarkers call there runs after mapView and mBaiduMap are set.
     */
    private void initView() {
        pastTimeTv = findViewById(R.id.download_all_time_past_tv);
        menuV = findViewById(R.id.setting_menu_view);
        termView = findViewById(R.id.book_term_v);
        termsTv[0] = findViewById(R.id.tab_term_fir_tv);
        termsTv[1] = findViewById(R.id.tab_term_sec_tv);

        listContentV = findViewById(R.id.list_content_v);
        searchEt = findViewById(R.id.search_et);
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true consumes the search action; any other action returns false so the
            // editor handles it as usual.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3: 键盘搜索键
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideInput();
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change reruns the search, including the setText("") calls in tabClick and
                // onMarkerClick, which restore the unfiltered sections.
                doSearch();
            }
        });
        initRecycleView();
        initMapView();
        initTabBtn();
    }

    /**
     * tabClick selects tabNavIvArrs[tag], so each button's tag must match its slot here.
     */
    private void initTabBtn() {
        tabNavIvArrs[0] = findViewById(R.id.tab_set_iv);
        tabNavIvArrs[1] = findViewById(R.id.tab_hangtu_iv);
        tabNavIvArrs[2] = findViewById(R.id.tab_shouce_iv);
        tabNavIvArrs[3] = findViewById(R.id.tab_tongzhi_iv);
        tabNavIvArrs[4] = findViewById(R.id.tab_shoucang_iv);
        tabNavIvArrs[5] = findViewById(R.id.tab_jcd_iv);
    }


    private void initRecycleView() {
        mRecyclerView = findViewById(R.id.list_recycle_view);
        DividerDecoration divider = new DividerDecoration.Builder(this)
                .setHeight(R.dimen.common_line)
                .setColorResource(R.color.split)
                .build();
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mRecyclerView.setRefreshProgressStyle(23);
        mRecyclerView.setArrowImageView(R.drawable.ic_pulltorefresh_arrow);

        // A pull reloads both books and airports; with no network loadInfoList only ends the
        // refresh and loadAirport does nothing.
        mRecyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadInfoList(false);
                loadAirport();
            }
        });
        mRecyclerView.setHeaderViewColor(R.color.colorAccent, R.color.dark, R.color.home_bg_color);

        mDataAdapter = new ExpandableItemAdapter(this);
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mDataAdapter);
        mRecyclerView.setAdapter(mLRecyclerViewAdapter);
        // Load-more is off; each list is built whole from the grouped books.
        mRecyclerView.setLoadMoreEnabled(false);

        initAllData();
    }

    /**
     * Without a network, cached airports stay as they are. Only result "1300" replaces
     * EfbApp.airports and the stored copy, which is kept per user as the books are.
     */
    private void loadAirport() {
        if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) return;
        StringBuilder builder = new StringBuilder(ParamConst.AIRPORT_URL);
        builder.append("?").append(ParamConst.HTTP_USERNAME).append("=")
                .append(appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER));
        builder.append("&").append(ParamConst.HTTP_VERSION_MARK).append("=")
                .append(AppUtil.getAppVersionName(getApplicationContext(), getApplicationInfo().packageName));
        EncryptService.getInstance().getData(builder.toString(), new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject jsonObject = FastJsonUtils.parseObject(response.body());
                // An unparseable body, or any result other than "1300", leaves the airports and
                // markers as they were; request errors are ignored too.
                if (jsonObject == null) return;
                String result = jsonObject.getString("R");
                if (TextUtils.equals("1300", result)) {
                    EfbApp.airports = jsonObject.getJSONArray("M");
                    appShareStore.putString(ParamConst.ALL_AIRPORTS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), EfbApp.airports.toJSONString());
                    // After storing, the icons are fetched through downloadAllImg and the markers
                    // are rebuilt from the new list.
                    EfbApp.INSTANCE.downloadAllImg();
                    initMarkers();
                }
            }

            @Override
            public void onError(Response<String> response) {
                ///tip: 加载失败
            }
        });
    }

    /**
     * Posted to menuV, so it runs after the current call returns, on the main thread. Airports
     * already in EfbApp.airports are drawn without a request; stored books are regrouped without a
     * request, and a fetch with init true runs only when none are stored, which silences most of
     * its failure toasts.
     */
    private void initAllData() {
        menuV.post(new Runnable() {
            @Override
            public void run() {
                if (EfbApp.airports != null) {
                    initMarkers();
                } else {
                    loadAirport();
                }
                long startTime = System.currentTimeMillis();
                JSONArray ret = FastJsonUtils.parseArray(appShareStore.getString(ParamConst.ALL_BOOKS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), null));
                Logger.i(ParamConst.APP_TAG, "parse book time is " + (System.currentTimeMillis() - startTime));
                if (ret != null) {
                    handeleAllBooks(ret);
                } else {
                    loadInfoList(true);
                }
            }
        });
    }

    /**
     * Ends the pull-to-refresh indicator on every path. Offline, books already in
     * EfbApp.allBookItems are kept, otherwise the stored copy is regrouped. Online, only result
     * "1100" stores the new list under the per-user key and regroups it; init suppresses the toast
     * for other results and for request errors, while an unparseable body always shows the
     * up-to-date toast.
     */
    private void loadInfoList(boolean init) {
        if (!NetworkUtils.isNetworkAvailable(EfbApp.INSTANCE)) {
            mRecyclerView.refreshComplete(10);
            if (EfbApp.allBookItems != null && !EfbApp.allBookItems.isEmpty()) return;
            // Posted like initAllData; if nothing is stored, the list stays as it is.
            menuV.post(new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    JSONArray ret = FastJsonUtils.parseArray(appShareStore.getString(ParamConst.ALL_BOOKS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), null));
                    Logger.i(ParamConst.APP_TAG, "parse book time is " + (System.currentTimeMillis() - startTime));
                    if (ret != null)
                        handeleAllBooks(ret);
                }
            });
            return;
        }
        ///请求新数据
        String user = appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER);
        StringBuilder builder = new StringBuilder(ParamConst.BOOKS_URL);
        builder.append("?").append(ParamConst.HTTP_USERNAME).append("=").append(user);
        builder.append("&").append(ParamConst.HTTP_VERSION_MARK).append("=")
                .append(AppUtil.getAppVersionName(getApplicationContext(), getApplicationInfo().packageName));
        EncryptService.getInstance().getData(builder.toString(), new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                mRecyclerView.refreshComplete(10);
                JSONObject jsonObject = FastJsonUtils.parseObject(response.body());
                if (jsonObject == null) {
                    toast("当前已经是最新资料");
                    return;
                }
                String result = jsonObject.getString("R");
                if (TextUtils.equals("1100", result)) {
                    JSONArray data = jsonObject.getJSONArray("M");
                    // Stored before regrouping so a later initAllData reads this list without a
                    // request.
                    appShareStore.putString(ParamConst.ALL_BOOKS + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), data.toJSONString());
                    handeleAllBooks(data);
                } else {
                    if (!init) {
                        toast(jsonObject.getString("M"));
                    }
                    /// 服务错误
                }
            }

            @Override
            public void onError(Response<String> response) {
                mRecyclerView.refreshComplete(10);
                if (!init) {
                    toast("当前已经是最新资料");
                }
                ///tip: 加载失败
            }
        });
    }

    /**
     * Empties the four tab lists, the shared EfbApp.allBookItems and bookTerms; markerBooks,
     * showDatas and showBookTerm keep their values until showListData runs.
     */
    private void clearAllTempArray() {
        if (hangtuBooks != null && !hangtuBooks.isEmpty()) {
            hangtuBooks.clear();
        }
        if (shouceBooks != null && !shouceBooks.isEmpty()) {
            shouceBooks.clear();
        }
        if (tongzhiBooks != null && !tongzhiBooks.isEmpty()) {
            tongzhiBooks.clear();
        }
        if (jcdBooks != null && !jcdBooks.isEmpty()) {
            jcdBooks.clear();
        }
        if (EfbApp.allBookItems != null && !EfbApp.allBookItems.isEmpty()) {
            EfbApp.allBookItems.clear();
        }

        if (bookTerms != null) bookTerms.clear();
    }

    /*
     *  按 bookversion 分组，并收集 term 集合
     * */
    private void handeleAllBooks(JSONArray jArray) {
        // Parses through a JSON string round trip into a fresh BookItem list that replaces
        // EfbApp.allBookItems; a null parse becomes an empty list, so later readers see no books.
        // Each book's url is decoded, its term collected and the book added to the tab list for
        // its bookversion; values outside 0 to 3 stay only in allBookItems. showListData then
        // redraws the current view.
        clearAllTempArray();

        if (EfbApp.allBookItems != null) {
            EfbApp.allBookItems.clear();
        }
        EfbApp.allBookItems = FastJsonUtils.parseObject(jArray.toJSONString(), new TypeReference<ArrayList<BookItem>>() {
        });
        if (EfbApp.allBookItems == null) EfbApp.allBookItems = new ArrayList<>();
        for (BookItem book : EfbApp.allBookItems) {
            try {
                // An empty url is replaced by a placeholder built from bookid, so the book still
                // has a non-empty url that differs per bookid; other urls are URL-decoded as
                // UTF-8.
                if (TextUtils.isEmpty(book.bookurl)) {
                    book.bookurl = "http://127.0.2/empty_" + book.bookid;
                } else {
                    book.bookurl = URLDecoder.decode(book.bookurl, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {

            }
            // Example: terms "A", "A", COMMON_TERM and "B" on four books give bookTerms ["A",
            // "B"].
            if (!TextUtils.isEmpty(book.term) && !bookTerms.contains(book.term) && !TextUtils.equals(book.term, ParamConst.COMMON_TERM)) {
                bookTerms.add(book.term);
            }
            switch (book.bookversion) {
                case 1:
                    shouceBooks.add(book);
                    break;
                case 2:
                    jcdBooks.add(book);
                    break;
                case 3:
                    tongzhiBooks.add(book);
                    break;
                case 0:
                    hangtuBooks.add(book);
                    break;
            }
        }
        showListData();
    }


    /*
     *  term 个数为2时显示切换，从小到大排序
     *  个数为1时取索引 [0]，否则隐藏
     * */
    private void showTerm() {
        // Example: bookTerms ["B", "A"] with showBookTerm null sorts to ["A", "B"], picks "A" and
        // selects the first label; a later call with showBookTerm "B" keeps "B" selected. Terms
        // compare as plain strings.
        if (bookTerms.size() == 2) {
            Collections.sort(bookTerms, new Comparator<String>() {
                @Override
                public int compare(String t1, String t2) {
                    return t1.compareTo(t2);
                }
            });
            if (bookTerms.contains(showBookTerm)) {
                for (int i = 0; i < 2; i++) {
                    termsTv[i].setText(bookTerms.get(i));
                    termsTv[i].setSelected(TextUtils.equals(showBookTerm, bookTerms.get(i)));
                }
            } else {
                showBookTerm = bookTerms.get(0);
                for (int i = 0; i < 2; i++) {
                    termsTv[i].setText(bookTerms.get(i));
                    termsTv[i].setSelected(i == 0);
                }
            }
            termView.setVisibility(View.VISIBLE);
        } else {
            termView.setVisibility(View.GONE);
            if (bookTerms.size() == 1) {
                showBookTerm = bookTerms.get(0);
            } else {
                showBookTerm = null;
            }
        }
        showPastTime();
    }

    /**
     * Hides the term switch and the past-time text first; only the hangtu tab, and the marker view
     * when it has books, bring them back through showTerm. showTerm runs before initShowDataList
     * so showBookTerm is settled before filtering, while the other tabs filter with whatever
     * showBookTerm was last set.
     */
    private void showListData() {
        termView.setVisibility(View.GONE);
        pastTimeTv.setVisibility(View.GONE);
        switch (showTabIndex) {
            case 5:
                initShowDataList(jcdBooks);
                break;
            case 3:
                initShowDataList(tongzhiBooks);
                break;
            case 2:
                initShowDataList(shouceBooks);
                break;
            case 1:
                showTerm();
                initShowDataList(hangtuBooks);
                break;
            case -1:
                if (!markerBooks.isEmpty()) {
                    showTerm();
                }
                initShowDataList(markerBooks);
                break;
        }
    }

    /**
     * When showPastTime reports an expired term the recycler is hidden, though the sections are
     * still rebuilt. A book passes if its term is empty, COMMON_TERM or showBookTerm; with
     * showBookTerm null only the first two kinds pass. Categories keep first-seen order, and
     * EfbApp.showBooks is refilled in section order.
     */
    private void initShowDataList(ArrayList<BookItem> data) {
        boolean passTime = showPastTime();
        if (!passTime) {
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        ArrayList<String> mCategory = new ArrayList<>();
        ArrayList<BookItem> tmpData = new ArrayList<>();
        // Example: books (X, "A"), (Y, COMMON_TERM), (X, "B") with showBookTerm "A" give
        // categories [X, Y] and sections X holding the first book and Y the second.
        for (BookItem book : data) {
            if (!TextUtils.equals(book.term, ParamConst.COMMON_TERM) && !TextUtils.equals(showBookTerm, book.term)
                    && !TextUtils.isEmpty(book.term))
                continue;
            if (!mCategory.contains(book.bookcategory)) {
                mCategory.add(book.bookcategory);
            }
            tmpData.add(book);
        }
        if (showDatas == null) {
            showDatas = new ArrayList<>();
        } else {
            showDatas.clear();
        }
        EfbApp.showBooks.clear();
        SectionBookItem section;
        for (String v : mCategory) {
            section = new SectionBookItem();
            section.bookcategory = v;
            // Each category rescans all passed books, so building costs categories times books.
            for (BookItem book : tmpData) {
                if (TextUtils.equals(book.bookcategory, v)) {
                    section.addSubItem(book);
                    EfbApp.showBooks.add(book);
                }
            }
            showDatas.add(section);
        }
        tmpData.clear();

        mDataAdapter.setSection(mCategory);
        mDataAdapter.setDataList(showDatas);
        expandDefaultSection(showDatas);
        // A query still in the field is applied again to the new sections.
        if (!TextUtils.isEmpty(searchEt.getText().toString())) {
            doSearch();
        }
    }

    /**
     * A selected label ignores taps. The tapped label's text becomes showBookTerm, the loop moves
     * the selection to it, and the list is rebuilt for the new term.
     */
    public void termClick(View v) {
        if (v.isSelected()) return;
        showBookTerm = ((TextView) v).getText().toString();
        for (int i = 0; i < bookTerms.size(); i++) {
            termsTv[i].setSelected(TextUtils.equals(showBookTerm, bookTerms.get(i)));
        }
        showListData();
    }

    /**
     * Restores the stored center, falling back to the default strings; a stored value that is not
     * a number makes parseDouble throw. The zoom starts at 8 and is held between 6.5 and 11, with
     * rotation and overlooking gestures off.
     */
    private void initMapView() {
        mapView = findViewById(R.id.mapview);
        // 更新Map中心点坐标和缩放大小的Builder
        MapStatus.Builder builder = new MapStatus.Builder();
        String lat = appShareStore.getString(ParamConst.MAP_CENTER_LAT, ParamConst.DEFAULT_CENTER_LAT);
        String lng = appShareStore.getString(ParamConst.MAP_CENTER_LNG, ParamConst.DEFAULT_CENTER_LNG);
        builder.target(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng))).zoom(8f);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        mapView.getMap().setMaxAndMinZoomLevel(11.f, 6.5f);
        UiSettings mUiSettings = mapView.getMap().getUiSettings();
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setOverlookingGesturesEnabled(false);
        mBaiduMap = mapView.getMap();
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        mBaiduMap.setOnMapClickListener(this);
        mBaiduMap.setOnMarkerClickListener(this);
        mBaiduMap.setOnMapStatusChangeListener(this);
        // The first marker draw is delayed 200 ms; initAllData and loadAirport may also call
        // initMarkers, and each call bumps markerDrawing, so only the loads of whichever call runs
        // last add markers.
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                initMarkers();
            }
        }, 200);

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        // This first client uses the same options as locationToCenter: GPS on and bd09ll
        // coordinates.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        mLocClient.setLocOption(option);
        mLocClient.start();
    }


    /*
     *  只有一个分类时展开它，否则展开保存过的分类
     * */
    private void expandDefaultSection(ArrayList<MultiItemEntity> datas) {
        // A single section is always opened. Otherwise the saved EXPAND_CATEGORY list, one key
        // shared by all users, picks the sections to open. Expanding inserts a section's books
        // below it, so each later adapter position is shifted by the books opened so far in this
        // loop.
        if (datas.size() == 1) {
            SectionBookItem section = (SectionBookItem) datas.get(0);
            if (!section.isExpanded()) {
                mDataAdapter.expand(0, false);
            }
        } else {
            List<String> rightExpandCategory = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.EXPAND_CATEGORY, "[]"), new TypeReference<ArrayList<String>>() {
            });
            if (rightExpandCategory == null) rightExpandCategory = new ArrayList<>();
            SectionBookItem section;
            int size = 0;
            for (int i = 0, j = datas.size(); i < j; i++) {
                section = (SectionBookItem) datas.get(i);
                if (rightExpandCategory.contains(section.bookcategory)) {
                    if (!section.isExpanded()) {
                        // Example: sections X (3 books), Y (2 books) and Z with X and Z saved
                        // expand position 0, then Z at 2 + 3 = 5.
                        mDataAdapter.expand(i + size, false);
                        size += section.getSubItems().size();
                    }
                }
            }
        }
    }

    /*
     *  been used by  searchEt , TextChangedListener
     * */
    private void doSearch() {
        // Empty text restores every section of showDatas, collapsed and then reopened by
        // expandDefaultSection, and refills EfbApp.showBooks with all their books. Other text
        // keeps the sections whose category name contains it, ignoring case, so "bc" matches
        // "ABC"; this method matches on category names only, and EfbApp.showBooks then holds only
        // the kept sections' books.
        if (TextUtils.isEmpty(searchEt.getText().toString())) {
            EfbApp.showBooks.clear();
            ArrayList<String> mCategory = new ArrayList<>();
            for (MultiItemEntity data : showDatas) {
                SectionBookItem section = (SectionBookItem) data;
                // Collapsing first lets expandDefaultSection reopen the saved sections from a
                // known state, since it expands only collapsed ones.
                section.setExpanded(false);
                if (section.getSubItems() != null) {
                    EfbApp.showBooks.addAll(section.getSubItems());
                }
            }
            for (BookItem book : EfbApp.showBooks) {
                if (!mCategory.contains(book.bookcategory)) {
                    mCategory.add(book.bookcategory);
                }
            }
            mDataAdapter.setSection(mCategory);
            mDataAdapter.setSearchVal(null);
            mDataAdapter.setDataList(showDatas);
            expandDefaultSection(showDatas);
        } else {
            ArrayList<String> mCategory = new ArrayList<>();
            ArrayList<MultiItemEntity> tmpData = new ArrayList<>();
            EfbApp.showBooks.clear();
            for (MultiItemEntity entity : showDatas) {
                if (entity instanceof SectionBookItem) {
                    SectionBookItem section = (SectionBookItem) entity;
                    if (section.bookcategory.toLowerCase().contains(searchEt.getText().toString().toLowerCase())) {
                        tmpData.add(entity);
                        section.setExpanded(false);
                        if (!mCategory.contains(section.bookcategory)) {
                            mCategory.add(section.bookcategory);
                        }
                        EfbApp.showBooks.addAll(section.getSubItems());
                    }
                }
            }

            mDataAdapter.setSearchVal(searchEt.getText().toString());
            mDataAdapter.setSection(mCategory);
            mDataAdapter.setDataList(tmpData);
            expandDefaultSection(tmpData);
        }
    }

    /**
     * 暂停界面
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Reloads all data when EfbApp.isBookRefresh was set, then clears the flag; the adapter is
        // notified on each resume so rows redraw from the current shared state.
        if (EfbApp.isBookRefresh) {
            initAllData();
            EfbApp.isBookRefresh = false;
        }

        mDataAdapter.notifyDataSetChanged();
    }

    /**
     * 检查是否到了 更新周期，更新周期内是否下载过
     */
    private void checkNeedPastTime() {
        // Reads the per-user last full download time, whose key puts the username before the
        // constant; zero means never and hides the text. From a fixed start date the loop steps 28
        // days at a time, and needday ends as the step just before the first one at or after now;
        // a download older than needday shows the text with a date derived from that step.
        long downloadTime = appShareStore.getLong(appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER) + ParamConst.LAST_DOWNLOAD_ALL_TIME, 0L);
        if (0L == downloadTime) {
            pastTimeTv.setVisibility(View.GONE);
            return;
        }

        try {
            Date start = DateUtil.DATE_FORMAT.parse("2019-04-25");
            Date currentDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            Date needday = null;
            do {
                needday = cal.getTime();
                cal.add(Calendar.DATE, 28);
            }
            while (cal.getTime().getTime() < currentDate.getTime());
            if (0L != downloadTime && downloadTime < needday.getTime()) {
                pastTimeTv.setVisibility(View.VISIBLE);
                String mDate = DateUtil.DATE_FORMAT.format(new Date(needday.getTime() - 24 * 3600));
                pastTimeTv.setText(String.format("%s\n国内公共仪表航图已过期", mDate));
            }
        } catch (ParseException e) {
            Logger.e(ParamConst.APP_TAG, e.getMessage());
        }
    }


    /**
     * Returns false only when an expired term is shown, which initShowDataList uses to hide the
     * list. It acts only with exactly two terms, on the hangtu tab or the marker view with books.
     * Terms compare as strings: with current "2004", showBookTerm "2005" shows the
     * not-yet-effective text and returns true, while "2003" shows the expired text and returns
     * false; equal terms or an empty current term return true with the text hidden.
     */
    private boolean showPastTime() {
        pastTimeTv.setVisibility(View.GONE);
        Logger.i(ParamConst.APP_TAG, "showPastTime--------");
        if (bookTerms.size() != 2) return true;
        if (showTabIndex == 1 || (showTabIndex == -1 && !markerBooks.isEmpty())) {
            String currentTerm = getCurrentTerm();
            if (TextUtils.isEmpty(currentTerm)) return true;
            if (TextUtils.equals(currentTerm, showBookTerm)) return true;
            if (showBookTerm.compareTo(currentTerm) > 0) {
                pastTimeTv.setVisibility(View.VISIBLE);
                pastTimeTv.setText("当前资料尚未生效");

            } else {
                pastTimeTv.setVisibility(View.VISIBLE);
                pastTimeTv.setText("当期资料已过期");
                return false;
            }
        }

        return true;
    }

    /*
     * 28天一个周期，每年13期
     * */
    private String getCurrentTerm() {
        // Steps 28 days from a fixed start until a step passes now, recording each step as
        // yyyyMMdd; lastDate is the step before the one that passed now, and its index picks the
        // code. A code joins digits 3 and 4 of that step's year with a two-digit number that
        // follows the list index: index 0 gives 01, 8 gives 09, 12 gives 13 and 13 starts again at
        // 01, so the number does not reset with the calendar year.
        String data = "";
        Date date = DateUtil.getString("yyyy-MM-dd", "2020-01-02");
        if (date != null) {
            Date lastDate = null;
            boolean needLoop = true;
            ArrayList<String> termDates = new ArrayList<>();
            while (needLoop) {
                Date tmp = DateUtil.goToDayChange(28, date);
                termDates.add(DateUtil.getString("yyyyMMdd", tmp));
                lastDate = date;
                date = tmp;
                if (date.getTime() > new Date().getTime()) needLoop = false;
            }
            int lastI = termDates.indexOf(DateUtil.getString("yyyyMMdd", lastDate));
            ArrayList<String> termNumbers = new ArrayList<>();
            for (int i = 0; i < termDates.size(); i++) {
                int termNumber = (i + 1) % 13;
                if (termNumber == 0) termNumber = 13;
                String mDate = "";
                if (termNumber < 10) {
                    mDate = termDates.get(i).substring(2, 4) + "0" + termNumber;
                }
                if (termNumber >= 10) {
                    mDate = termDates.get(i).substring(2, 4) + termNumber;
                }
                termNumbers.add(mDate);
            }
            data = termNumbers.get(lastI);
        }
        return data;
    }


    /*
     *  航图，手册生效日 ：   "yyyyMMdd"
     * */
    private String getCurrentDataV() {
        // Finds the first table date not before today, comparing yyyyMMdd strings, and returns the
        // code at the same index of the second table; when every date is earlier, index 0 is used.
        // Both tables hold 28 entries and must stay parallel.
        String currentDate = DateUtil.getStringDate("yyyyMMdd");
        /// 1912 ,1913
        String serverDate[] = {"20191205", "20200102", "20200130", "20200227", "20200326", "20200423"
                , "20200521", "20200618", "20200716", "20200813", "20200910", "20201008"
                , "20201105", "20201203", "20201231", "20210128", "20210225", "20210325"
                , "20210422", "20210520", "20210617", "20210715", "20210812", "20210909"
                , "20211007", "2021104", "20211202", "20211230"};
        int index = 0;
        for (; index < serverDate.length; index++) {
            if (serverDate[index].compareTo(currentDate) >= 0) break;
        }
        if (index >= serverDate.length) index = 0;

        String shortDate[] = {"1912", "1913", "2001", "2002", "2003", "2004", "2005", "2006"
                , "2007", "2008", "2009"
                , "2010", "2011", "2012", "2013", "2101", "2102", "2103", "2104", "2105", "2106", "2107", "2108"
                , "2109", "2110", "2111", "2112", "2113"};
        if (index < shortDate.length) {
            return shortDate[index];
        }
        return null;
    }

    /**
     * Stops the location client held now, turns off the location layer and the custom style,
     * destroys the map view and calls removeAll on OkDownload before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (mLocClient != null) mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        MapView.setMapCustomEnable(false);
        mapView.onDestroy();
        OkDownload.getInstance().removeAll(true);
        super.onDestroy();
    }

    /**
     * Copies assets/customConfigdir/PATH into the app files directory, deleting any older copy
     * first, then points MapView at that copy; an IOException is printed and the path is still
     * set.
     */
    private void setMapCustomFile(Context context, String PATH) {
        FileOutputStream out = null;
        InputStream inputStream = null;
        String moduleName = null;
        try {
            inputStream = context.getAssets().open("customConfigdir/" + PATH);
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);

            moduleName = context.getFilesDir().getAbsolutePath();
            File f = new File(moduleName + "/" + PATH);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            out = new FileOutputStream(f);
            out.write(b);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // 设置自定义样式文件路径
        MapView.setCustomMapStylePath(moduleName + "/" + PATH);

    }

    /**
     * 退出登录
     */
    public void doLogout(View v) {
        // The default user logs out at once; any other user confirms in AlertDialog, and
        // onActivityResult logs out on RESULT_OK.
        if (StringUtils.equals(appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ParamConst.DEFAULT_APP_USER)) {
            logout();
        } else {
            startActivityForResult(new Intent(this, AlertDialog.class)
                    .putExtra("titleIsCancel", false).putExtra("okVal", "退出登录").putExtra("msg", "确认退出登录吗?").putExtra("cancel", true), ParamConst.REQUEST_LOGOUT_CODE);
        }
    }

    /**
     * 进入 我的设置
     *
     * @param v
     */
    public void goMine(View v) {
        // The default user is sent to login instead of the settings; a RESULT_OK from MineActivity
        // refreshes the list rows.
        if (StringUtils.equals(appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ParamConst.DEFAULT_APP_USER)) {
            logout();
        } else {
            open(MineActivity.class, ParamConst.REQUEST_CLEAR_CACHE_CODE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results do nothing for either request.
        if (resultCode != RESULT_OK) return;
        if (requestCode == ParamConst.REQUEST_LOGOUT_CODE) {
            logout();
        }
        if (requestCode == ParamConst.REQUEST_CLEAR_CACHE_CODE) {
            mDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removing the username makes later lookups fall back to DEFAULT_APP_USER; the per-user caches
     * in the store are left, while the shared EfbApp collections are emptied in place. The login
     * screen starts with NEW_TASK and CLEAR_TASK, so no earlier screen stays on the back stack,
     * and this one finishes.
     */
    private void logout() {
        appShareStore.remove(ParamConst.HTTP_USERNAME);
        /// 清除缓存数据
        if (EfbApp.allBookItems != null) EfbApp.allBookItems.clear();
        if (EfbApp.showBooks != null) EfbApp.showBooks.clear();
        if (EfbApp.allDownloadTask != null) EfbApp.allDownloadTask.clear();
        if (EfbApp.allDownloadedIds != null) EfbApp.allDownloadedIds.clear();
        if (EfbApp.airports != null) EfbApp.airports.clear();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 进入下载界面
     *
     * @param v
     */
    public void goDownload(View v) {
        // Opens downloads only when books are loaded; otherwise a toast reports there is nothing
        // to download.
        if (EfbApp.allBookItems == null || EfbApp.allBookItems.isEmpty()) {
            toast("没有需要下载的文件");
        } else {
            hideInput();
            menuV.setVisibility(View.GONE);
            open(DownloadActivity.class);
        }
    }

    /**
     * 底部导航按钮
     *
     * @param v
     */
    public void tabClick(View v) {
        // With the menu open, a tap only closes it. The view's tag is parsed as an int, so it must
        // be numeric. Tag 4 opens favourites in BookDetailActivity when the per-user favourite
        // list has entries, without changing the selected tab; other tags select the tab, rebuild
        // the list and show the panel, and tapping the selected tab does nothing.
        if (menuV.getVisibility() == View.VISIBLE) {
            menuV.setVisibility(View.GONE);
            hideInput();
            return;
        }
        int index = Integer.parseInt(String.valueOf(v.getTag()));
        if (index == 4) { /// 收藏的手册
            List<String> collectBooks = FastJsonUtils.parseObject(appShareStore.getString(ParamConst.SHOUCANG_LIST
                    + appShareStore.getString(ParamConst.HTTP_USERNAME, ParamConst.DEFAULT_APP_USER), ""), new TypeReference<ArrayList<String>>() {
            });
            if (collectBooks == null || collectBooks.isEmpty()) {
                toast("没有收藏的文件");
            } else {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), BookDetailActivity.class);
                intent.putExtra(ParamConst.SHOUCANG_MODE, true);
                startActivity(intent);
            }
        } else {
            if (index == showTabIndex) return;
            if (-1 != showTabIndex) {
                tabNavIvArrs[showTabIndex].setSelected(false);
            }
            showTabIndex = index;
            tabNavIvArrs[index].setSelected(true);
            showListData();
            // Clearing the field after showListData runs doSearch on the fresh sections, so the
            // new tab starts unfiltered.
            searchEt.setText("");
            listContentV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the menu; tabClick, onMapClick and goDownload hide it too.
     */
    public void tabClickSetting(View v) {
        if (menuV.getVisibility() == View.VISIBLE) {
            menuV.setVisibility(View.GONE);
        } else {
            menuV.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * A tap first closes an open menu and stops there. Otherwise the list panel is hidden, the tab
     * cleared and the marker selection dropped; showPastTime then only hides the past-time text,
     * since showTabIndex is -1 and markerBooks is empty.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (menuV.getVisibility() == View.VISIBLE) {
            menuV.setVisibility(View.GONE);
            hideInput();
            return;
        }
        if (listContentV.getVisibility() == View.VISIBLE) {
            hideInput();
            listContentV.setVisibility(View.GONE);
            if (-1 != showTabIndex) {
                tabNavIvArrs[showTabIndex].setSelected(false);
            }
            showTabIndex = -1;
        }
        markerBooks.clear();
        showPastTime();
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    /**
     * Any marker tap first clears the selected tab. Markers without extra info or with enabled
     * false stop there. An enabled marker collects the hangtu books whose bookcategoryid equals
     * its apId, clears the search and shows them through showListData; with no books the list is
     * not rebuilt. Every path returns false, so the tap is not reported as consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (-1 != showTabIndex) {
            tabNavIvArrs[showTabIndex].setSelected(false);
        }
        showTabIndex = -1;
        Bundle extraInfo = marker.getExtraInfo();
        if (extraInfo == null) return false;
        if (!extraInfo.getBoolean("enabled")) return false;
        int apId = extraInfo.getInt("apId");
        if (markerBooks == null) {
            markerBooks = new ArrayList<>();
        } else {
            markerBooks.clear();
        }
        for (BookItem book : hangtuBooks) {
            if (book.bookcategoryid == apId) {
                markerBooks.add(book);
            }
        }
        searchEt.setText("");
        if (!markerBooks.isEmpty()) {
            if (listContentV.getVisibility() == View.GONE) {
                listContentV.setVisibility(View.VISIBLE);
            }
            showListData();
        } else {
            return false;
        }
        return false;
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {
    }

    /*
     *  根据缩放级别切换marker大小和文字显示
     * */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Three bands: zoom up to 6.5 draws half-size icons without names, above 6.5 up to 8.7
        // full icons without names, above 8.7 full icons with names. Markers are redrawn only on
        // entering a band: from 8 to 9.2 sets showMarkerText and redraws, then 9.2 to 10 returns
        // at once. With the minimum zoom at 6.5, the first band is reached only at that level;
        // nothing is drawn until airports are loaded.
        if (EfbApp.airports == null) return;
        Logger.i(ParamConst.APP_TAG, "mapStatus.zoom is " + mapStatus.zoom + " showMarkerText is " + showMarkerText + " --- minZoom is  " + minZoom);
        if (mapStatus.zoom <= 6.5f) {
            if (minZoom) return;
            minZoom = true;
            showMarkerText = false;
            initMarkers();
        } else if (mapStatus.zoom <= 8.7f) {
            if (!showMarkerText && !minZoom) return;
            showMarkerText = false;
            minZoom = false;
            initMarkers();
        } else if (mapStatus.zoom > 8.7f) {
            if (showMarkerText) return;
            minZoom = false;
            showMarkerText = true;
            initMarkers();
        }
    }

    /**
     * Removes the current overlays, then builds one marker view per airport from the map_marker
     * layout, showing the Chinese name and, when present, the English name on a second line while
     * showMarkerText is set. The marker itself is made in the load callback.
     */
    private void initMarkers() {
        Logger.i(ParamConst.APP_TAG, "zoom is " + mapView.getMap().getMapStatus().zoom);
        if (allMarkers != null) {
            for (Overlay m : allMarkers) {
                m.remove();
            }
            allMarkers.clear();
        }
        final int drawing = ++markerDrawing;

        // The counter is bumped before this check, so even a call without airports makes pending
        // loads of earlier calls drop their results.
        if (EfbApp.airports == null) return;
        int len = EfbApp.airports.size();
        for (int i = 0; i < len; i++) {
            final JSONObject airport = EfbApp.airports.getJSONObject(i);
            final View markerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.map_marker, null);
            ImageView markerImageview=markerView.findViewById(R.id.marker_iv);
            TextView markerTextview = markerView.findViewById(R.id.marker_tv);
            if (showMarkerText) {
                markerTextview.setVisibility(View.VISIBLE);
                markerTextview.setText(airport.getString("airportcnname") + (TextUtils.isEmpty(airport.getString("airportenname")) ? "" : ("\n" + airport.getString("airportenname"))));
            } else {
                markerTextview.setVisibility(View.GONE);
            }
            // The icon loads asynchronously and the marker is added only in this callback.
            // allMarkers therefore fills after initMarkers returns, in the order loads complete,
            // and only from the latest call.
            Glide.with(getApplicationContext()).load(EfbApp.airports.getJSONObject(i).getString("iconurl")).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new BitmapImageViewTarget(markerImageview) {

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                    if (drawing != markerDrawing) return;
                    // Disabled airports are drawn grey through tintBitmap but still placed;
                    // onMarkerClick later ignores them.
                    if (!airport.getBooleanValue("enabled")) {
                        resource = tintBitmap(resource, Color.parseColor("#ACACAC"));
                    }
                    // minZoom is read when the icon arrives, not when initMarkers ran.
                    if (minZoom) {
                        // super.onResourceReady puts the bitmap into markerImageview, which must
                        // happen before fromView renders markerView into the marker icon.
                        super.onResourceReady(scaleBitmap(resource, 0.5f), glideAnimation);
                    } else {
                        super.onResourceReady(resource, glideAnimation);
                    }
                    // locationx is used as latitude and locationy as longitude.
                    LatLng apLatLng = new LatLng(airport.getDouble("locationx"), airport.getDouble("locationy"));
                    // 添加标注
                    Bundle extraInfo = new Bundle();
                    // apId and enabled are the values onMarkerClick reads back.
                    extraInfo.putInt("apId", airport.getIntValue("airportid"));
                    extraInfo.putBoolean("enabled", airport.getBooleanValue("enabled"));
                    MarkerOptions option = new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(apLatLng)
                            .extraInfo(extraInfo)
                            .icon(BitmapDescriptorFactory.fromView(markerView));
                    allMarkers.add(mapView.getMap().addOverlay(option));
                }
            });

        }

    }

    /**
     * Scales both sides by ratio through a matrix; 0.5 turns a 64 by 48 icon into 32 by 24. A null
     * input returns null.
     */
    private Bitmap scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        return newBM;
    }

    /**
     * Draws the bitmap with saturation 0 into a new bitmap of the same size; RGB_565 has no alpha
     * channel, so the result has no transparency. A null input is returned unchanged.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        if (bmpOriginal != null) {
            Paint paint = new Paint();

            int width = bmpOriginal.getWidth();
            int height = bmpOriginal.getHeight();
            Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bmpGrayscale);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            canvas.drawBitmap(bmpOriginal, 0, 0, paint);

            return bmpGrayscale;
        }

        return bmpOriginal;
    }

    /**
     * SRC_IN keeps each pixel's alpha and replaces its colour with the given one, so an icon keeps
     * its shape while turning a flat colour; the result is a new bitmap of the same size and
     * config.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }

        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return newBitmap;
    }

    public void emptyClick(View v) {

    }

}
