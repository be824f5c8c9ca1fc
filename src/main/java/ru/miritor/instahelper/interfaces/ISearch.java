/*
 * Contract to check a post link and to fetch its items and error as JSON.
 */
package ru.miritor.instahelper.interfaces;

import org.json.JSONObject;

public interface ISearch {
    boolean checkLink(String postLink);
    JSONObject getPostData(String postLink);
    void getPage(String postLink) throws Exception;
}
