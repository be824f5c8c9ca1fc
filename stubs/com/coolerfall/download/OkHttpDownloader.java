/*
 * Stand-in for the download library's OkHttpDownloader, which no registry here serves: fetches a
 * link with OkHttp, which honours the JVM's proxy settings.
 */
package com.coolerfall.download;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttpDownloader {

    private final OkHttpClient client;

    private OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpDownloader create() {
        return new OkHttpDownloader(new OkHttpClient());
    }

    Call newCall(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }
}
