package ru.miritor.instahelper.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.miritor.instahelper.App;
import ru.miritor.instahelper.R;
import ru.miritor.instahelper.interfaces.ISearch;
import ru.miritor.instahelper.model.Item;
import ru.miritor.instahelper.utils.Constants;

/**
 * Класс для поиска фоток/видео по ссылке
 */

public class Search implements ISearch {

    // список найденых фоток/видео
    private JSONArray items;

    // экземпляр класса
    private static Search instance;

    // паттерн проверки ссылки на пост
    private static Pattern linkPattern;

    // OkHttp клиент
    private final OkHttpClient client;

    /**
     * Set on failure paths and cleared as each lookup starts, so it tells of the current lookup only.
     */
    private String error;

    static {
        // паттерн для проверки ссылки на пост
        linkPattern = Pattern.compile("instagram.com/p/([A-Za-z0-9_-]+)/?(\\?.*)?");
    }

    /**
     * Public, so callers such as ClipboardService can hold their own instance with its own items
     * and error state, apart from the shared one.
     */
    public Search () {
        this.client = new OkHttpClient();
        this.items = new JSONArray();
    }

    /**
     * @return Search - возвращает экземпляр класс
     */
    public static ISearch getInstance () {

        // Lazy creation without synchronisation: two threads calling at once can each build a
        // separate instance.
        if (instance == null) {
            instance = new Search();
        }
        return instance;
    }

    /**
     * @param postLink - проверяем на корректоность ссылку для скачивания поста
     */
    @Override
    public boolean checkLink(String postLink) {
        postLink = postLink.trim().replace("https://", "")
                .replace("http://", "")
                .replace("www.", "");
        // matches() needs the whole string to fit: a query string such as a share link's
        // "?utm_source=..." may follow the shortcode, any extra path makes the link fail.
        return linkPattern.matcher(postLink).matches();
    }

    /**
     * @param postLink - получаем данные о посте по ссылка
     */
    @Override
    public JSONObject getPostData (String postLink) {

        // Always returned, even when the lookup throws; in that case it stays an empty object with
        // no "items" or "error" keys.
        JSONObject data = new JSONObject();

        try {
            // получение с помошью json запроса к json api
            getPage(postLink);

            try {
                // Both keys are read from fields after getPage, which resets them as it starts, so a
                // run that returns early reports what this lookup left.
                data.put("items", items);
                data.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * @param pageUrl - получаем данные о посте по ссылка и выводим список найденных элементов и название пользователя
     */
    @Override
    public void getPage(String pageUrl) throws Exception {

        // A query string that the link already has is dropped before the suffix is appended.
        pageUrl = pageUrl.split("\\?")[0] + "?__a=1";
        this.error = null;
        this.items = new JSONArray();
        Context context = App.getAppInstance().getAppContext();

        Request request = new Request.Builder()
                .url(pageUrl)
                .build();

        // Blocking network call; it must not run on the main thread. Reading the body closes the
        // response; a failed one is closed before returning.
        Response response = this.client.newCall(request).execute();

        // A non-2xx status sets the error and leaves items empty.
        if (!response.isSuccessful()) {
            response.close();
            this.error = context.getString(R.string.page_not_found);
            return;
        }

        // назначаем в строку полученное содержимое страницы
        String pageContent = response.body().string();

        // A body that isn't valid JSON throws JSONException out of this method.
        if (!TextUtils.isEmpty(pageContent)) {
            JSONObject json = new JSONObject(pageContent);
            this.getItemsFromJson(json);
            // items was emptied as this lookup started, so this check reflects only the current
            // page.
            if (items == null || items.length() == 0) {
                this.error = context.getString(R.string.page_items_not_found);
                return;
            }
        } else {
            this.error = context.getString(R.string.errot_empty_body);
        }
    }


    /**
     * Fills items, which getPage has just emptied, from the "graphql.shortcode_media" tree. A
     * missing level leaves the list empty and is not an error. Required keys such as "is_video" and "is_ad" throw if absent.
     */
    private void getItemsFromJson(JSONObject json) throws JSONException {

        if (! json.has("graphql")) {
            return;
        }

        JSONObject graphql = json.getJSONObject("graphql");

        if (! graphql.has("shortcode_media")) {
            return;
        }

        JSONObject shortcodeMedia = graphql.getJSONObject("shortcode_media");

        // is_video wins over is_ad, and an ad that isn't a video gets the type "unknown".
        boolean isVideo = shortcodeMedia.getBoolean("is_video");
        boolean isAd = shortcodeMedia.getBoolean("is_ad");
        String caption = "";
        String owner = "";

        if (shortcodeMedia.has("edge_media_to_caption")) {
            JSONArray captionArray = shortcodeMedia.getJSONObject("edge_media_to_caption").getJSONArray("edges");
            if (captionArray.length() > 0) {
                JSONObject captionNode = (JSONObject) captionArray.get(0);
                if (captionNode.has("node")) {
                    JSONObject node = captionNode.getJSONObject("node");
                    if (node.has("text")) {
                        caption = node.getString("text");
                    }
                }
            }
        }

        if (shortcodeMedia.has("owner")) {
            JSONObject ownerNode = shortcodeMedia.getJSONObject("owner");
            if (ownerNode.has("username")) {
                owner = ownerNode.getString("username");
            }
        }

        String postType = Constants.TYPE_UNKNOWN;

        if (isVideo) {
            postType = Constants.TYPE_VIDEO;
        } else if (isAd) {
            postType = Constants.TYPE_UNKNOWN;
        } else {
            postType = Constants.TYPE_PHOTO;
        }

        String downloadLink = null;
        String previewLink = null;

        //  <BY MULTI>
        if (shortcodeMedia.has("edge_sidecar_to_children")) {
            JSONObject multi = shortcodeMedia.getJSONObject("edge_sidecar_to_children");
            if (multi.has("edges")) {
                JSONArray multiArray = multi.getJSONArray("edges");
                for (int i=0; i<multiArray.length(); i++) {
                    JSONObject node = (JSONObject) multiArray.get(i);
                    if (node.has("node")) {
                        // Reset for each child, so a child with no display_resources gets a null
                        // preview instead of its neighbour's.
                        previewLink = null;
                        JSONObject nodeObject = node.getJSONObject("node");
                        if (nodeObject.has("display_resources")) {
                            JSONArray displayResourcesArray = nodeObject.getJSONArray("display_resources");
                            // берём последний (самый большой) вариант
                            for (int j=displayResourcesArray.length()-1; j<displayResourcesArray.length(); j++) {
                                JSONObject resourceObject = (JSONObject) displayResourcesArray.get(j);
                                previewLink = resourceObject.getString("src");
                            }
                        }
                        String itemType;
                        if (nodeObject.getBoolean("is_video")) {
                            itemType = Constants.TYPE_VIDEO;
                            // Video children download from video_url. Other children reuse the
                            // preview image URL, so their type follows the post type, which is
                            // "unknown" for ads.
                            downloadLink = nodeObject.getString("video_url");
                        } else {
                            itemType = postType;
                            downloadLink = previewLink;
                        }
                        // Item objects are put into the JSONArray directly, not converted to JSON.
                        items.put(new Item(downloadLink, itemType, caption, previewLink, owner));
                    }
                }
            }
        } else { //  <BY SINGLE>

            if (shortcodeMedia.has("display_resources")) {
                JSONArray displayResourcesArray = shortcodeMedia.getJSONArray("display_resources");
                // Runs once, on the last entry only; a length of 0 leaves previewLink null.
                for(int i=displayResourcesArray.length()-1; i<displayResourcesArray.length(); i++){
                    JSONObject displayResourcesObject = (JSONObject) displayResourcesArray.get(i);
                    previewLink = displayResourcesObject.getString("src");
                }
            }

            if (postType.equals(Constants.TYPE_PHOTO)) {
                downloadLink = previewLink;
            } else if (postType.equals(Constants.TYPE_VIDEO)) {
                downloadLink = shortcodeMedia.getString("video_url");
            } else {
                // Unknown or ad posts get empty links rather than null, so they still pass the
                // null check below and are added.
                downloadLink = "";
                previewLink = "";
            }

            // есть что скачать
            if (previewLink != null) {
                items.put(new Item(downloadLink, postType, caption, previewLink, owner));
            }

        }
    }
}
