/*
 * Shows the items saved earlier, read from the local database, and lets the user open, share,
 * repost or delete each one. onAttach keeps the host activity. onActivityCreated builds the
 * adapter over items and starts a background task that reads every stored item, then on the UI
 * thread appends them to items and adds one row view per adapter entry to itemList. Row actions
 * find their item in the database by the download link held in the row's tag. Pull-to-refresh
 * swaps in a new instance of this fragment, which loads again from the database.
 */
package ru.miritor.instahelper.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

import ru.miritor.instahelper.App;
import ru.miritor.instahelper.R;
import ru.miritor.instahelper.adapters.HistoryItemAdapter;
import ru.miritor.instahelper.model.Item;
import ru.miritor.instahelper.ui.activites.IMainActivity;
import ru.miritor.instahelper.ui.activites.MainActivity;
import ru.miritor.instahelper.utils.Constants;
import ru.miritor.instahelper.utils.DBHelper;
import ru.miritor.instahelper.utils.Utils;

public class FragmentHistory extends MyFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "FragmentHistory";
    /**
     * Filled by onPostExecute after the adapter has been built over it; removeByTag replaces the
     * reference with a new filtered list.
     */
    public ArrayList<Item> items = new ArrayList<>();
    public HistoryItemAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    protected getItemsFromDB getItemsFromDB;
    private FragmentActivity activity;
    private IMainActivity iMainActivity;
    @BindView(R.id.itemList)
    LinearLayout itemList;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Shared by openItem and the delete handler, each of which opens a new helper and closes it
     * before returning.
     */
    private DBHelper db;
    public FragmentHistory() {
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

        // iMainActivity is set in onAttach, which runs before this callback; the adapter and the
        // load task are only created when it is present.
        if (iMainActivity != null) {
            adapter = new HistoryItemAdapter(iMainActivity, items);
            progressBar.setVisibility(View.VISIBLE);
            getItemsFromDB = new getItemsFromDB();
            getItemsFromDB.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs for every destroyed instance, including the one replaced by onRefresh, so the
        // host's destroy is called each time.
        iMainActivity.destroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be a MainActivity; only the IMainActivity cast below is rewrapped with
        // the host's name in the message.
        activity = (MainActivity) context;
        try {
            iMainActivity = (IMainActivity) activity;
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
    public void onRefresh() {
        // The new instance replaces this one in frame_container under the history tag and reloads
        // from the database in its own onActivityCreated.
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        FragmentHistory fragment = new FragmentHistory();
        fragmentTransaction.replace(R.id.frame_container, fragment, Constants.TAG_FRAGMENT_HISTORY);
        fragmentTransaction.commit();
    }

    /**
     * view is a control three levels below the row, whose tag is the item's download link and the
     * database key. repost takes precedence: it sends the file to Instagram; otherwise share
     * shares it; otherwise the file opens in a viewer.
     */
    public void openItem(View view, boolean repost, boolean share) {
        String itemTag = ((View)view.getParent().getParent().getParent()).getTag().toString();
        db = new DBHelper(App.getAppInstance());
        Item item = db.getItemByUrl(itemTag);
        db.closeDB();
        if (! repost) {
            if (share) {
                Utils.shareMedia(item.getFilePath(), (MainActivity) activity);
            } else {
                File imageFile = new File(item.getFilePath());
                // The extension comes from the file URI, so a path ending in instaHelper_1.jpg
                // gives jpg, which MimeTypeMap maps to image/jpeg for the viewer intent.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(imageFile).toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Intent openImageIntent = new Intent(Intent.ACTION_VIEW);
                openImageIntent.setDataAndType(Uri.fromFile(imageFile), mimeType);
                startActivity(openImageIntent);
            }
        } else {
            Utils.sendToInstagram(item.getFilePath(), (MainActivity)activity);
        }
    }

    public void animateDeleteItem(final View v) {
        final String itemTag = v.getTag().toString();
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        v.clearAnimation();
        // Slides the row left by the full display width over 125 ms; all deletion work waits for
        // onAnimationEnd.
        TranslateAnimation translate = new TranslateAnimation(0, -width, 0, 0);
        translate.setDuration(125);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                db = new DBHelper(App.getAppInstance());
                Item item = db.getItemByUrl(itemTag);
                Log.d(TAG, "onAnimationEnd: "+item.getFilePath() + " = " + new File(item.getFilePath()));
                // The file is deleted before the database record, and the result of delete is not
                // checked.
                new File(item.getFilePath()).delete();
                db.deleteItem(item);
                db.closeDB();
                items = removeByTag(itemTag);
                itemList.removeView(v);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(translate);
    }

    /**
     * Builds a new list without every item whose download link equals tag, so all entries with
     * that link go. It also replaces adapter with one over the new list; the row view itself is
     * removed by the caller.
     */
    private ArrayList<Item> removeByTag(String tag) {
        ArrayList<Item> arr = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (! TextUtils.equals(item.getDownloadLink(), tag)) {
                arr.add(item);
            }
        }
        adapter = new HistoryItemAdapter(iMainActivity, arr);
        adapter.notifyDataSetChanged();
        return arr;
    }

    /**
     * Raw AsyncTask: doInBackground reads all rows off the UI thread, and onPostExecute fills
     * items and builds the rows on the UI thread.
     */
    private class getItemsFromDB extends AsyncTask {
        private ArrayList<Item> itemsData;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a worker thread, so it keeps a helper of its own apart from the db field
            // that openItem and the delete handler use.
            DBHelper db = new DBHelper(App.getAppInstance());
            itemsData = db.getAllItems();
            db.closeDB();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressBar.setVisibility(View.GONE);

            // Null entries from the database are skipped.
            for (int i = 0; i < itemsData.size(); i++) {
                Item item = itemsData.get(i);
                if (item != null) {
                    items.add(item);
                }
            }
            // itemList is a plain LinearLayout, so rows exist only as the views added here; later
            // changes to the adapter do not alter them.
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, itemList);
                itemList.addView(view);
            }
        }
    }

}
