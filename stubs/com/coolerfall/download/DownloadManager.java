/*
 * Stand-in for the download library's DownloadManager, which no registry here serves. Each task
 * downloads on a background thread into its destination file, retries network errors as its
 * request asks, and reports on the main thread; a cancelled task reports nothing more.
 */
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadManager {

    private final Handler mainHandler;
    private final OkHttpDownloader downloader;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private DownloadManager(Builder builder) {
        mainHandler = new Handler(builder.context.getMainLooper());
        downloader = builder.downloader;
    }

    public int add(DownloadRequest request) {
        Task task = new Task(lastId.incrementAndGet(), request);
        tasks.put(task.id, task);
        executor.execute(task);
        return task.id;
    }

    public void cancel(int downloadId) {
        Task task = tasks.remove(downloadId);
        if (task != null) {
            task.cancel();
        }
    }

    public void cancelAll() {
        for (Integer downloadId : new ArrayList<>(tasks.keySet())) {
            cancel(downloadId);
        }
    }

    /**
     * The tasks added and not yet ended or cancelled.
     */
    public int getTaskSize() {
        return tasks.size();
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadRequest request;
        final File file;
        volatile boolean cancelled;
        volatile Call call;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
            this.file = new File(request.destinationFilePath);
        }

        void cancel() {
            cancelled = true;
            Call running = call;
            if (running != null) {
                running.cancel();
            }
        }

        @Override
        public void run() {
            int statusCode = 0;
            String errMsg = null;
            for (int attempt = 0; attempt <= request.retryTime && !cancelled; attempt++) {
                if (attempt > 0 && !sleep(request.retryIntervalMillis)) {
                    break;
                }
                try {
                    call = downloader.newCall(request.url);
                    try (Response response = call.execute()) {
                        if (!response.isSuccessful()) {
                            // The server's answer stands: asking again would get the same one.
                            statusCode = response.code();
                            errMsg = statusCode + " " + response.message();
                            break;
                        }
                        write(response.body());
                        report(new Runnable() {
                            @Override
                            public void run() {
                                request.downloadCallback.onSuccess(id, file.getAbsolutePath());
                            }
                        });
                        return;
                    }
                } catch (IOException | IllegalArgumentException e) {
                    file.delete();
                    errMsg = e.toString();
                }
            }
            final int code = statusCode;
            final String message = errMsg;
            report(new Runnable() {
                @Override
                public void run() {
                    request.downloadCallback.onFailure(id, code, message);
                }
            });
        }

        private void write(ResponseBody body) throws IOException {
            final long total = body.contentLength();
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    request.downloadCallback.onStart(id, total);
                }
            });
            long written = 0;
            long lastReport = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= request.progressIntervalMillis) {
                        lastReport = now;
                        final long current = written;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.downloadCallback.onProgress(id, current, total);
                            }
                        });
                    }
                }
            }
        }

        private boolean sleep(long millis) {
            try {
                Thread.sleep(millis);
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }

        /**
         * Runs the callback on the main thread unless the task was cancelled by then.
         */
        private void post(final Runnable callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.run();
                    }
                }
            });
        }

        /**
         * The task's last word: it leaves the count of tasks before its callback runs; a task
         * cancelled by then leaves no file behind.
         */
        private void report(final Runnable callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        file.delete();
                    } else {
                        tasks.remove(id);
                        callback.run();
                    }
                }
            });
        }
    }

    public static final class Builder {
        private Context context;
        private OkHttpDownloader downloader;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
