/*
 * Binds a list of items to rows and sends row taps to the main fragment, where the download,
 * repost and share buttons start a download. getView looks up each row's views into the shared
 * holder field and then calls getItem, which checks the database for a saved file and labels that
 * holder's download button, so the two must run in that order. Each bind tags both the row and the
 * play button with the item's download link, and a play tap reads that tag to start the video. The
 * main fragment is looked up by tag on every tap.
 */
package ru.miritor.instahelper.adapters;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import ru.miritor.instahelper.App;
import ru.miritor.instahelper.R;
import ru.miritor.instahelper.model.Item;
import ru.miritor.instahelper.ui.activites.IMainActivity;
import ru.miritor.instahelper.ui.activites.MainActivity;
import ru.miritor.instahelper.ui.fragments.FragmentMain;
import ru.miritor.instahelper.utils.Constants;
import ru.miritor.instahelper.utils.DBHelper;
import ru.miritor.instahelper.utils.Utils;

public class ListItemAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = ListItemAdapter.class.getSimpleName();
    private MainActivity activity;
    private ArrayList<Item> objects;
    private LayoutInflater lInflater;
    /**
     * Holder of the row most recently bound; getItem uses this one.
     */
    private ViewHolder holder;

    /**
     * The given interface must be a MainActivity, or the cast throws ClassCastException.
     */
    public ListItemAdapter(IMainActivity iMainActivity, ArrayList<Item> list) {
        activity = (MainActivity) iMainActivity;
        objects = list;
        lInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * Besides returning the item, this opens a DBHelper, reads the path stored for the item's
     * download link, closes it, and sets the label of the most recently bound download button:
     * open when the file exists, cancel when no path is stored and the progress bar is visible,
     * save otherwise. A found, existing path is also written into the item, so getFilePath returns
     * it afterwards.
     */
    @Override
    public Item getItem(int position) {
        String filePath;
        Item item = objects.get(position);
        String url = item.getDownloadLink();
        DBHelper dbHelper = new DBHelper(App.getAppInstance());
        filePath = dbHelper.getItemFilePath(url);
        dbHelper.closeDB();

        if (filePath != null) {
            // A recorded path whose file was removed shows save and leaves the item's path unset.
            if (new File(filePath).exists()) {
                Log.d(App.TAG, "getItem: " + filePath);
                holder.btnDownload.setText(R.string.text_open);
                item.setFilePath(filePath);
            } else {
                holder.btnDownload.setText(R.string.text_save);
            }

        } else {
            if (holder.progressBar.getVisibility() == View.VISIBLE) {
                holder.btnDownload.setText(R.string.text_cancel);
            } else {
                holder.btnDownload.setText(R.string.text_save);
            }
        }
        return item;
    }

    /**
     * Positions serve as ids, so an id changes when items before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.item_list_view, parent, false);
            holder = new ViewHolder();
        } else if (convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // the row tag holds the download link, so a recycled row gets a fresh holder
            holder = new ViewHolder();
        }

        // Views are looked up again on every bind, because the row tag set below holds the link
        // rather than this holder.
        holder.captionView = convertView.findViewById(R.id.caption);
        holder.downloadLink = convertView.findViewById(R.id.downloadLink);
        holder.author = convertView.findViewById(R.id.author);
        holder.progressBar = convertView.findViewById(R.id.progressBarDownload);
        holder.imageView = convertView.findViewById(R.id.imageView);
        holder.videoPlayer = convertView.findViewById(R.id.videoView);
        holder.playBtn = convertView.findViewById(R.id.playBtn);
        holder.btnDownload = convertView.findViewById(R.id.btnDownload);
        holder.btnShare = convertView.findViewById(R.id.btnShare);
        holder.btnRepost = convertView.findViewById(R.id.btnRepost);
        holder.btnDelete = convertView.findViewById(R.id.btnDelete);
        holder.copyTags = convertView.findViewById(R.id.copyTags);

        // Must follow the lookups above, since getItem writes the button label through
        // holder.btnDownload.
        Item item = getItem(position);
        String downloadLink = item.getDownloadLink();
        convertView.setTag(downloadLink);
        holder.downloadLink.setText(downloadLink);
        // The play button carries the link so onClick can play the video from the tapped view
        // alone.
        holder.playBtn.setTag(downloadLink);
        String filePath = item.getFilePath();
        // The local path wins over the link; for example a saved item uses its file path and an
        // unsaved one its download link.
        final String fileUrl = filePath != null ? filePath : downloadLink;
        String previewLink = item.getPreviewLink();
        String type = item.getType();

        String caption = item.getCaption();
        holder.captionView.setText(caption);

        String owner = item.getOwner();
        if (!TextUtils.isEmpty(owner)) {
            // The @ prefix added here is stripped again by the author tap in onClick.
            holder.author.setText(String.format("@%s", owner));
        } else {
            holder.author.setText("");
        }

        // The adapter handles every tap itself and onClick tells them apart by view id.
        holder.btnDownload.setOnClickListener(this);
        holder.btnRepost.setOnClickListener(this);
        holder.btnShare.setOnClickListener(this);
        holder.btnDelete.setOnClickListener(this);
        holder.copyTags.setOnClickListener(this);
        holder.author.setOnClickListener(this);
        holder.playBtn.setOnClickListener(this);

        // A recycled row may still show another item's picture or video, so all three start hidden.
        holder.imageView.setVisibility(View.GONE);
        holder.videoPlayer.setVisibility(View.GONE);
        holder.playBtn.setVisibility(View.GONE);
        // Any type other than photo or video leaves all three views hidden.
        if ((TextUtils.equals(type, Constants.TYPE_PHOTO)) && fileUrl != null) {
            // A photo loads fileUrl, which is the saved file when one exists and the download link
            // otherwise, while a video below loads only its preview.
            Glide.with(activity).load(fileUrl).into(holder.imageView);
            holder.imageView.setVisibility(View.VISIBLE);

        } else if ((TextUtils.equals(type, Constants.TYPE_VIDEO)) && fileUrl != null) {
            Glide.with(activity).load(previewLink).into(holder.videoPlayer);
            holder.videoPlayer.setVisibility(View.VISIBLE);
            holder.playBtn.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // If the main fragment isn't attached or is of another type, the download, repost, share
        // and delete taps do nothing.
        Fragment activeFragment = fragmentManager.findFragmentByTag(Constants.TAG_FRAGMENT_MAIN);
        switch (v.getId()) {
            case R.id.btnDownload:
                // The three booleans are repost, isItemView and share.
                if (activeFragment != null && activeFragment instanceof FragmentMain) {
                    ((FragmentMain) activeFragment).downloadOne(v, false, false, false);
                }
                break;
            case R.id.btnRepost:
                if (activeFragment != null && activeFragment instanceof FragmentMain) {
                    ((FragmentMain) activeFragment).downloadOne(v, true, false, false);
                }
                break;
            case R.id.btnShare:
                if (activeFragment != null && activeFragment instanceof FragmentMain) {
                    ((FragmentMain) activeFragment).downloadOne(v, false, false, true);
                }
                break;
            case R.id.btnDelete:
                // The row's outer layout is taken as the button's grandparent, so this depends on
                // the nesting in item_list_view.
                View rlOuter = (View) v.getParent().getParent();
                if (activeFragment != null && activeFragment instanceof FragmentMain) {
                    ((FragmentMain) activeFragment).animateDeleteItem(rlOuter);
                }
                break;
            case R.id.copyTags:
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the caption of the tapped row, which sits two levels above the button.
                View row = (View) v.getParent().getParent();
                ClipData clipData = ClipData.newPlainText("tags", ((TextView) row.findViewById(R.id.caption)).getText());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(activity, R.string.text_copied, Toast.LENGTH_SHORT).show();
                break;
            case R.id.author:
                // The user name is the shown text without its @; the intent is first limited to
                // the Instagram app and, if no activity for it is found, sent again without the
                // package so any handler of the link can open it.
                String author = ((TextView) v).getText().toString().replace("@", "");
                Uri instagramUri = Uri.parse("http://instagram.com/_u/" + author);
                Intent intent = new Intent(Intent.ACTION_VIEW, instagramUri);
                intent.setPackage("com.instagram.android");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, instagramUri));
                }
                break;

            case R.id.playBtn:
                // The tag set in getView is the download link, so playback uses the link even when
                // a saved file exists.
                String videoUrl = v.getTag().toString();
                Utils.playVideo(videoUrl, activity);
                break;
        }
    }

    /**
     * Holds one row's views; its fields are refilled on each bind.
     */
    public static class ViewHolder {
        ImageView btnDelete;
        ImageView copyTags;
        TextView captionView;
        TextView downloadLink;
        TextView author;
        ProgressBar progressBar;
        ImageView imageView;
        ImageView videoPlayer;
        ImageView playBtn;
        Button btnDownload;
        Button btnShare;
        Button btnRepost;
    }
}
