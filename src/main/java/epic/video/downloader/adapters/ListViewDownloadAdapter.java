/*
 * Backs a ListView of downloaded video files, showing for each a Glide thumbnail, a shortened
 * name, a date, a readable size and a duration. Tapping the thumbnail or the info area opens the
 * file in an external player, and the settings icon opens a dialog offering rename, delete and
 * share. Rename and delete change the file on disk first. Only when that succeeds do they update
 * the list, notify the view and ask the media scanner to rescan the affected paths. The list
 * passed in is held, not copied, so removals and renames made here are seen by the caller.
 */
package epic.video.downloader.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import epic.video.downloader.R;
import epic.video.downloader.activities.DownloadActivity;
import epic.video.downloader.entitys.VideoFile;
import epic.video.downloader.util.FileUtils;
import epic.video.downloader.util.VideoControl;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListViewDownloadAdapter extends BaseAdapter {
    private ArrayList<VideoFile> listItems;
    private LayoutInflater layoutInflater;
    private DownloadActivity context;
    /**
     * Holds the latest settings dialog so a chosen rename or delete can close it; each new open
     * replaces it.
     */
    private Dialog dialog;

    public ListViewDownloadAdapter(DownloadActivity context, ArrayList<VideoFile> listItems) {
        this.listItems = listItems;
        this.context = context;
        this.layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Installs a process-wide VM policy with no checks, replacing any policy set before. This
        // keeps StrictMode from acting when the file Uris built in play and share are handed to
        // other apps.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int idItem, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder holder;
        // A fresh row is inflated and its views are cached in a ViewHolder stored as the tag. A
        // reused row takes its holder back from the tag, so findViewById runs once per row view.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.listview_down_loaded_layout, null);
            holder = new ViewHolder();
            holder.iv_studio_thumb = view.findViewById(R.id.iv_studio_thumb);
            holder.ll_studio_info = view.findViewById(R.id.ll_studio_info);
            holder.tv_studio_name = view.findViewById(R.id.tv_studio_name);
            holder.tv_fileSize = view.findViewById(R.id.tv_fileSize);
            holder.tv_studio_date = view.findViewById(R.id.tv_studio_date);
            holder.tv_studio_duration = view.findViewById(R.id.tv_studio_duration);
            holder.iv_studio_settings = view.findViewById(R.id.iv_studio_settings);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        final VideoFile studio = listItems.get(idItem);
        // Glide loads a frame from the file path into the thumbnail asynchronously and replaces
        // any pending load on this ImageView when the row is recycled.
        Glide.with(context).load(studio.getPath()).into(holder.iv_studio_thumb);
        holder.tv_studio_name.setText(studio
                .getNameByLength(30));
        holder.tv_studio_date.setText(studio.getLastModifiedString());
        double fileSize = studio.getFileSize();
        // The size is in bytes, shown with two decimals in the largest unit below the next
        // threshold. For example, 512000 bytes is under 1048576, so it shows 500.00KB, and 5242880
        // bytes shows 5.00MB. The last bound has an L suffix so 1024 to the fourth power is
        // computed as a long; as an int it would overflow.
        if (fileSize < 1024 * 1024) {
            holder.tv_fileSize.setText(decimalFormat.format(fileSize / 1024) + "KB");
        } else if (fileSize < 1024 * 1024 * 1024) {
            holder.tv_fileSize.setText(decimalFormat.format(fileSize / (1024 * 1024)) + "MB");
        } else if (fileSize < 1024 * 1024 * 1024 * 1024L) {
            holder.tv_fileSize.setText(decimalFormat.format(fileSize / (1024 * 1024 * 1024)) + "GB");
        }
        holder.tv_studio_duration.setText(VideoControl.getDurationInSecond(studio
                .getDuration()));
        // Listeners are reattached on every bind so a recycled row acts on the item and index it
        // now shows.
        holder.iv_studio_thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(studio);
            }
        });
        holder.ll_studio_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(studio);
            }
        });
        holder.iv_studio_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSetting(idItem);
            }
        });
        return view;
    }

    @SuppressLint({"ResourceType"})
    private void dialogSetting(final int idItem) {
        ListView lvSetting = new ListView(context);
        final VideoFile studio = listItems.get(idItem);
        // The option order fixes the switch below: position 0 renames, 1 deletes and 2 shares.
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, new String[]{
                context.getResources().getString(R.string.rename),
                context.getResources().getString(R.string.delete),
                "Share"});
        lvSetting.setAdapter(arrayAdapter);
        lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
                // Rename and delete close the settings dialog after starting their action; share
                // leaves it open.
                switch (position) {
                    case 0:
                        dialogNewName(idItem);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                    case 1:
                        delete(idItem);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                    case 2:
                        share(studio.getPath());
                        break;
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(lvSetting);
        dialog = builder.create();
        dialog.show();
    }


    /**
     * idItem must still point at the same file as when the dialog opened. The new path keeps the
     * old directory and uses the item's type as the extension: path /a/b/clip.mp4 with type mp4
     * and new name trip gives /a/b/trip.mp4.
     */
    private void rename(int idItem, String newName) {
        String oldName = listItems.get(idItem).getName();
        String part = listItems.get(idItem).getPath();
        String lastPart = listItems.get(idItem).getType();
        File f = new File(part);
        String newFilePath = part.substring(0, part.lastIndexOf("/") + 1) + newName + "." + lastPart;
        Log.i("myLog", newFilePath);
        // On success, the item's name and path are updated in place and the list is redrawn. On
        // failure nothing changes and a cannot-rename toast shows.
        if (f.renameTo(new File(newFilePath))) {
            listItems.get(idItem).setName(newName);
            listItems.get(idItem).setPath(newFilePath);
            notifyDataSetChanged();
            Toast toast = Toast.makeText(this.context, context
                    .getResources().getString(R.string.rename) + " " + oldName + " to " + newName, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Both the old and new paths are scanned, so the media store drops the old entry and
            // indexes the renamed file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                MediaScannerConnection.scanFile(this.context,
                        new String[]{part, newFilePath}, null, null);
            }
            return;
        }
        Toast toast = Toast.makeText(this.context, context
                .getResources().getString(R.string.cannot_rename) + " " + oldName + " to " + newName, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The input field is built in code rather than inflated. A blank or whitespace-only name shows
     * a warning and renames nothing; in either case the dialog is dismissed.
     */
    private void dialogNewName(final int idItem) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(10, 15, 10, 15);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText etRename = new EditText(context);
        etRename.setHint("New name...");
        etRename.setBackgroundResource(R.drawable.bg_edit_text);
        etRename.setTextColor(context.getResources().getColor(R.color.black));
        etRename.setPadding(5, 10, 5, 10);
        linearLayout.addView(etRename);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(linearLayout);
        builder.setPositiveButton(context.getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newName = etRename.getText().toString().trim();
                if (newName.equals("")) {
                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.war_new_name), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    rename(idItem, newName);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The list entry is removed only after FileUtils.deleteFile reports success, and the path is
     * then rescanned so the media store forgets the file.
     */
    private void delete(int idItem) {
        final String name = this.listItems.get(idItem).getName();
        final String path = this.listItems.get(idItem).getPath();
        if (FileUtils.deleteFile(path)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                MediaScannerConnection.scanFile(this.context,
                        new String[]{path}, null, null);
            }
            // Removing shifts every later item down by one. notifyDataSetChanged rebinds all rows
            // so the indices their listeners capture match the list again.
            this.listItems.remove(idItem);
            notifyDataSetChanged();
            Toast toast = Toast.makeText(this.context, context
                    .getResources().getString(R.string.delete) + " " + name, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        Toast toast = Toast.makeText(this.context, context
                .getResources().getString(R.string.cannot_delete) + name, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public int getCount() {
        return this.listItems.size();
    }

    public Object getItem(int position) {
        return this.listItems.get(position);
    }

    /**
     * Positions double as ids, so an item's id changes when an earlier item is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        ImageView iv_studio_settings;
        ImageView iv_studio_thumb;
        LinearLayout ll_studio_info;
        TextView tv_fileSize;
        TextView tv_studio_date;
        TextView tv_studio_duration;
        TextView tv_studio_name;

        private ViewHolder() {
        }
    }

    private void play(VideoFile videoFile) {
        Intent videoPlayTo = new Intent(Intent.ACTION_VIEW);
        videoPlayTo.setDataAndType(Uri.parse(videoFile.getPath()), "video/*");
        try {
            context.startActivity(videoPlayTo);
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this.context, context.getString(R.string.cannot_open), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    /**
     * Sends a file Uri of the path through a chooser. This relies on the empty StrictMode VM
     * policy set in the constructor so that handing the Uri to another app is not blocked.
     */
    private void share(String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        File videoFile = new File(path);
        Uri videoURI = Uri.fromFile(videoFile);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, videoURI);
        context.startActivity(Intent.createChooser(share, "Share using..."));
    }

}
