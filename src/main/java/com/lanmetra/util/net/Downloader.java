/*
 * Schedules downloads through process-wide static queues, starting a new one only while fewer than
 * three are active. The enqueue methods wrap a URL in a DownloadTask. addToQueue puts it in
 * priorityQueue, which holds in-memory results and at most six entries, or in queue, which holds
 * file targets and URLs already running. startNext takes from priorityQueue first. start asks the
 * callback whether to begin, registers the task in active by URL and bridges AsyncDownloader
 * events to DownloadCallback; each finish, failure or cancel releases the task and calls
 * startNext, which keeps the queues draining.
 */
package com.lanmetra.util.net;

import android.os.Environment;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class Downloader {
    private class DownloadTask {
        public String url;
        public String path;
        /**
         * True when path is non-null; such tasks go only to queue and need the priorityBusy flag
         * to start.
         */
        public boolean hasTargetFile;
        public AsyncDownloader asyncTask;
        public long startedAt;
        /**
         * Size of the file at path when the task started; notifyProgress subtracts it from the
         * byte count to get the rate.
         */
        public long startOffset;
        /**
         * Zero at start, so the first progress event always passes the throttle.
         */
        public long lastNotifyAt;
        public Object tag;
        public DownloadCallback listener;

        public void clear() {
            tag = null;
            url = null;
            path = null;
            asyncTask = null;
        }
    }

    public interface DownloadCallback {
        boolean shouldBeginDownload(String url, String path, Object tag);

        void onProgressChanged(String url, Object tag, long current, long total, long timeLeft);

        void onDownloadComplete(byte[] bytes, String url, String path, Object tag);

        void onDownloadFailed(String url, String path, Object tag);
    }

    /**
     * Minimum gap between two progress callbacks for one task.
     */
    private static long progressIntervalMs = 500;

    private static ConcurrentLinkedQueue<DownloadTask> queue = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<DownloadTask> priorityQueue = new ConcurrentLinkedQueue<>();
    /**
     * Running tasks keyed by URL; a task enters in start and leaves in release.
     */
    private static ConcurrentHashMap<String, DownloadTask> active = new ConcurrentHashMap<>();
    /**
     * Held while a file-target task is starting or running; release clears it, and so does start
     * when it refuses the task.
     */
    private static AtomicBoolean priorityBusy = new AtomicBoolean(false);

    private static Downloader INSTANCE = new Downloader();

    public static String getDownloadDir(Class<?> type) {
        // Drops everything up to the last dot, so com.example.Foo gives "Foo". The directory is
        // app-specific external storage, and it is null when that storage is unavailable.
        String dirName = type.getName().replaceAll(".*\\.", "");
        File dir = TheChurchApp.getInstance().getExternalFilesDir(dirName);

        if (dir != null) {
            return dir.getAbsolutePath();
        }

        return null;
    }

    public static String getDownloadPath(Class<?> type, String url) {
        String dir = getDownloadDir(type);

        // With no directory the result is null, and enqueueInDir then downloads into memory.
        return dir == null
                ? null
                : String.format("%s/%s", dir, toFileName(url));
    }

    public static void enqueue(String url, Object tag, DownloadCallback listener) {
        INSTANCE.enqueueInstance(url, tag, listener, null);
    }

    public static void enqueueInDir(String url, Object tag, DownloadCallback listener, Class<?> type) {
        String path = type == null ? null : getDownloadPath(type, url);

        INSTANCE.enqueueInstance(url, tag, listener, path);
    }

    public static void enqueueToPath(String url, Object tag, DownloadCallback listener, String path) {
        INSTANCE.enqueueInstance(url, tag, listener, path);
    }

    public static boolean isStorageAvailable() {
        String storageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(storageState)
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
    }

    /**
     * Only running tasks can be cancelled; queued ones give false. The AsyncDownloader's
     * onCancelled then releases the task without calling the DownloadCallback.
     */
    public static boolean cancel(String url) {
        if (active.containsKey(url)) {
            DownloadTask task = active.get(url);
            task.asyncTask.cancel();
            return true;
        }

        return false;
    }

    private static void notifyProgress(long current, long total, final DownloadTask task) {
        if (task.listener != null) {
            long now = System.currentTimeMillis();

            if (now > task.lastNotifyAt + progressIntervalMs) {
                long downloaded = (current - task.startOffset);
                long duration = (System.currentTimeMillis() - task.startedAt);
                // Elapsed time scaled by remaining over downloaded bytes: after 2000 ms with
                // startOffset 0, current 1,000,000 and total 3,000,000 it is 2000 × 2,000,000 /
                // 1,000,000 = 4000 ms. When downloaded is zero or less it is -1.
                long timeLeft = downloaded > 0 ? duration * (total - current) / (downloaded) : -1;

                task.lastNotifyAt = now;
                task.listener.onProgressChanged(task.url, task.tag, current, total, timeLeft);
            }
        }
    }

    private static void addToQueue(DownloadTask task) {
        // A URL that is already running goes to the backlog, not priorityQueue, so it waits behind
        // the other queued work.
        if (active.containsKey(task.url)) {
            Log.d("Downloader",
                    "Download already in progress. Adding to backlog. " + task.url
            );

            queue.add(task);
        } else if (task.hasTargetFile) {
            queue.add(task);
        } else {
            // When six are waiting, the oldest moves to queue to make room, so the newest
            // in-memory requests start first.
            if (priorityQueue.size() >= 6) {
                DownloadTask lowPriorityTask = priorityQueue.poll();
                if (lowPriorityTask != null) {
                    queue.add(lowPriorityTask);
                }

                priorityQueue.add(task);

                Log.d("Downloader",
                        "Maximum priority items reached. Demoting " +
                                lowPriorityTask.url + " in favor of " + task.url
                );
            } else {
                priorityQueue.add(task);
            }
        }

        // only start another download while fewer than three are running
        if (active.size() < 3) {
            startNext();
        }
    }

    private static void notifyError(final DownloadTask task, Exception error) {
        Log.e("Downloader", "Error loading " + task.url + ": " + error.toString());

        error.printStackTrace();

        // Released before the callback, so the URL is no longer active if the listener enqueues it
        // again.
        release(task);

        if (task.listener != null) {
            task.listener.onDownloadFailed(task.url, task.path, task.tag);
        }
    }

    private void enqueueInstance(String url, Object tag, DownloadCallback callback, String path) {
        if (url != null) {
            DownloadTask t = new DownloadTask();
            t.url = url;
            t.tag = tag;
            t.listener = callback;
            t.hasTargetFile = path != null;
            t.path = path;

            addToQueue(t);
        }
    }

    private static void notifySuccess(byte[] bytes, final DownloadTask task) {
        Log.d("Downloader", "File Loaded: " + task.url);

        release(task);
        if (task.listener != null) {
            task.listener.onDownloadComplete(bytes, task.url, task.path, task.tag);
        }
    }

    public static boolean isActive(String url) {
        return active.containsKey(url);
    }

    public static String toFileName(String name) {
        String filename = name.replaceAll("\\?.*", "");
        filename = filename.substring(filename.lastIndexOf('/') + 1);

        if (filename == null) {
            filename = "";
        }

        String extension = FileUtil.getExtension(filename);
        if (extension.length() > 0) {
            extension = "." + extension;
            filename = filename.substring(0, filename.length() - extension.length());
        }

        long id = AppInfo.getUniqueId();

        String newName = String.format("%s%d%s", filename, id, extension);

        // keep the start and the end (with the extension) within 127 characters
        if (newName.length() > 127) {
            // A 200-character name keeps its first 63 characters and its last 64, 127 in total.
            newName = newName.substring(0, 63) + newName.substring(newName.length() - 64);
        }

        return newName;
    }

    /**
     * priorityQueue goes first. Otherwise queue is walked once around: a file-target task that
     * cannot take priorityBusy goes back to the tail, and the first task without a file target, or
     * one that won the flag, is started.
     */
    private static void startNext() {
        DownloadTask t = priorityQueue.poll();

        if (t == null) {
            for (int i = 0; i < queue.size(); i++) {
                t = queue.poll();

                // only allow one download to a target file at a time
                if (t.hasTargetFile && !priorityBusy.compareAndSet(false, true)) {
                    queue.add(t);
                    t = null;
                } else {
                    break;
                }
            }
        }

        if (t != null) {
            start(t);
        }
    }

    private static void release(DownloadTask task) {
        if (task.url != null) {
            active.remove(task.url);
        }

        if (task.hasTargetFile) {
            priorityBusy.set(false);
        }
    }

    private static void start(final DownloadTask task) {
        // A task with no URL, or one refused by shouldBeginDownload, is dropped without any
        // callback.
        if (task != null && StringUtils.hasText(task.url)
                && (task.listener == null || task.listener.shouldBeginDownload(task.url, task.path, task.tag))) {

            AsyncDownloader downloader = new AsyncDownloader(new DownloadListener() {
                @Override
                public void onFileSaved() {
                    // A saved file is reported as success with null bytes; the callback uses the
                    // path instead.
                    onSuccess(null);
                }

                @Override
                public void onProgress(long current, long total) {
                    notifyProgress(current, total, task);
                }

                @Override
                public void onError(Exception error) {
                    notifyError(task, error);
                    // clear() runs after the callbacks because they still read url, path and tag.
                    task.clear();
                    startNext();
                }

                @Override
                public void onSuccess(byte[] bytes) {
                    notifySuccess(bytes, task);
                    task.clear();
                    startNext();
                }

                @Override
                public void onCancelled() {
                    release(task);
                    startNext();
                }
            });

            task.asyncTask = downloader;
            task.startedAt = System.currentTimeMillis();
            task.startOffset = FileUtil.getFileSize(task.path);
            task.lastNotifyAt = 0;

            // Registered before the AsyncTask starts, so isActive and cancel see the task at once.
            active.put(task.url, task);

            if (task.path != null) {
                downloader.startToPath(task.url, task.path);
            } else {
                downloader.start(task.url);
            }
        } else if (task != null && task.hasTargetFile) {
            // Returns the priorityBusy flag that startNext took for this refused file-target task;
            // left set, it would keep every later file download waiting.
            priorityBusy.set(false);
        }
    }

    private Downloader() {
    }
}
