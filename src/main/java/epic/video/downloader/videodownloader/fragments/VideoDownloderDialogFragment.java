/*
 * Shows a dialog that takes a video URL and a file name and hands the download to the system
 * DownloadManager. onCreateView reads the launch arguments (webadress, fromWeb, size, extension)
 * and wires the buttons, so it must run before downloader(), which relies on those fields and on
 * sharedPref. Storage access goes through PermissionHelper: each request stores its helper in
 * mPermission with code 6282, and onRequestPermissionsResult runs that helper's grant or deny
 * path. The save folder is kept in shared preferences under pref_dir, written by getDirectory,
 * dirPicker and downloader. Each enqueued download id is added to
 * MainActivityVideoDownloder.downloadid.
 */
package epic.video.downloader.videodownloader.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import epic.video.downloader.R;
import epic.video.downloader.adapters.DatabaseAdapter;
import epic.video.downloader.videodownloader.activity.MainActivityVideoDownloder;
import epic.video.downloader.videodownloader.utils.PermissionHelper;
import epic.video.downloader.videodownloader.utils.TextUtil;
import epic.video.downloader.videodownloader.utils.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VideoDownloderDialogFragment extends DialogFragment {

    public VideoDownloderDialogFragment(){
    }


    TextView cancel ;
    String number;
    /**
     * Byte size from the "size" argument; getLong gives 0 when the key is absent, which keeps the
     * size label hidden.
     */
    Long size;
    String extension , title ;
    Button past , dir ;
    TextView download ;
    EditText editwebadress ;
    TextView editsaveas ;
    TextView format ;
    String webadress="";
    String fromWeb;
    String filename ;
    String pathToSave ;
    private DatabaseAdapter databaseAdapter;
    String folderName  ;
    String  mBaseFolderPath ;
    SharedPreferences sharedPref;
    PermissionHelper mPermission ;


    /**
     * Builds one DownloadManager request from webadress and the chosen name and enqueues it, and
     * shows a toast with the outcome. It runs only from StartDownloadRunnable, once the storage
     * permission is granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @SuppressLint("WrongConstant")
    void downloader(){

        // A name the user types has its dots replaced, so "clip.v2" becomes "clip_v2". This keeps
        // the typed name from adding a dot of its own before the suffix from getFileExtension.
        // With no typed name, one is derived from the URL, falling back to defaultFileName when
        // that is empty.
        if ( editsaveas.getText().toString().isEmpty()){
            filename = UrlUtil.getFileName(webadress);
            if (filename.isEmpty()){
                filename = TextUtil.defaultFileName();
            }
        }else {
            filename = editsaveas.getText().toString().replace(".","_");
        }

        // "DEFAULT" marks a pref_dir that was never set: the app folder under external storage is
        // then used and saved, so later calls and dirPicker's choice are read back instead.
        sharedPref = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname),Context.MODE_PRIVATE);
        if(sharedPref.getString(getResources().getString(R.string.pref_dir),"DEFAULT").equals("DEFAULT")){
            mBaseFolderPath = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getResources().getString(R.string.pref_dir), mBaseFolderPath);
            editor.apply();
        }else {
            mBaseFolderPath =  sharedPref.getString(getResources().getString(R.string.pref_dir),"DEFAULT");
        }

        // mkdir makes only the last folder of the path, so its parent has to exist already.
        File baseFolder = new File(mBaseFolderPath);
        if (!baseFolder.exists()) {
            baseFolder.mkdir();
        }
        // For example, a folder F, the name clip_v2 and a suffix ".mp4" from getFileExtension give
        // F/clip_v2.mp4.
        pathToSave =  (mBaseFolderPath + File.separator + (filename)) + UrlUtil.getFileExtension(webadress)  ;

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(webadress));
            // fromWeb must not be null. Webview downloads go to the public Downloads folder with
            // the given extension, or the suffix from getFileExtension when it is empty. Other
            // sources go to pathToSave.
            if (fromWeb.equals("webview")) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename+(extension.isEmpty() ? UrlUtil.getFileExtension(webadress) : extension));
            }else {
                request.setDestinationUri(Uri.fromFile(new File(pathToSave)));
            }

            // Lets the media scanner index the file once it is written, so it can show up in
            // gallery apps.
            request.allowScanningByMediaScanner();

            // The notification preference counts as on when it was never stored; on shows the
            // download in the system list with a notice during and after, off hides both.
            if (sharedPref.getBoolean(getResources().getString(R.string.pref_notificationdownloader),true)){
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }else {
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
            // The title is what the queue list later reads from DownloadManager's title column for
            // its row; it always uses the URL suffix, even when a webview destination used the
            // extension argument.
            request.setTitle(filename+UrlUtil.getFileExtension(webadress));
            DownloadManager downloadManager= (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the download's id; queueAdapter takes it off this shared list again
            // when the download ends, fails, vanishes or is removed.
            MainActivityVideoDownloder.downloadid.add(downloadManager.enqueue(request));

            Toast toast = Toast.makeText(getContext(),"Download Started...",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER ,0,0);
            toast.show();

        }catch (Exception e){
            // Retries using the name from defaultFileName for the app-folder path. A second failure
            // is told to the user.
            try{

                // Only the app-folder path gets the fallback name; the webview destination and the
                // title still use filename.
                pathToSave =  (mBaseFolderPath + File.separator + (TextUtil.defaultFileName())) + UrlUtil.getFileExtension(webadress)  ;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(webadress));
                if (fromWeb.equals("webview")) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename+(extension.isEmpty() ? UrlUtil.getFileExtension(webadress) : extension));
                }else {
                    request.setDestinationUri(Uri.fromFile(new File(pathToSave)));
                }

                request.allowScanningByMediaScanner();
                if (sharedPref.getBoolean(getResources().getString(R.string.pref_notificationdownloader),true)){
                    request.setVisibleInDownloadsUi(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }else {
                    request.setVisibleInDownloadsUi(false);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                }
                request.setTitle(filename+UrlUtil.getFileExtension(webadress));
                DownloadManager downloadManager= (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                MainActivityVideoDownloder.downloadid.add(downloadManager.enqueue(request));

                Toast toast = Toast.makeText(getContext(),"Download Started...",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER ,0,0);
                toast.show();

            }catch (Exception ex){
                Toast toast = Toast.makeText(getContext(),"Download Failed!",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER ,0,0);
                toast.show();
            }
        }

    }


    /**
     * Returns the save folder, creating and storing the app folder when pref_dir is still
     * "DEFAULT". It reads sharedPref and folderName, so it needs onCreateView to have set both; it
     * is called from the permission callback to label the folder button.
     */
    String getDirectory(){
        if (sharedPref.getString(getResources().getString(R.string.pref_dir),"DEFAULT").equals("DEFAULT")){
            mBaseFolderPath =  Environment.getExternalStorageDirectory() + File.separator + folderName;
            File  baseFolder = new File(mBaseFolderPath);
            if (!baseFolder.exists()) {
                baseFolder.mkdir();
            }
            try {

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(getResources().getString(R.string.pref_dir), mBaseFolderPath);
                editor.apply();

            }catch (Exception e){}
        }
        else {
            mBaseFolderPath =  sharedPref.getString(getResources().getString(R.string.pref_dir),"DEFAULT");
        }
        return mBaseFolderPath;
    }

    /**
     * requestFeature has to come before any content is set on the window, which is why it is done
     * here; a failure only leaves the title bar in place.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e){}
        // Taps outside the dialog do not close it; it closes through the cancel button, a started
        // download or the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.videodownloader_download_info_dialog,container,false) ;

        databaseAdapter = new DatabaseAdapter(getContext());

        past=view.findViewById(R.id.btnpast);
        dir=view.findViewById(R.id.btndir);
        cancel= view.findViewById(R.id.btncancel);

        // This listener is replaced further down by CancelClickListener, so a tap on cancel only
        // ends up dismissing.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                getDialog().cancel();
                getDialog().setCancelable(true);
            }
        });

        download= view.findViewById(R.id.btndownload);
        editwebadress= view.findViewById(R.id.editwebadress);
        editsaveas= view.findViewById(R.id.editsaveas);
        format= view.findViewById(R.id.format);


        // getArguments must be set; getString returns null for a missing key, and fromWeb and
        // extension need values because equals and isEmpty are called on them later.
        webadress =getArguments().getString("webadress");
        fromWeb =getArguments().getString("fromWeb");
        number = getArguments().getString("id");
        size = getArguments().getLong("size");
        extension = getArguments().getString("extension");
        title = getArguments().getString("title");

        // title is not used
        title = "";

        editwebadress.setText(webadress);
        // The save-as box is filled with a default name, so downloader uses it unless the user
        // clears the box, in which case the name comes from the URL.
        editsaveas.setText(TextUtil.defaultFileName());

        if ((editwebadress.getText() != null) && webadress.isEmpty() && !editwebadress.getText().toString().isEmpty()){
            webadress = editwebadress.getText().toString();
        }

        // The format label shows the URL's suffix; webview downloads larger than 10 bytes show
        // their formatted size instead.
        format.setText(UrlUtil.getFileExtension(webadress));


        // Webview downloads go to the public Downloads folder, so the folder button is hidden. The
        // paste button is shown only for "addnewdownload".
        if (fromWeb.equals("webview")){
            dir.setVisibility(View.GONE);
            if (size>10){
                format.setText(TextUtil.formatSize(size));
            }


        }  else {


            if (fromWeb.equals("addnewdownload"))
                past.setVisibility(View.VISIBLE);
            else
                past.setVisibility(View.GONE);

            dir.setVisibility(View.VISIBLE);

        }

        folderName = getResources().getString(R.string.foldername);
        // sharedPref must be set before the permission request below, because a grant runs
        // getDirectory, which reads it.
        sharedPref = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname),Context.MODE_PRIVATE);

        dir.setText(getResources().getString(R.string.dialog_subtitle2));


        String []permissions ={Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Once storage access is granted, the folder button shows the current save folder. Code
        // 6282 is what onRequestPermissionsResult matches.
        mPermission = new PermissionHelper(permissions, new Runnable() {
            @Override
            public void run() {
                dir.setText(getDirectory());
            }
        }, 6282);

        mPermission.request(getActivity());

        past.setOnClickListener(new PastClickListener());

        dir.setOnClickListener(new DirClickListener());

        cancel.setOnClickListener(new CancelClickListener());

        download.setOnClickListener(new  DownloadClickListener());

        return view;
    }

    class PastClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            editwebadress.setText(TextUtil.clipboardText(getActivity()));

        }
    }


    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {

            // A non-empty URL box overrides webadress, and the URL is saved to history with its
            // authority before it is checked, so rejected text is recorded as well.
            if ((editwebadress.getText() != null) && !editwebadress.getText().toString().isEmpty()){
                webadress = editwebadress.getText().toString();
                Log.d("UUUUUUUUUUUUUUU", webadress + "");
                String domain = Uri.parse(webadress).getAuthority();
                databaseAdapter.insertHistory(webadress, domain);

            }
            // A URL is rejected when it is empty or findUrl finds nothing in it.
            if (webadress.isEmpty() || UrlUtil.findUrl(webadress).isEmpty()){
                Toast toast = Toast.makeText(getContext(),"Please Add URL to  Download!",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER ,0,0);
                toast.show();
            }else {
                StartDownloadRunnable mStartDownloadRunnable = new StartDownloadRunnable();
                // This new helper replaces mPermission, so the permission result runs this
                // download rather than the earlier folder-label task.
                mPermission = new PermissionHelper(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mStartDownloadRunnable, 6282);

                mPermission.request(getActivity());
            }
        }

        /**
         * The dialog is dismissed after downloader returns, including after its failure toast.
         */
        class StartDownloadRunnable implements Runnable {
            @Override
            public void run() {
                downloader();
                getDialog().dismiss();
            }
        }
    }

    class DirClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DirPickerRunnable mDirPickerRunnable = new DirPickerRunnable();
            // Picking a folder also waits for storage access, so the listing is not read without
            // it.
            mPermission = new PermissionHelper(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},mDirPickerRunnable,6282);
            mPermission.request(getActivity());
        }
        class DirPickerRunnable implements Runnable {
            @Override
            public void run() {
                dirPicker();
            }
        }
    }

    /**
     * Lists the folders under external storage; the one picked is stored under pref_dir, which
     * downloader() then saves to, and shown on the folder button.
     */
    void dirPicker(){
        final ArrayList<String> folders = new ArrayList<>();
        // listFiles gives null when the storage root cannot be read; the list then stays empty and
        // the picker opens with no entries.
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file.getAbsolutePath());
                }
            }
        }
        // Sorts by absolute path in String order, which is case-sensitive, so "Zeta" comes before
        // "alpha".
        Collections.sort(folders);
        ListView lvFolders = new ListView(getActivity());
        lvFolders.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, folders));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(lvFolders);
        // The dialog is created before the item listener is set so that a tap can dismiss it; the
        // pick is saved to pref_dir and shown on the folder button.
        final Dialog folderDialog = builder.create();
        lvFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(getResources().getString(R.string.pref_dir), folders.get(position));
                editor.apply();
                dir.setText(folders.get(position));
                folderDialog.dismiss();
            }
        });
        folderDialog.show();
    }



    /**
     * Only code 6282 is handled; an empty result, as when the request is cancelled, counts as
     * denied, and only the first result is checked since a single permission is asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 6282:
                if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)){
                    mPermission.onGranted(getActivity());
                }else {
                    mPermission.onDenied(getActivity());
                }
                break;
        }
    }

    /**
     * Only defers to the base class; no extra setup happens at start.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
