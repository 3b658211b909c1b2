/*
 * Lets the user pull .mp4 links out of a web page and pick one to download. When the view is
 * built, the address field is prefilled from the clipboard, and runAsync starts a background fetch
 * of the page, first rewriting Vimeo addresses to the player page. The fetch thread passes the
 * page text to mHandler as a what 0 message. ResultHandler scans that text for quoted http strings
 * containing .mp4, retries once with a desktop user agent when none turn up, and otherwise shows
 * the list or a toast. Results that arrive while the fragment is stopped are held in the static
 * active and mDialog flags and shown in onResume. Tapping a row closes this dialog and opens
 * VideoDownloderDialogFragment with the cleaned link.
 */
package epic.video.downloader.videodownloader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.video.downloader.R;
import epic.video.downloader.videodownloader.utils.TextUtil;
import epic.video.downloader.videodownloader.utils.UrlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class mp4Searcher extends DialogFragment {
    /**
     * Static, so it is shared by every instance: true between onStart and onStop, and read by
     * ResultHandler to decide whether the list can be drawn now.
     */
    static boolean active = false;
    /**
     * Static flag set when links arrive while active is false; onResume clears it and draws the
     * list.
     */
    static boolean mDialog = false;
    String URL_TARGET;
    EditText editurltagret;
    LinearLayout groupurltarget, grouprecycler, inBlankView;
    TextView header, btnCancel;
    RecyclerView recycler_Searcher;
    /**
     * Links to show, replaced wholesale by either the "try" argument or each regex scan; the
     * adapter gets this same list object.
     */
    ArrayList<String> VIDEO = new ArrayList<>();
    String HTML;
    /**
     * Address as typed, before the Vimeo rewrite, so the desktop retry can pass it back through
     * runAsync and get the same rewrite.
     */
    String website;
    ProgressDialog prgDialog;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the fragment, and handleMessage runs there rather than on the fetch thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new ResultHandler();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        try {
            // requestFeature only works before content is set on the window, so a failure here is
            // swallowed and the dialog just keeps its title area.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {

        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_downloader_dialog_video_links, container, false);

        editurltagret = v.findViewById(R.id.editurltagret);
        groupurltarget = v.findViewById(R.id.groupurltarget);
        grouprecycler = v.findViewById(R.id.grouprecyler);
        inBlankView = v.findViewById(R.id.inBlankView);
        prgDialog = new ProgressDialog(getActivity());
        // Not cancelable by the user; only the paths in ResultHandler dismiss it, so each started
        // fetch must end in a what 0 message.
        prgDialog.setCancelable(false);


        header = v.findViewById(R.id.header);
        recycler_Searcher = v.findViewById(R.id.my_recycler_Searcher);

        editurltagret.setOnEditorActionListener(new EditorActionHandler());


        btnCancel = v.findViewById(R.id.btncancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        Bundle bundle = getArguments();
        // Links passed in under "try" are shown at once, and the clipboard fetch below can still
        // run and later replace them.
        if (bundle != null && bundle.containsKey("try")) {
            VIDEO = bundle.getStringArrayList("try");
            updateUI();
        }


        // The field is prefilled and, when it holds an address, fetched as soon as the view is
        // built, with no Enter press needed.
        editurltagret.setText(TextUtil.clipboardText(getActivity()));
        URL_TARGET = UrlUtil.findUrl(editurltagret.getText().toString());

        if (!URL_TARGET.isEmpty()) {
            try {
                prgDialog.setMessage("Loading");
                prgDialog.show();
                runAsync(URL_TARGET, "get", UrlUtil.getUserAgent("mobile"));
            } catch (Exception e) {
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (active && mDialog) {
            mDialog = false;
            updateUI();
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
     * Stores the original address, then for a Vimeo address takes the trailing run of characters
     * with no slash as the video id and cuts any query off it; if that run is 12345?share=copy,
     * the request goes to player.vimeo.com/video/12345 with the title, byline and portrait flags
     * set to 0.
     */
    public void runAsync(String url, String method, String mUserAgent) {
        website = url;
        if (url.contains("vimeo.com")) {
            String videoId = TextUtil.findMatch(url, "(((?!/).)+)$");
            if (videoId.contains("?")) {
                videoId = videoId.split("\\?")[0];
            }
            url = "https://player.vimeo.com/video/" + videoId + "?title=0&byline=0&portrait=0";
        }

        // A new task is created per call because an AsyncTask instance can execute only once.
        new async().execute(url, method, mUserAgent);
    }

    class EditorActionHandler implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            URL_TARGET = UrlUtil.findUrl(v.getText().toString());
            if (!URL_TARGET.isEmpty()) {

                try {
                    prgDialog.setMessage("Loading");
                    prgDialog.show();
                    runAsync(URL_TARGET, "get", UrlUtil.getUserAgent("mobile"));
                } catch (Exception e) {
                }

            }

            // Returning false leaves the event unconsumed, so the keyboard's default handling of
            // the action still runs.
            return false;
        }
    }

    @SuppressLint("SetTextI18n")
    void updateUI() {
        // Hides the address input and the blank view, and shows the list with a fresh adapter
        // built over the current VIDEO list on every call.
        groupurltarget.setVisibility(View.GONE);
        grouprecycler.setVisibility(View.VISIBLE);
        inBlankView.setVisibility(View.GONE);
        recycler_Searcher.setHasFixedSize(true);
        recycler_Searcher.setLayoutManager(new LinearLayoutManager(getActivity()));
        AdapterSearcher adapter = new AdapterSearcher(getActivity(), VIDEO);
        recycler_Searcher.setAdapter(adapter);
    }

    /**
     * 0 allows one retry with the desktop agent after an empty mobile result; reset to 0 when the
     * search ends, with or without links.
     */
    int nextTry = 0;

    class ResultHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);


            if (msg.what == 0) {

                try {

                    HTML = (String) msg.obj;

                    VIDEO = TextUtil.findAllMatches(TextUtil.cleanHtml(HTML), "\"(http([^\"]+)?\\.mp4([^\"]+)?)\"");

                    // Nothing found with the mobile user agent: retry once as desktop
                    if (nextTry == 0 && VIDEO.size() == 0) {
                        nextTry = 1;
                        runAsync(website, "get", UrlUtil.getUserAgent("Desktop"));
                        return;
                    }


                    if (VIDEO.size() > 0) {
                        nextTry = 0;
                        if (prgDialog != null) {
                            if (prgDialog.isShowing()) {
                                prgDialog.dismiss();
                            }
                        }

                        // The view can only be updated while started; otherwise the flag defers
                        // the update to onResume.
                        if (active) {
                            updateUI();
                        } else {
                            mDialog = true;
                        }

                    } else {
                        if (prgDialog != null) {
                            if (prgDialog.isShowing()) {
                                prgDialog.dismiss();
                            }
                        }
                        // Reached when nothing is found on the desktop retry.
                        nextTry = 0;
                        Toast toast = Toast.makeText(getContext(), "Sorry Not Found Download Links. ", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();


                    }


                } catch (Exception e) {
                }


            }
        }
    }

    // ----------------------------------------------------------------------------------------
    class async extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Loosens StrictMode for this worker thread only, so network use here is not flagged.
            StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().permitAll();
            StrictMode.setThreadPolicy(builder.build());
            StringBuilder builder2 = new StringBuilder("");
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection readConnection = (HttpURLConnection) url.openConnection();
                readConnection.setRequestMethod(strings[1].toUpperCase());
                // Both timeouts are 15000 ms, so a dead host ends in a failure path after about 15
                // seconds of connect or read wait.
                readConnection.setReadTimeout(15000);
                readConnection.setConnectTimeout(15000);
                readConnection.setRequestProperty("User-Agent", strings[2]);
                readConnection.setUseCaches(false);
                try {

                    // readLine drops the line terminators, and each line gets "\n" back so the
                    // scan sees the page's line breaks.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(readConnection.getInputStream()));
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine != null) {
                            builder2.append(readLine + "\n");
                        } else {
                            bufferedReader.close();
                            break;
                        }
                    }
                } catch (Exception E) {
                    // A failed read sends an empty page and returns before the send at the end;
                    // the finally still disconnects, so only one message goes out.
                    mHandler.obtainMessage(0, "").sendToTarget();
                    return "";
                } finally {
                    readConnection.disconnect();
                }
            } catch (IOException e2) {
                // A bad URL or a failed connection setup lands here and falls through to the final
                // send with the empty builder, which ResultHandler treats as no links found.
                e2.printStackTrace();
            }

            // Sends what 0 once; an empty string when nothing was read.
            mHandler.obtainMessage(0, builder2.toString()).sendToTarget();

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }

    // ----------------------------------------------------------------------------------------
    public class AdapterSearcher extends RecyclerView.Adapter<AdapterSearcher.ViewHolder> {
        ArrayList<String> VIDEO = new ArrayList<>();
        Activity activity;

        /**
         * Titles are cut to this many characters of the file name before ".mp4" is appended: a 20
         * character name shows its first 17, and a 10 character name shows whole.
         */
        int limitCharacter = 17;

        public AdapterSearcher(Activity activity, ArrayList<String> video) {
            this.activity = activity;
            this.VIDEO = video;

        }

        void mDialogDownloader(String webAddress, String fromWeb, Long size, String id, FragmentActivity activity) {
            // Requires a non-empty address unless the caller asks for a new download; the row
            // click passes "" as fromWeb, so it needs an address.
            if (!webAddress.isEmpty() || fromWeb.equals("addnewdownload")) {
                FragmentManager manager = activity.getSupportFragmentManager();
                VideoDownloderDialogFragment dialog = new VideoDownloderDialogFragment();

                Bundle bundle = new Bundle();
                // The key spellings and the address, size and extension values are what the
                // downloader dialog receives; this class passes size 1 and an empty extension.
                bundle.putString("webadress", webAddress);
                bundle.putString("id", "");
                bundle.putString("fromWeb", fromWeb);
                bundle.putLong("size", size);

                bundle.putString("extension", id);
                dialog.setArguments(bundle);


                try {
                    dialog.show(manager, "fragment_downloader");
                } catch (Exception e) {
                    try {
                        // If the first show throws, an empty transaction is committed with state
                        // loss allowed, and the show is tried once more; a second failure is
                        // dropped.
                        manager.beginTransaction().commitAllowingStateLoss();
                        dialog.show(manager, "fragment_downloader");
                    } catch (Exception e1) {
                    }
                }

            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String item;
            // The Java literal ".mp4\\/" matches the text .mp4\/, a JSON-escaped slash after the
            // extension; removing it lets the file name and extension come from a plain .mp4
            // ending.
            if (VIDEO.get(position).contains(".mp4\\/")) {
                item = VIDEO.get(position).replace(".mp4\\/", ".mp4");
            } else {
                item = VIDEO.get(position);
            }
            holder.title.setText(UrlUtil.getFileName(item).length() > limitCharacter ? UrlUtil.getFileName(item).substring(0, limitCharacter) + ".mp4" : UrlUtil.getFileName(item) + ".mp4");
            holder.format.setText(UrlUtil.getFileExtension(item));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View x = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_downloader_item_layout_video_download_dialog, parent, false);
            return new ViewHolder(x);
        }

        @Override
        public int getItemCount() {
            // Null check because the "try" argument can yield a null list.
            return VIDEO == null ? 0 : VIDEO.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            int id;

            LinearLayout card_view;

            TextView txtQuality;
            TextView title;
            TextView format;

            public ViewHolder(View itemView) {
                super(itemView);
                txtQuality = itemView.findViewById(R.id.txtQuality);
                title = itemView.findViewById(R.id.title);
                format = itemView.findViewById(R.id.format);
                card_view = itemView.findViewById(R.id.card_view);

                card_view.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                id = v.getId();
                if (id == R.id.card_view) {
                    try {
                        // This dialog is closed first; the activity comes from the adapter's own
                        // field, which was set when updateUI built it.
                        getDialog().dismiss();
                        FragmentActivity activity = (FragmentActivity) AdapterSearcher.this.activity;

                        // Parsing through JSON turns escaped "\/" into "/"
                        JSONObject mJson = new JSONObject("{\"video\" : \"" + AdapterSearcher.this.VIDEO.get(getAdapterPosition()) + "\"}");
                        mDialogDownloader(mJson.getString("video").contains(".mp4/") ? mJson.getString("video").replace(".mp4/", ".mp4") : mJson.getString("video"), "", 1L, "", activity);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
    // ----------------------------------------------------------------------------------------
}
