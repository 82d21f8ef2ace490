/*
 * Sends JSON bodies by HTTP POST in the background and keeps unsent uploads in the app's shared
 * preferences so they survive restarts. A lazily created singleton loads that queue on first use,
 * and each change to the queue rewrites the stored JSON. Keyed items are unique within the queue,
 * and a newer item with the same key replaces the older one. upload sends at once when the network
 * is connected and otherwise queues keyed items. transmitQueuedItems flushes the whole queue when
 * online.
 */
package com.lanmetra.thechurchapp.api;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.net.AsyncDownloader;
import com.lanmetra.util.net.DownloadListener;
import com.lanmetra.util.net.PostBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AsyncDataUploader {
	/**
	 * Preferences key holding the queue as JSON.
	 */
	private static final String ASYNC_DATA_QUEUE = "AsyncDataQueue";
	private static AsyncDataUploader instance = null;
	private ArrayList<QueuedUpload> queue;

	private AsyncDataUploader() {
		loadQueue();
		if(queue == null) {
			queue = new ArrayList<QueuedUpload>();
		}
	}

	private static AsyncDataUploader getInstance() {
		if(instance == null) {
			instance = new AsyncDataUploader();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private void loadQueue() {
		// With no saved value the JSON string is null, and Gson's fromJson then returns null,
		// which the constructor replaces with an empty list.
		String queueJson = TheChurchApp.getAppPreferences().getString(AsyncDataUploader.ASYNC_DATA_QUEUE, null);
		Type t = new TypeToken<ArrayList<QueuedUpload>>(){}.getType();
		// Only fields marked @Expose are read or written, and every field of QueuedUpload carries
		// that mark.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		queue = gson.fromJson(queueJson, t);
	}

	private void saveQueue() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String queueJson = gson.toJson(queue);
		SharedPreferences.Editor editor = TheChurchApp.getAppPreferences().edit();
		editor.putString(AsyncDataUploader.ASYNC_DATA_QUEUE, queueJson);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Example: queued key "A" at time 100 and a new "A" at time 200: the queued entry takes the
	 * new url, body, retry count and time, and no second entry is added. A new item with an older
	 * time is dropped. In every case the queue is saved.
	 */
	private void queueItem(QueuedUpload item) {
		boolean itemFound = false;
		// find duplicate keys, and leave the most recent timestamp
		for(QueuedUpload q : queue) {
			if(q.key.equals(item.key)) {
				if(q.timestamp < item.timestamp) {
					q.url = item.url;
					q.body = item.body;
					q.retryCount = item.retryCount;
					q.timestamp = item.timestamp;
				}
				itemFound = true;
				break;
			}
		}
		if(!itemFound) {
			queue.add(item);
		}
		saveQueue();
	}

	/**
	 * Items without a key are only ever sent directly; when offline, they are discarded.
	 */
	private void uploadItem(QueuedUpload item) {
		if(NetUtil.isNetworkConnected()) {
			// there may be an older item in the queue that needs
			// to be removed
			for(int i = queue.size() - 1; i >= 0; i--) {
				// looping in reverse order (because we are removing
				// while iterating)
				QueuedUpload q = queue.get(i);
				if(q.key.equals(item.key)) {
					if(q.timestamp < item.timestamp) {
						queue.remove(i);
						break; // each item may contain only one key
					}
				}
			}
			// The send is asynchronous, so a failure reaches the listener inside send rather than
			// this method.
			item.send();
		} else if(item.key != null) {
			this.queueItem(item);
		}
	}

	/**
	 * Stores the item without trying to send it. Both url and key are needed; otherwise nothing
	 * happens.
	 */
	public static void queue(String url, String body, String key, int retryCount) {
		if(url != null && key != null) {
			QueuedUpload uploadItem = new QueuedUpload(url, body, key, retryCount);
			AsyncDataUploader.getInstance().queueItem(uploadItem);
		}
	}

	public static void upload(String url, String body, String key, int retryCount) {
		if(url != null) {
			QueuedUpload uploadItem = new QueuedUpload(url, body, key, retryCount);
			AsyncDataUploader.getInstance().uploadItem(uploadItem);
		}
	}

	public static void transmitQueuedItems() {
		if(NetUtil.isNetworkConnected()) {
			ArrayList<QueuedUpload> queue = AsyncDataUploader.getInstance().queue;
			// Each item is handed to send and the list is cleared right after. An item that fails
			// comes back only through its own retry in onError.
			for(QueuedUpload item : queue) {
				item.send();
			}
			queue.clear();
			AsyncDataUploader.getInstance().saveQueue();
		}
	}

	private static class QueuedUpload {
		@Expose public long timestamp;
		@Expose public String url;
		@Expose public String body;
		@Expose public String key;
		@Expose public int retryCount;

		// used for serializing a list of QueuedUpload items
		public QueuedUpload() { }

		public QueuedUpload(String url, String body, String key, int retryCount) {
			this.url = url;
			this.body = body;
			this.key = key;
			this.retryCount = retryCount;
			this.timestamp = System.currentTimeMillis();
		}

		public void send() {
			PostBody payload = new PostBody();
			// getBytes encodes with the platform default charset.
			payload.body = this.body.getBytes();
			payload.contentType = "application/json";

			DownloadListener downloadListener = new DownloadListener() {
				@Override
				public void onError(Exception e) {
					// if the http post fails, add the item to the
					// queue
					if(QueuedUpload.this.key != null && QueuedUpload.this.retryCount > 0) {
						QueuedUpload.this.retryCount--;
						AsyncDataUploader.getInstance().queueItem(QueuedUpload.this);
					}
				}
			};

			AsyncDownloader d = new AsyncDownloader(downloadListener);
			d.startWithBody(this.url, null, payload);
		}
	}
}
