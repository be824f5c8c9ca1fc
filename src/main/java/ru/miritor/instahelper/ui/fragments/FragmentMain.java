/*
 * Takes a post link, from the launching intent or from the clipboard, and fetches the post's media
 * items on a background task. It stores them in the database and shows one row each, with save,
 * open, repost and share actions. All downloads run through one DownloadManager, and two JSON
 * objects keyed by download link track their state: downloadRequestQueue maps links to running
 * task ids and downloadFiles maps links to saved file paths. downloadOne picks, per row, whether
 * to cancel, open or start a download, and MyDownloadCallback updates the row, the database and
 * both maps when a download ends. showOrNoBtnDownloadAll recomputes the bulk button after each
 * change.
 */
package ru.miritor.instahelper.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.OkHttpDownloader;
import com.coolerfall.download.Priority;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.miritor.instahelper.App;
import ru.miritor.instahelper.R;
import ru.miritor.instahelper.adapters.ListItemAdapter;
import ru.miritor.instahelper.api.Search;
import ru.miritor.instahelper.interfaces.ISearch;
import ru.miritor.instahelper.model.Item;
import ru.miritor.instahelper.ui.activites.IMainActivity;
import ru.miritor.instahelper.ui.activites.MainActivity;
import ru.miritor.instahelper.utils.Constants;
import ru.miritor.instahelper.utils.DBHelper;
import ru.miritor.instahelper.utils.Utils;

public class FragmentMain extends MyFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "FragmentMain";
    private FragmentActivity activity;
    /**
     * The URL post
     */
    private String postUrl ="";
    private ISearch iSearch;
    private PageParser pageParser;
    SwipeRefreshLayout swipeRefreshLayout;
    public ArrayList<Item> items = new ArrayList<>();
    public ListItemAdapter adapter;
    @BindView(R.id.itemList) LinearLayout itemList;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.btnDownloadAll)
    Button btnDownloadAll;
    private IMainActivity iMainActivity;
    DownloadManager manager;
    /**
     * Link to the task id from manager.add; a key present means that row is downloading. Its
     * length is compared with items.size() in showOrNoBtnDownloadAll.
     */
    private JSONObject downloadRequestQueue = new JSONObject();
    /**
     * Link to local file path, taken from the database record or from a finished download; a key
     * present makes the row open its file instead of downloading.
     */
    private JSONObject downloadFiles = new JSONObject();
    /**
     * True while a bulk download started from the button runs; it decides whether the next tap
     * saves or cancels.
     */
    private boolean downloadAll = false;

    private DBHelper db;

    public FragmentMain() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ButterKnife.bind(this, view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // iSearch is needed by onResume and PageParser, which both call it without a null check.
        if (iMainActivity != null) {
            iSearch = Search.getInstance();
        }
    }

    private void startCheckContent() {
        // An empty or null postUrl does nothing. Each run clears the rows and replaces the list and
        // adapter; the DownloadManager is made once, so earlier downloads stay in its hands.
        if (!TextUtils.isEmpty(postUrl)) {
            items = new ArrayList<>();
            itemList.removeAllViews();
            adapter = new ListItemAdapter(iMainActivity, items);
            progressBar.setVisibility(View.VISIBLE);
            pageParser = new PageParser();
            pageParser.execute(this.postUrl);
            if (manager == null) {
                manager = new DownloadManager.Builder().context(activity)
                        .downloader(OkHttpDownloader.create())
                        .build();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        iMainActivity.destroy();
        if (pageParser != null) {
            // cancel(true) may interrupt the parser thread if it is still running; cancelAll drops
            // every download this manager holds.
            pageParser.cancel(true);
        }
        if (manager != null) {
            manager.cancelAll();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity)context;
        try {
            iMainActivity = (IMainActivity)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implements " + IMainActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The startDownload extra takes priority over the clipboard. It is removed before use, so
        // a later resume falls through to the clipboard check instead of fetching the same link
        // again.
        boolean startDownload = activity.getIntent().getBooleanExtra("startDownload", false);
        ClipboardManager clipMan = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (startDownload) {
            activity.getIntent().removeExtra("startDownload");
            postUrl = activity.getIntent().getStringExtra("postUrl");
            startCheckContent();
        } else if (clipMan.hasPrimaryClip()) {
            ClipData primaryClip = clipMan.getPrimaryClip();
            if (primaryClip.getItemCount() > 0) {
                // Only the first clip item is read, and coerceToText turns text, URI or intent
                // clips into plain text.
                String text = primaryClip.getItemAt(0).coerceToText(activity).toString();
                if (!TextUtils.isEmpty(text)) {
                    // The link must pass checkLink and differ from the current postUrl, so
                    // resuming with the same link still copied does not parse the post again.
                    if (iSearch.checkLink(text) && !TextUtils.equals(text, postUrl)) {
                        postUrl = text;
                        startCheckContent();
                    }
                }
            }
        }
        // Also reached when the intent carried startDownload but no postUrl.
        if (TextUtils.isEmpty(postUrl)) {
            Toast.makeText(activity, R.string.text_copy_link, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onRefresh() {
        // The new FragmentMain starts with an empty postUrl, so on resume it accepts the same
        // copied link and parses the post again.
        Utils.removeAllFragments(MainActivity.appCompatActivity);
        Utils.addFragment(new FragmentMain(), Constants.TAG_FRAGMENT_MAIN, MainActivity.appCompatActivity);
    }

    @OnClick(R.id.btnDownloadAll)
    public void downloadAll() {
        // Rows are read by index from itemList, so child i must be the row for items entry i, as
        // the row loops in PageParser build them.
        if (items.size() > 0) {
            // A second tap during a bulk download cancels every task, but the entries in
            // downloadRequestQueue are not cleared here. The loop below then resets each tracked
            // row.
            if (manager.getTaskSize() > 0 && downloadAll) {
                manager.cancelAll();
                btnDownloadAll.setText(R.string.text_save_all);
                downloadAll = false;
                progressBar.setVisibility(View.GONE);
            } else {
                btnDownloadAll.setText(R.string.text_cancel_all);
                downloadAll = true;
                progressBar.setVisibility(View.VISIBLE);
            }

            // Bulk downloads never repost or share on success.
            boolean repost = false;
            for (int i = 0; i < items.size(); i++) {
                View view = itemList.getChildAt(i);

                Button btnDownload = view.findViewById(R.id.btnDownload);
                String btnText = ((String) btnDownload.getText()).trim();
                String link = ((TextView) view.findViewById(R.id.downloadLink)).getText().toString();

                // Saving all leaves rows that are already downloading alone; cancelling all resets
                // only those rows.
                if (! btnText.equals(getString(R.string.text_open)) && downloadRequestQueue.has(link) != downloadAll) {
                    // Example: after a tap that starts a bulk download, downloadAll is true, so a
                    // row not in the queue gives false != true and starts. After a cancelling tap,
                    // downloadAll is false, so a queued row gives true != false and downloadOne
                    // cancels it.
                    downloadOne(view, repost, true, false);
                }
            }
            showOrNoBtnDownloadAll();
        }
    }

    public void showOrNoBtnDownloadAll()
    {
        // if fragment not added, exit
        if (!isAdded()) return;

        // Counts rows whose button does not read Open. With 3 rows of which 2 are opened, the
        // count is 1 and the bulk button and progress bar hide; with 2 unsaved rows the button
        // shows.
        int unsavedRows = 0;
        for (int i = 0; i < items.size(); i++) {
            View view = itemList.getChildAt(i);
            Button btnDownload = view.findViewById(R.id.btnDownload);

            if (!btnDownload.getText().equals(getString(R.string.text_open))) {
                unsavedRows++;
            }
        }
        if (unsavedRows < 2) {
            progressBar.setVisibility(View.GONE);
            btnDownloadAll.setVisibility(View.GONE);
        } else {
            btnDownloadAll.setVisibility(View.VISIBLE);
        }

        // An empty queue means no download is running, so the progress bar hides and the label
        // goes back to save all.
        if (downloadRequestQueue.length() == 0) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            if (!btnDownloadAll.getText().equals(getString(R.string.text_save_all))) {
                btnDownloadAll.setText(R.string.text_save_all);
            }
        }

        // When every row is downloading, the label reads cancel all whether the downloads were
        // started one by one or in bulk.
        if (downloadRequestQueue.length() == items.size()) {
            if (!btnDownloadAll.getText().equals(getString(R.string.text_cancel_all))) {
                btnDownloadAll.setText(R.string.text_cancel_all);
            }
        }
    }


    public void downloadOne(View view, boolean repost, boolean isItemView, boolean share) {

        // Without storage permission this only requests it and returns, so the user has to tap
        // again.
        if (! iMainActivity.hasPermissions()) {
            iMainActivity.checkNeededPermissions();
            return;
        }

        if (! isItemView) {
            // A click from inside a row passes a control three levels below the row; a row passed
            // directly by downloadAll is used as is.
            view = (View) view.getParent().getParent().getParent();
        }
        Button btnDownload = view.findViewById(R.id.btnDownload);
        ProgressBar progressBarDownload = view.findViewById(R.id.progressBarDownload);
        TextView downloadLink = view.findViewById(R.id.downloadLink);
        String link = (String)downloadLink.getText();
        db = new DBHelper(App.getAppInstance());
        Item item = db.getItemByUrl(link);
        db.closeDB();

        // A file path stored in an earlier session goes into downloadFiles, so the row opens that
        // file instead of downloading again.
        if (item.getFilePath() != null) {
            try {
                downloadFiles.put(link, item.getFilePath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The checks run in order: a running download is cancelled, a known file is opened, shared
        // or reposted, and anything else starts a download. So tapping a row mid-download cancels
        // it.
        if (downloadRequestQueue.has(link)) {
            try {
                manager.cancel(downloadRequestQueue.getInt(link));
                progressBarDownload.setVisibility(View.GONE);
                downloadRequestQueue.remove(link);
                btnDownload.setText(R.string.text_save);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (downloadFiles.has(link)) {
            String filePath = null;
            try {
                filePath = downloadFiles.getString(link);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (filePath != null) {
                try {
                    if (!repost) {
                        if (share) {
                            Utils.shareMedia(filePath, (MainActivity) activity);
                        } else {
                            File imageFile = new File(filePath);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(imageFile).toString());
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                            Intent openImageIntent = new Intent(Intent.ACTION_VIEW);
                            openImageIntent.setDataAndType(Uri.fromFile(imageFile), mimeType);
                            startActivity(openImageIntent);
                        }
                    } else {
                        Utils.sendToInstagram(filePath, (MainActivity) activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // setDownloadRequest sets the same label again along with the row's progress bar.
            btnDownload.setText(R.string.text_cancel);
            setDownloadRequest(item, view, repost, share);
        }
        showOrNoBtnDownloadAll();
    }

    protected void setDownloadRequest(Item item, View view, boolean repost, boolean share) {
        String link = item.getDownloadLink();
        Button btnDownload = view.findViewById(R.id.btnDownload);
        ProgressBar progressBarDownload = view.findViewById(R.id.progressBarDownload);
        progressBarDownload.setVisibility(View.VISIBLE);
        btnDownload.setText(R.string.text_cancel);

        // The file extension is the text after the last dot of the link's last path segment: a
        // link ending in /123_n.mp4 gives instaHelper_ plus the current time in milliseconds, then
        // .mp4.
        String[] downloadURLArr = link.split("/");
        String downloadURLEnd = downloadURLArr[downloadURLArr.length-1];
        String[] arr = downloadURLEnd.split("\\.");
        String downloadFileName = "instaHelper_" + System.currentTimeMillis() + "." + arr[arr.length-1];

        // Retries up to 5 times at 2-second intervals and reports progress every second. The
        // callback holds this row's button and progress bar and the action to run on success.
        DownloadRequest request = new DownloadRequest.Builder()
                .url(link)
                .retryTime(5)
                .retryInterval(2, TimeUnit.SECONDS)
                .progressInterval(1, TimeUnit.SECONDS)
                .priority(Priority.HIGH)
                .destinationFilePath(Constants.DOWNLOAD_PATH + File.separator + downloadFileName)
                .downloadCallback(new MyDownloadCallback(
                        item, btnDownload, progressBarDownload, repost, share)
                ).build();

        // The task id is stored under the link so downloadOne can cancel it and
        // showOrNoBtnDownloadAll can count running downloads.
        int taskId = manager.add(request);
        try {
            downloadRequestQueue.put(link, taskId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the history screen, this removes the row only from the list and the view; the
     * database record and any file stay.
     */
    public void animateDeleteItem(final View v) {
        final String itemTag = v.getTag().toString();
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        v.clearAnimation();
        TranslateAnimation translate = new TranslateAnimation(0, -width, 0, 0);
        translate.setDuration(125);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                items = removeByTag(itemTag);
                itemList.removeView(v);
                showOrNoBtnDownloadAll();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(translate);
    }

    /**
     * Drops every item with this download link and replaces adapter with one over the filtered
     * list.
     */
    private ArrayList<Item> removeByTag(String tag) {
        ArrayList<Item> arr = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (! TextUtils.equals(item.getDownloadLink(), tag)) {
                arr.add(item);
            }
        }
        adapter = new ListItemAdapter(iMainActivity, arr);
        adapter.notifyDataSetChanged();
        return arr;
    }

    /**
     * doInBackground checks the connection and asks iSearch for the post's data off the UI thread.
     * onPostExecute reports an error or builds the rows on the UI thread.
     */
    private class PageParser extends AsyncTask {
        private JSONArray itemsData;
        private String error;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Context context = App.getAppInstance().getAppContext();
            if (! Utils.hasConnection(context)) {
                error = context.getString(R.string.no_enternet);
                return null;
            }
            JSONObject data = iSearch.getPostData(postUrl);
            try {
                // A present but empty error value does not count as a failure, and the items array
                // is still read.
                if (data.has("error")) {
                    error = data.getString("error");
                    if (!TextUtils.isEmpty(error)) {
                        return null;
                    }
                }
                // A missing items key throws a JSONException that is only printed, leaving
                // itemsData null; onPostExecute then reports that no items were found.
                itemsData = data.getJSONArray("items");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressBar.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(error)) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (itemsData == null || itemsData.length() == 0) {
                Toast.makeText(activity, R.string.page_items_not_found, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            for (int i = 0; i < itemsData.length(); i++) {
                Item item = null;
                try {
                    // Each entry is cast straight to Item, so the array must hold Item objects
                    // rather than JSON objects.
                    item = (Item)itemsData.get(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (item != null) {
                    items.add(item);
                    db = new DBHelper(App.getAppInstance());
                    // Every listed item is written to the database; createItem skips a link that
                    // is already stored, so reparsing the same post adds no second row.
                    db.createItem(item);
                    db.closeDB();
                }
            }
            // Rows are added in the same order as items, which the index loops in downloadAll and
            // showOrNoBtnDownloadAll rely on.
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, itemList);
                itemList.addView(view);
            }
            showOrNoBtnDownloadAll();
        }
    }

    /**
     * A new callback is made for each request and holds that row's widgets, so updates reach the
     * row that started the download.
     */
    private class MyDownloadCallback extends DownloadCallback {

        private String url;
        private Item item;
        private Button btnDownload;
        private ProgressBar progressBarDownload;
        private boolean repost;
        private boolean share;

        MyDownloadCallback(Item item, Button btnDownload, ProgressBar progressBarDownload, boolean repost, boolean share) {
            this.item = item;
            this.btnDownload = btnDownload;
            this.progressBarDownload = progressBarDownload;
            this.repost = repost;
            this.share = share;
            // The download link is the key removed from downloadRequestQueue and added to
            // downloadFiles when the download ends.
            this.url = item.getDownloadLink();
        }

        @Override
        public void onProgress(int downloadId, long current, long total) {
            // Example: 512 of 2048 bytes gives 25. A full 100 is shown as 0.
            int percent = (int) (current * 100f / total);
            if (percent == 100) {
                percent = 0;
            }
            progressBarDownload.setProgress(percent);
        }

        @Override
        public void onSuccess(int downloadId, String filePath) {
            progressBarDownload.setVisibility(View.GONE);
            btnDownload.setText(R.string.text_open);
            // Storing the path in the record lets later taps and the history screen find the saved
            // file.
            item.setFilePath(filePath);
            db = new DBHelper(App.getAppInstance());
            db.updateItem(item);
            db.closeDB();
            // Both actions run if both flags are set; each is passed the same file.
            if (repost) {
                Utils.sendToInstagram(filePath, (MainActivity) activity);
            }
            if (share) {
                Utils.shareMedia(filePath, (MainActivity) activity);
            }
            try {
                // The path is recorded before the queue entry is removed, so the row's next tap
                // opens the file.
                downloadFiles.put(url, filePath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            downloadRequestQueue.remove(url);
            showOrNoBtnDownloadAll();
        }

        @Override
        public void onStart(int downloadId, long totalBytes) {
        }

        @Override
        public void onFailure(int downloadId, int statusCode, String errMsg) {
            // Failure sets the row back to Save and drops its queue entry, so the next tap starts
            // a new download.
            Toast.makeText(activity, errMsg, Toast.LENGTH_LONG)
                    .show();
            progressBarDownload.setVisibility(View.GONE);
            btnDownload.setText(R.string.text_save);
            downloadRequestQueue.remove(url);
            showOrNoBtnDownloadAll();
        }
    }
}
