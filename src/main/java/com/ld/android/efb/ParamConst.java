/*
 * Holds app-wide constants: shared-preference keys, the default map centre, Glide cache settings,
 * request and message codes, HTTP parameter names, endpoint URLs and progress texts. Each endpoint
 * is built from ONLINE_URL by putting a path in place of its %s.
 */
package com.ld.android.efb;

public interface ParamConst {
    String APP_TAG = "efbApp";
    String DEVICE_ID = "deviceid";
    String DEFAULT_HTTP_DOMAIN = "https://api.app-service.example/interface/%s";
    String DEBUG_URL = "http://203.0.113.10/interface/%s";
    /**
     * Read once, when the interface is initialised, from the "efb.server" system property. The URL
     * constants below are computed from it at that moment, so setting the property later has no
     * effect on them.
     */
    String ONLINE_URL = System.getProperty("efb.server", "https://api.app-service.example/interface/%s");
    String MAP_CENTER_LNG = "sp_user_lng";
    String MAP_CENTER_LAT = "sp_user_lat";
    String GLIDE_CARCH_DIR = "image_catch";
    int GLIDE_CATCH_SIZE = 150000000;
    boolean DEBUG = false;
    String DEFAULT_CENTER_LNG = "118.934472";
    String DEFAULT_CENTER_LAT = "34.207411";
    /**
     * EfbApp.onCreate reads the stored JSON list of downloaded books under this key.
     */
    String DOWNLOAD_BOOK_ID = "downloadBookItems";
    String ALL_BOOKS = "allBooks";
    String ALL_AIRPORTS = "allAirports";
    String EXPAND_CATEGORY = "expandCategory";
    String OPEN_BOOK_DETAIL = "openBookDetail";
    /**
     * EfbApp.doUpdate writes System.currentTimeMillis() under this key before each update request.
     */
    String LAST_CHECK_UPDATE_TIME = "lastCheckUpdateTime";
    String HANGTU_CATEGORY = "航图";
    String SHOUCE_CATEGORY = "手册";
    String TONGZHI_CATEGORY = "通知";
    String JCD_CATEGORY = "检查单";

    String LAST_DOWNLOAD_ALL_TIME = "lastDownloadAllTime";

    String LOGIN_RECORD = "loginRecords";


    String COMMON_TERM = "0";//0为普通项，1为收藏项
    String SHOUCANG_MODE = "shoucangmode";
    String SHOUCANG_LIST = "shoucangList";

    String FORCE_UPDATE_INFO_VAL = "updateInfoVal";
    String UPDATE_APP_NAME = "updateEfb";
    /**
     * Matches a 3–4 digit prefix, a dash and 8, 7 or 5 digits, or else a bare run of 7 to 12
     * digits. For example, "010-12345678" fits the first branch and "1234567" fits the last.
     */
    String TEL_PATTERN = "\\d{3,4}-\\d{8}|\\d{3,4}-\\d{7}|\\d{3,4}-\\d{5}|\\d{7,12}";

    String DEFAULT_APP_USER = "anonymous";


    String LOGIN_USERINFO = "loginUserInfo";
    /**
     * Request codes are distinct from one another within this group.
     */
    int REQUEST_RESET_PWD_CODE = 100;
    int REQUEST_REG_CODE = 101;
    int REQUEST_LOGOUT_CODE = 102;
    int REQUEST_CANCEL_DOWNLOAD_CODE = 104;
    int REQUEST_PRIVACY_CODE = 105;
    int REQUEST_CLEAR_CACHE_CODE = 106;
    int REQUEST_WRITE_EXTERNAL_CODE = 107;

    /**
     * These Message.what values equal two request codes above, but they are used as Handler
     * message codes, so the two sets do not collide.
     */
    int MSG_WHAT_UPDATE_TOAST = 100;
    int MSG_WHAT_NEED_UPDATE = 101;


    //http接口所使用参数
    String HTTP_DEVICE = "device";
    String HTTP_USERNAME = "appuser";
    String HTTP_PWD = "pwd";
    String HTTP_REG_USERNAME = "mobile";
    String HTTP_REG_CODE = "code";
    String HTTP_VERSION_MARK = "versionmark";

    //    网络参数
    String LOGIN_URL = String.format(ONLINE_URL, "login.ashx");


    /**
     * The query string is part of the format argument, so it ends up after "interface/" in the
     * final URL.
     */
    String UPDATE_URL = String.format(ONLINE_URL, "get_last_appversion.ashx?platform=android");
    String AIRPORT_URL = String.format(ONLINE_URL, "get_airports.ashx");
    String BOOKS_URL = String.format(ONLINE_URL, "v2/get_books.ashx");
    String RESET_PWD_URL = String.format(ONLINE_URL, "reset_password.ashx");
    String SEND_SMS_CODE_URL = String.format(ONLINE_URL, "send_register_code.ashx");
    String REGISTER_URL = String.format(ONLINE_URL, "register.ashx");

    //    文字提示
    String UPLOADING_TXT = "正在上传图片...";
    String LOADING_TXT = "正在加载中...";
    String NET_REQUEST_TXT = "正在请求网络...";
    String LOGIN_TXT = "正在登录...";
    String REGISTER_TXT = "正在注册...";
    String GET_CODE_TXT = "正在获取验证码...";
    String AUTH_TXT = "正在提交认证信息...";

}
