/*
 * Application subclass that builds the app's shared objects once per process start. onCreate opens
 * two private preference files, one for recent-visit data and one for downloaded files, and
 * creates one cookie store and one UrlMap whose URLs are still empty. It also sets the video
 * player keys, initialises the image loader with default settings and creates an image cache.
 * Other components get these objects through the getters, which return the same instances made in
 * onCreate and return null before it runs. The class also defines the shared integer codes and
 * string keys.
 */
package com.android.zonekey.eclassroom.eclassroom.App;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.zonekey.eclassroom.eclassroom.bean.UrlMap;
import com.android.zonekey.eclassroom.eclassroom.util.ImageCache;
import com.android.zonekey.eclassroom.eclassroom.util.PreferencesCookieStore;
import com.baidu.cyberplayer.core.BVideoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {

    /**
     * Shared status code constant, so every place that checks a result compares against one
     * definition.
     */
    public static final int SUCCESS = 200;

    public static final int GET_POSITION = 1;
    public static final int GRADE_SUCCESS = 101;
    public static final int SUBJECT_SUCCESS = 102;
    public static final int TYPE_SUCCESS = 103;
    public static final int SCHOOL_SUCCESS = 104;

    /**
     * String keys are kept as constants so every reader and writer of a stored value uses the same
     * spelling.
     */
    public static final String IS_LOGIN = "is_login";
    public static final String AUTO_LOGIN = "auto_login";
    public static final String REMEMBERME = "rememberMe";

    public static final String LOGINNAME = "loginname";
    public static final String LOGIN_IP = "loginip";
    public static final String LOGIN_PASSWORD = "loginpassword";

    public static final String PICTUREURL = "pictureURL";
    public static final String NAME = "name";
    public static final String SCHOOLNAME = "schoolname";
    public static final String DEPTNAME = "deptName";
    public static final String DOMAIN = "domain";
    public static final String JSESSIONID = "JSESSIONID";
    public static final String LOCALLCODE = "localcode";
    public static final String FROMDOMAIN = "from_domain";
    public static final String FROMCODE = "from_code";
    public static final String REGIONCODE = "regioncode";
    public static final String SCHOOLCODE = "schoolcode";
    public static final String SCHOOLREGION = "schoolregion";
    public static final String VISITOR = "visitor";

    public static final String SELECTED_ID = "selected_id";
    public static final String SELECTED_TYPE = "selected_type";

    public static final String SOURCE_ID = "source_id";
    public static final String SOURCE_NAME = "source_name";
    public static final String SOURCE_NAME_TYPE = "source_name_type";
    public static final String SOURCE_TYPE = "source_type";
    public static final String SOURCE_LIVE_TYPE = "source_live_type";
    public static final String SOURCE_CURRENT_TIME = "source_current_time";
    public static final String SOURCE_STATUS = "source_status";
    public static final String PARAM = "param";
    public static final String SUBJECT = "subject";

    /**
     * Static, so one value is shared by all components in the process and is not tied to an App
     * instance.
     */
    public static long startPlay;
    public static long endPlay;

    /**
     * Assigned at the end of onCreate, so it is null until onCreate has finished.
     */
    public ImageCache imageCache;

    private SharedPreferences preferences;
    private SharedPreferences downFileCache;

    //最近访问缓存键值
    public final static String DATA_CACHE = "data_cache";
    //已下载文件缓存键值
    public final static String DOWN_FILE_CACHE = "down_file_cache";

    private PreferencesCookieStore preferencesCookieStore;
    private UrlMap urlMap;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the two files by name; asking again with the same name gives back the same
        // preference file, so the getters and any direct lookups see the same data.
        preferences = getSharedPreferences(DATA_CACHE, MODE_PRIVATE);
        downFileCache = getSharedPreferences(DOWN_FILE_CACHE, MODE_PRIVATE);

        preferencesCookieStore = new PreferencesCookieStore(this);
        // Every URL field starts null; the UrlMap setters must run before any endpoint is read.
        urlMap = new UrlMap();

        // 百度云播放器 AK/SK
        BVideoView.setAKSK("YOUR_BAIDU_ACCESS_KEY", "YOUR_BAIDU_SECRET_KEY");

        // Get singleton instance of ImageLoader
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Create default configuration for ImageLoader
        // Initialize ImageLoader with configuration. Do it once.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        // ImageLoader is a process-wide singleton meant to be set up once, and
        // Application.onCreate runs once per process, which gives that guarantee.
        imageLoader.init(config);

        imageCache = new ImageCache(this);

    }

    /**
     * Returns the data-cache preference file opened in onCreate.
     */
    public SharedPreferences getDataCache() {
        return preferences;
    }

    public SharedPreferences getDownFileCache() {
        return downFileCache;
    }

    /**
     * Returns the one cookie store built in onCreate, so all callers share the same cookie state.
     */
    public PreferencesCookieStore getCookieStore() {
        return preferencesCookieStore;
    }

    /**
     * Returns the single shared UrlMap, so the URLs one caller sets are seen by all the others.
     */
    public UrlMap getUrlMap() {
        return urlMap;
    }
}
