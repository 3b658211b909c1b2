/*
 * Runs an in-app browser that turns typed text into an address or a web search, loads it in a
 * WebView and catches the video links the page navigates to or finishes on. A link to a video file
 * goes through sourceVideo to the download dialog in mDialogDownloader. Any other captured link is
 * fetched in the background by HtmlLoader, whose text is scanned for quoted .mp4 links; if none
 * turn up after a second try with a desktop agent, a remembered .m3u8 address is fetched by
 * M3u8Loader. Results that arrive while the activity is stopped are parked in the static mDialog
 * and mDialogAdvance flags and replayed in onResume, because active is true only between onStart
 * and onStop.
 */
package epic.video.downloader.videodownloader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import epic.video.downloader.R;
import epic.video.downloader.activities.DownloadActivity;
import epic.video.downloader.videodownloader.fragments.VideoDownloderDialogFragment;
import epic.video.downloader.videodownloader.fragments.mp4Searcher;
import epic.video.downloader.videodownloader.modal.downloadinfo;
import epic.video.downloader.videodownloader.utils.TextUtil;
import epic.video.downloader.videodownloader.utils.UrlUtil;
import epic.video.downloader.videodownloader.utils.VideoCatcherScript;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lint suppression covers the call in loadWebView that registers this activity with the page's
 * scripts under the name "set".
 */
@SuppressLint("AddJavascriptInterface")
public class MainActivityVideoDownloder extends AppCompatActivity {

    /**
     * Request code for the storage permission request made at the end of onCreate, matched again
     * in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Static, so it is shared by every instance of the activity and outlives any single one for
     * the life of the process.
     */
    public static ArrayList<Long> downloadid =new ArrayList<Long>();
    public static String filepath="";
    /**
     * Set when the .mp4 search finishes while the activity is stopped; onResume clears it and then
     * opens the mp4Searcher dialog.
     */
    static boolean mDialog=false;
    /**
     * Set when the playlist parse finishes while the activity is stopped; onResume clears it and
     * then runs mDialogAdvance.
     */
    static boolean mDialogAdvance=false;
    /**
     * True between onStart and onStop; the loaders read it to choose between opening a dialog now
     * and parking the result in a flag.
     */
    static boolean active = false;
    /**
     * Non-cancelable "Loading ..." dialog shown by sourceVideo before a background fetch; a
     * finished loader or mDialogAdvance dismisses it.
     */
    ProgressDialog prgDialog;
    public WebView webo;
    /**
     * Last text taken from the search field, rewritten into a full address or a search query
     * before it is loaded.
     */
    private String url;
    private ProgressBar sprogress;
    Button cleartext;
    EditText search;
    LinearLayout linClose;
    LinearLayout linMessage;

    private Activity activity;
    private Context context;

    LinearLayout bottomBar;
    ImageButton back,home,next;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_downloader_main_activity);

        // Kept as fields so the anonymous listeners can reach the activity; context is the one
        // used to start DownloadActivity.
        context =this;
        activity = this;

        linMessage =findViewById(R.id.linMessage);
        linClose =findViewById(R.id.linClose);

        linClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                linMessage.setVisibility(View.GONE);

            }
        });

        // Because it is not cancelable, the user cannot dismiss it with back; only the loader code
        // closes it.
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        FloatingActionButton fab =  findViewById(R.id.fab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomBar= findViewById(R.id.bottomBar);
        back = findViewById(R.id.browserback);
        home = findViewById(R.id.browserhome);
        next = findViewById(R.id.browsernext);

        // 0.7 alpha marks back and forward as unavailable until onProgressChanged finds history in
        // that direction.
        back.setAlpha(0.7f);
        next.setAlpha(0.7f);

        // First-run setup keyed by "isFistTime", spelled the same way where it is read and where
        // it is written. On API 23 and up it creates the download folder under external storage
        // and stores its path under pref_dir; any exception is swallowed and leaves pref_dir
        // unset. The flag is cleared either way, so this block never runs again.
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.pref_appname), MODE_PRIVATE);
        boolean isFirstTime = prefs.getBoolean("isFistTime", true);
        if (isFirstTime) {
            String folderName = getResources().getString(R.string.foldername);
            SharedPreferences.Editor edit = prefs.edit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    String dir = Environment.getExternalStorageDirectory() + File.separator + folderName;
                    if (!new File(dir).exists()) {
                        // mkdir creates only the last folder, so this works only when the external
                        // storage root already exists.
                        new File(dir).mkdir();
                    }
                    edit.putString(getResources().getString(R.string.pref_dir), dir);
                } catch (Exception localException) {

                }
            }
            edit.putBoolean("isFistTime", false);
            edit.putBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
            edit.apply();
        }

        search = toolbar.findViewById(R.id.myEditText);
        // The keyboard action on the address field decides between a web search and a direct
        // address.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

                url = view.getText().toString();

                String temp = TextUtil.findMatch(url,"((http(s)?://)?(.+?\\.)?[^\\s]+\\.[A-Za-z]{1,7}(/)?)");
                if(temp.isEmpty()){
                    if(!url.isEmpty()){
                        url = "https://www.google.com/search?q=" + Uri.encode(url).replace("%20","+");
                        search.setText(url);
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        loadWebView(url);
                    }
                }else{
                    // The test looks for "http" anywhere in the text, so any input containing it
                    // is used exactly as typed.
                    if(!url.contains("http")) {
                        url = "http://" + url;
                    }
                    View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    loadWebView(url);
                }

                // Returning false does not consume the action, so the editor's default handling
                // still runs after the page load starts.
                return false;
            }
        });

        sprogress = findViewById(R.id.sprogress);
        cleartext=findViewById(R.id.cleartext);

        // Clear empties the field and stops any page still loading; an exception from stopLoading
        // is caught and ignored.
        cleartext.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                search.setText("");

                try{
                    webo.stopLoading();
                }catch (Exception e){
                    e.getMessage();
                }

            }
        });

        sprogress.setProgress(0);
        sprogress.setMax(100);


        webo = findViewById(R.id.webView);
        // The floating button copies the current page address to the clipboard and then opens a
        // fresh mp4Searcher dialog through searcher. The dialog can read the address back from
        // there.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", webo.getUrl());
                clipboard.setPrimaryClip(clip);

                searcher();

            }
        });

        // Back and forward move only when the WebView has history in that direction; otherwise a
        // tap does nothing.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(webo.canGoBack()) {
                    webo.goBack();
                }
            }

        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webo.canGoForward()) {
                    webo.goForward();
                }
            }
        });

        // Home reloads the WebView through loadWebView with an empty address and clears the field.
        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadWebView("");
                search.setText("");

            }

        });

        // Storage access is requested at runtime only on API 23 and up, and only when either of
        // the two permissions is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}))//Here Asking For Permission
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE

                        }, PERMISSION_REQUEST_CODE);
            }
        }

    }


    /**
     * Returns false at the first permission that is not granted. It returns true below API 23,
     * when context or permissions is null, and for an empty list.
     */
    public static boolean hasPermissions(Context context, String... permissions) {


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {

                    return false;
                }
            }
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code and 6282 are handled; any other code falls through the
        // switch untouched.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int per = grantResults[1];

                }


                break;
            case 6282:
                // PermissionHelper asks through this activity; its answer belongs to the download
                // dialog.
                Fragment downloader = getSupportFragmentManager().findFragmentByTag("fragment_downloader");
                // mp4Seacher also shows its dialog under the "fragment_downloader" tag, so
                // whichever dialog holds that tag receives the forwarded result.
                if (downloader != null) {
                    downloader.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    /**
     * Sets up the WebView's settings, download listener and both clients, then loads the address.
     * Every call builds new client objects and replaces the earlier ones, so calling it again for
     * each search is how the rules below are kept in force.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "WrongConstant"})
    public void loadWebView(String url) {

        webo.setVisibility(View.VISIBLE);
        // Showing the WebView also hides the bottom navigation bar.
        bottomBar.setVisibility(View.GONE);

        // On API 17 and lower the WebView reports a fixed mobile browser user agent instead of its
        // default one.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webo.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");

        }

        // Both branches apply the same settings, so this version check does not change what the
        // WebView is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webo.getSettings().setJavaScriptEnabled(true);
            webo.getSettings().setPluginState(WebSettings.PluginState.ON);
            webo.getSettings().setUseWideViewPort(true);
            webo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webo.getSettings().setAllowFileAccess(true);
            webo.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webo.getSettings().setSupportZoom(true);
            webo.getSettings().setBuiltInZoomControls(true);
            // With no HTTP cache and the app cache off, every page and resource is fetched again
            // from the network.
            webo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webo.getSettings().setAppCacheEnabled(false);
            webo.getSettings().setSupportMultipleWindows(true);
        } else {
            webo.getSettings().setJavaScriptEnabled(true);
            webo.getSettings().setPluginState(WebSettings.PluginState.ON);
            webo.getSettings().setUseWideViewPort(true);
            webo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webo.getSettings().setAllowFileAccess(true);
            webo.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webo.getSettings().setSupportZoom(true);
            webo.getSettings().setBuiltInZoomControls(true);
            webo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webo.getSettings().setAppCacheEnabled(false);
            webo.getSettings().setSupportMultipleWindows(true);
        }

        // Hides the on-screen zoom buttons while the built-in pinch zoom turned on above stays
        // active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webo.getSettings().setDisplayZoomControls(false);
        }

        // expose this activity to page scripts as "set"; only from API 17 on is the
        // bridge limited to @JavascriptInterface members instead of every public method
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webo.addJavascriptInterface(this, "set");
        }
        webo.getSettings().setDomStorageEnabled(true);
        webo.getSettings().setAppCacheMaxSize( 8 * 1024 * 1024 ); // 8MB
        webo.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webo.requestFocus(View.FOCUS_DOWN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webo.getSettings().setLoadsImagesAutomatically(true);
        }

        // Called when the WebView meets a response it will not render itself. The file extension
        // is looked up from the MIME type, with an empty string when there is none, and the
        // request is handed to the download dialog marked as coming from "webview".
        webo.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                        long contentLength) {

                String extension=UrlUtil.getExtension(mimeType) !=null ? UrlUtil.getExtension(mimeType):"";
                mDialogDownloader(url,"webview", contentLength,extension,"");


            }
        });

        // Besides moving the progress bar, every progress step refreshes the back and forward
        // buttons: full alpha when history exists, 0.7 when it does not.
        webo.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);

                sprogress.setProgress(newProgress);

                if(webo.canGoBack()) {
                    back.setAlpha(1.0f);
                } else {
                    back.setAlpha(0.7f);
                }

                if(webo.canGoForward()) {
                    next.setAlpha(1.0f);
                } else {
                    next.setAlpha(0.7f);
                }

            }

        });
        webo.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // When the page that finished loading is itself a video address outside youtube.com
            // and googlevideo.com, it is queued for sourceVideo. The string from
            // VideoCatcherScript.getScript() is then loaded into the page after every finished
            // load, and the progress bar is hidden.
            @Override
            public void onPageFinished(WebView webView, String result) {
                super.onPageFinished(webView, result);

                if (!TextUtil.isVideoUrl(result)){
                }else{

                    if(result.contains("youtube.com")||result.contains("googlevideo.com")){
                        //Youtube not support due privacy policy and also Google play agreements
                    }else{
                        // The newest entry goes to index 0, the only one sourceVideo reads; the
                        // list is never trimmed here.
                        info.add(0, new downloadinfo(result, webView.getTitle() != null ? webView.getTitle() : "Unknown",""));
                        sourceVideo(info);
                    }
                }

                webView.loadUrl(VideoCatcherScript.getScript());
                sprogress.setVisibility(View.GONE);

            }

            // Mirrors each new address in the search field and shows the progress bar that
            // onPageFinished hides.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                search.setText(url);
                sprogress.setVisibility(View.VISIBLE);


            }

            // Overload used from API 21 on; it applies the same rules as the string overload
            // below. Returning true cancels the WebView's own navigation and false lets it load.
            // "intent:" links are dropped. Pages on the youtube.com or googlevideo.com hosts are
            // replaced with an inline notice page. Other non-video links load normally. Video
            // links go to sourceVideo instead of loading.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // The result of the base call is ignored; the branches below alone decide the
                // return value.
                super.shouldOverrideUrlLoading(view,request);

                if (request.getUrl().toString().startsWith("intent:")) {
                    return true;
                }

                else if (!TextUtil.isVideoUrl(request.getUrl().toString())) {
                    if(request.getUrl().toString().contains("youtube.com")||request.getUrl().toString().contains("googlevideo.com")){
                        view.loadData("<html><head><title>Youtube Video Not Support due privacy policy and also Google play agreements</title>" +
                                "<body><h1></h1><p> . :)</p></body></head></html>", "text/html", "UTF-8");
                        return true;

                    }else{
                        return false;
                    }
                }
                else{
                    if(request.getUrl().toString().contains("youtube.com")||request.getUrl().toString().contains("googlevideo.com")){
                        //Youtube not support due privacy policy and also Google play agreements
						view.loadData("<html><head><title>Youtube Video Not Support due privacy policy and also Google play agreements</title>" +
								"<body><h1></h1><p> . :)</p></body></head></html>", "text/html", "UTF-8");
						return true;
                    }else{
                        info.add(0, new downloadinfo(request.getUrl().toString(), view.getTitle() != null ? view.getTitle() : "Unknown",""));
                        sourceVideo(info);
                        return true;
                    }
                }
            }

            // Overload for platforms before API 21, taking the address as a string; its branches
            // match the request-based version above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("intent:")) {
                    return true;
                }

                else if (!TextUtil.isVideoUrl(url)) {
                    if(url.contains("youtube.com")||url.contains("googlevideo.com")){
                        view.loadData("<html><head><title>Youtube Video Not Support due privacy policy and also Google play agreements</title>" +
                                "<body><h1></h1><p> . :)</p></body></head></html>", "text/html", "UTF-8");
                        return true;

                    }else{
                        return false;
                    }
                }
                else{
                    if(url.contains("youtube.com")||url.contains("googlevideo.com")){
                        //Youtube not support due privacy policy and also Google play agreements
						view.loadData("<html><head><title>Youtube Video Not Support due privacy policy and also Google play agreements</title>" +
								"<body><h1></h1><p> . :)</p></body></head></html>", "text/html", "UTF-8");
						return true;
                    }else{
                        info.add(0, new downloadinfo(url, view.getTitle() != null ? view.getTitle() : "Unknown",""));
                        sourceVideo(info);
                        return true;
                    }
                }
            }

        });
        webo.loadUrl(url);
    }

    @SuppressLint("WrongConstant")
    void mDialogAdvance() {

        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }

        m3u8list.removeAll(Arrays.asList(null, ""));
        ArrayList<String> m3u8listweb = new ArrayList<>();
        for (int i = 0; i < m3u8list.size(); i++) {
            if (m3u8list.get(i).toLowerCase().startsWith("http")) {
                m3u8listweb.add(m3u8list.get(i));
            }
        }

        // The filtered copy replaces the field, so later readers see only the cleaned list.
        m3u8list = m3u8listweb;

        if (m3u8list.size() > 0) {
            FragmentManager fm = getSupportFragmentManager();

            Bundle bundle = new Bundle();
            ArrayList<String> imagelist = new ArrayList<>();
            ArrayList<String> videolist = new ArrayList<>();

            bundle.putStringArrayList("imagelist", imagelist);
            bundle.putStringArrayList("videolist", videolist);
            bundle.putStringArrayList("m3u8list", m3u8list);
            bundle.putString("desc", "");

        } else {
            String text = "please try Other Link!";
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens the download dialog only if no fragment tagged "fragment_downloader" exists, so a
     * second request is dropped while one dialog is open. It also needs a non-empty address,
     * unless fromWeb is "addnewdownload". size is unboxed by putLong and must not be null; the
     * callers here pass a content length or 1L.
     */
    @SuppressLint("WrongConstant")
    void mDialogDownloader(String weburl,String fromWeb, Long size,String extension,String title) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("fragment_downloader");

        if((!weburl.isEmpty() || fromWeb.equals("addnewdownload")) &&  mFragment==null) {
            VideoDownloderDialogFragment downloaderDialog = new VideoDownloderDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("webadress", weburl);
            bundle.putString("id", "");
            bundle.putString("fromWeb", fromWeb);
            bundle.putLong("size", size);
            bundle.putString("extension", extension);
            bundle.putString("title", title);
            downloaderDialog.setArguments(bundle);
            // show can throw once the activity's state has been saved. The fallback commits an
            // empty transaction allowing state loss and tries once more; if that also fails, a
            // toast tells the user.
            try {

                downloaderDialog.show(fm, "fragment_downloader");

            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    downloaderDialog.show(fm, "fragment_downloader");
                } catch (Exception el) {
                    Toast.makeText(getApplicationContext(), "Can't open the download dialog, please try again!", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Shows the mp4Searcher dialog, passing the found links under "try" only when VIDEO is not
     * empty. It reuses the "fragment_downloader" tag, which keeps mDialogDownloader from opening
     * while it is showing. If both show attempts fail, nothing is reported.
     */
    @SuppressLint("WrongConstant")
    void mp4Seacher() {
        FragmentManager fm = getSupportFragmentManager();
        mp4Searcher mp4Searcher = new mp4Searcher();

        if (VIDEO.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("try", VIDEO);
            mp4Searcher.setArguments(bundle);
        }

        try {

            mp4Searcher.show(fm, "fragment_downloader");

        } catch (Exception e) {
            try {
                fm.beginTransaction().commitAllowingStateLoss();
                mp4Searcher.show(fm, "fragment_downloader");
            } catch (Exception el) {
            }

        }

    }

    /**
     * Back first walks the WebView history. With no history left, the first press arms
     * doubleBackToExitPressedOnce and shows a toast, and a second press within 2000 ms reaches the
     * default handling that closes the activity. The Handler is bound to the main thread's looper,
     * so the reset runs there. Any exception here is swallowed.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        try{

            if(webo.canGoBack()) {
                webo.goBack();
            } else {
                this.doubleBackToExitPressedOnce = true;
                String text = "Please click BACK again to exit";
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }

        }catch (Exception e){
            e.getStackTrace();
        }

    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_downloader_menu_search, menu);

        MenuItem searchMenuItem  = menu.findItem(R.id.searchButton);
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                url = search.getText().toString();

                String temp = TextUtil.findMatch(url,"((http(s)?://)?(.+?\\.)?[^\\s]+\\.[A-Za-z]{1,7}(/)?)");
                if(temp.isEmpty()){
                    if(!url.isEmpty()){
                        url = "https://www.google.com/search?q=" + Uri.encode(url).replace("%20","+");
                        search.setText(url);
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        loadWebView(url);
                    }
                }else{
                    if(!url.contains("http")) {
                        url = "http://" + url;
                    }
                    View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    loadWebView(url);
                }

                return true;
            }
        });

        // Opens the downloads screen as a separate activity.
        MenuItem downloadsMenuItem  = menu.findItem(R.id.downloadsButton);
        downloadsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                startActivity(new Intent(context, DownloadActivity.class));
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Replays results that finished while the activity was stopped. onStart always runs before
     * onResume and sets active, so the check holds here. Each flag is cleared before its dialog is
     * opened, so a result is replayed at most once, with the .mp4 dialog first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (active) {

            if(mDialog){
                mDialog=false;
                mp4Seacher();
            }

            if(mDialogAdvance){
                mDialogAdvance=false;
                mDialogAdvance();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Quoted .mp4 links found by the last HtmlLoader result; each result replaces the whole list.
     */
    ArrayList<String> VIDEO = new ArrayList<>();
    boolean doubleBackToExitPressedOnce = false;
    ArrayList<downloadinfo> info = new ArrayList<downloadinfo>();
    /**
     * Playlist address kept by sourceVideo when the captured link contains ".m3u8", empty
     * otherwise; it is the base for relative playlist entries.
     */
    String m3u8 = "";
    ArrayList<String> m3u8list = new ArrayList<>();
    /**
     * Body of the last response from either loader.
     */
    String HTML;
    /**
     * 0 before the first fetch of a page and 1 during the retry with a desktop agent; every
     * outcome except the retry resets it to 0.
     */
    int nextTry = 0;
    /**
     * Last video address sent to the download dialog; sourceVideo ignores the same address if it
     * arrives again.
     */
    String saved = "";
    /**
     * Last page address handed to runAsync, used the same way to skip refetching one page twice in
     * a row.
     */
    String stored = "";
    /**
     * Address as given to runAsync, before any rewrite, so the retry in HtmlLoader fetches the
     * same page again.
     */
    private String website;
    /**
     * Static and starting at 5; the loaders and sourceVideo raise it only while it differs from 5.
     */
    static int counter = 5;

    public void runAsync(String url, String method, String userAgent){
        this.website = url;
        if(url.contains("vimeo.com")) {
            String videoId = TextUtil.findMatch(url, "(((?!/).)+)$");
            videoId = videoId.contains("?") ? videoId.split("\\?")[0] : videoId;
            url = "https://player.vimeo.com/video/" + videoId + "?title=0&byline=0&portrait=0";
        }

        new HtmlLoader().execute(new String[]{url, method, userAgent});
    }

    /**
     * Shows a fresh mp4Searcher without arguments under its own tag, retrying once after
     * committing pending transactions; a second failure is silent.
     */
    @SuppressLint("WrongConstant")
    public void searcher(){
        FragmentManager fm = getSupportFragmentManager();

        mp4Searcher mp4Searcher = new mp4Searcher();

        try {

            mp4Searcher.show(fm, "fragment_mp4Searcher");

        } catch (Exception e){
            try {
                fm.beginTransaction().commitAllowingStateLoss();
                mp4Searcher.show(fm, "fragment_mp4Searcher");
            }catch (Exception el) {}

        }
    }

    /**
     * Fetches a page on a background thread and scans it for .mp4 links in onPostExecute, which
     * runs on the main thread.
     */
    class HtmlLoader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            StringBuilder retBuff = new StringBuilder("");
            try {
                URL url = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // The method name is upper-cased, so "get" becomes "GET".
                con.setRequestMethod(params[1].toUpperCase()); // optional default is GET
                con.setRequestProperty("User-Agent", params[2]);
                con.setUseCaches(false); // do not use caches
                con.setInstanceFollowRedirects(true);
                // setFollowRedirects is static, so it applies to every HttpURLConnection opened
                // afterwards in the process.
                HttpURLConnection.setFollowRedirects(true);

                int responseCode = con.getResponseCode();

                // With automatic redirects on, a 301, 302 or 303 still seen here is one the
                // connection would not follow itself, such as a switch from http to https. A
                // single hop to its Location is followed by hand, with 5500 ms timeouts and a
                // fixed desktop agent in place of the one passed in.
                boolean redirected = ((responseCode != HttpURLConnection.HTTP_OK) &&
                        ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                                || (responseCode == HttpURLConnection.HTTP_SEE_OTHER)));


                if (redirected) {

                    url = new URL(con.getHeaderField("Location"));
                    con.disconnect();
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod(params[1].toUpperCase()); // optional default is GET
                    con.setReadTimeout(5500);
                    con.setConnectTimeout(5500);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    con.setUseCaches(false); // do not use caches
                    con.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                // Lines are joined with "\n". A failed read returns "" at once; an IOException
                // while connecting leaves the buffer empty, so onPostExecute sees "" in both
                // cases.
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        retBuff.append(inputLine).append("\n");
                    }
                    in.close();

                } catch (Exception ignored) {
                    con.disconnect();
                    return "";
                } finally {
                    con.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return retBuff.toString();
        }


        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HTML = result;
            VIDEO.clear();
            VIDEO = TextUtil.findAllMatches(TextUtil.cleanHtml(HTML),"\"(http([^\"]+)\\.mp4([^\"]+)?)\"");

            if (nextTry==0 && VIDEO.size()==0) {

                nextTry = 1;
                runAsync(website, "get", UrlUtil.getUserAgent("Desktop"));

            } else if (VIDEO.size()>0)  {

                nextTry = 0;

                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }

                if(active){
                    mp4Seacher();
                }else{
                    mDialog= true;
                }

            } else if(m3u8.isEmpty()) {
                nextTry = 0;
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }

            } else {
                nextTry = 0;
                new M3u8Loader().execute(new String[] { m3u8, "get", "" });
            }
        }
    }

    /**
     * Fetches a playlist with a fixed desktop agent, following the same single manual redirect as
     * HtmlLoader. For "post" it sends params[2] as the body and joins the response lines without
     * separators; otherwise it keeps one "\n" per line. It returns "" when reading fails.
     */
    private class M3u8Loader extends AsyncTask<String, String, String>
    {
        @SuppressLint("WrongConstant")
        @Override
        protected String doInBackground(String... params)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            StringBuilder retBuff = new StringBuilder("");
            try
            {
                URL url = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod(params[1].toUpperCase()); // optional default is GET
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                con.setUseCaches(false); // do not use caches
                con.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);

                int responseCode = con.getResponseCode();

                boolean redirected = ((responseCode != HttpURLConnection.HTTP_OK) &&
                        ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                                || (responseCode == HttpURLConnection.HTTP_SEE_OTHER)));


                if (redirected) {

                    url = new URL(con.getHeaderField("Location"));
                    con.disconnect();
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod(params[1].toUpperCase()); // optional default is GET
                    con.setReadTimeout(5500);
                    con.setConnectTimeout(5500);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    con.setUseCaches(false); // do not use caches
                    con.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                if (params[1].toLowerCase().equals("post")){

                    try{
                        con.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();

                        // Get Response
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            retBuff.append(inputLine);
                        }
                        in.close();
                    }catch (Exception EX){
                        con.disconnect();
                        return "";
                    }finally{
                        con.disconnect();
                    }

                }else{
                    try
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        while ((inputLine = in.readLine()) != null)
                        {
                            retBuff.append(inputLine).append("\n");
                        }
                        in.close();
                    }
                    catch (Exception e)
                    {
                        con.disconnect();
                        return "";
                    }
                    finally
                    {
                        con.disconnect();
                    }
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return retBuff.toString();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            HTML = result;
            m3u8list.clear();
            m3u8list = UrlUtil.findM3u8Links(HTML);


            if (m3u8list.size()>0){
                // make relative playlist entries absolute against the playlist's own address
                for(int i = 0; i < m3u8list.size(); i++) {
                    if(!m3u8list.get(i).startsWith("http")){
                        try {
                            m3u8list.set(i, new URL(new URL(m3u8), m3u8list.get(i)).toString());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!m3u8list.get(0).contains(".m3u8")){

                    m3u8list.clear();
                    m3u8list.add(m3u8);

                    if(active){
                        if (counter != 5) {
                            counter++;
                        }
                        mDialogAdvance();
                    }else{
                        mDialogAdvance=true;
                    }

                } else {

                    if(active){
                        if (counter != 5) {
                            counter++;
                        }
                        mDialogAdvance();
                    }else{
                        mDialogAdvance=true;
                    }
                }

            } else {
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
            }
        }
    }

    /**
     * Reads only the first entry and ignores it when its address is empty or equals the last one
     * sent. A video address goes straight to the download dialog with a size of 1 and the page
     * title, and clears m3u8. Any other entry whose original page differs from stored keeps its
     * address as m3u8 when it contains ".m3u8". It then shows the loading dialog and fetches that
     * page with a mobile agent; exceptions there are swallowed.
     */
    void sourceVideo(ArrayList<downloadinfo> arraydata) {

        if (!saved.equals(arraydata.get(0).getUrl()) && (!arraydata.get(0).getUrl().isEmpty())) {
            if (TextUtil.isVideoUrl(arraydata.get(0).getUrl())) {
                saved = arraydata.get(0).getUrl();
                m3u8 = "";
                if (counter != 5) {
                    counter++;
                }
                mDialogDownloader(saved,"",1L,"",arraydata.get(0).getTitle());
            }else if(!stored.equals(arraydata.get(0).getOriginal_url())){

                stored = arraydata.get(0).getOriginal_url();
                m3u8 = arraydata.get(0).getUrl().contains(".m3u8") ? arraydata.get(0).getUrl() : "";

                try {
                    prgDialog.setMessage("Loading ...");
                    prgDialog.show();

                    runAsync(stored, "get", UrlUtil.getUserAgent("mobile"));

                }catch (Exception ExHtml){}

            }
        }
    }

}
