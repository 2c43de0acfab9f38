package ti.dfusionmobile.download;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ti.dfusionmobile.tiInterface;

/**
 * Downloads files for the native side. Once register has run, the native side starts a download
 * with its own id and may cancel it by that id; each download runs on a thread of its own and
 * reports started, data, progress and then finished, failed or canceled.
 */
public class tiDownloadManager {

	/** Error given to the native side when the download fails on an I/O error. */
	public static final int DOWNLOAD_ERROR_IO = -1;

	private static final int CHUNK_SIZE = 8192;

	private static final String LOGTAG = tiDownloadManager.class.getName();

	private final Map<Integer, DownloadTask> _tasks = new ConcurrentHashMap<Integer, DownloadTask>();

	public void register(GLSurfaceView view) {
		Log.i(LOGTAG, "DownloadManager going to register with native DownloadManager");
		// The slash-separated name matches this class's package and name.
		tiInterface.getInstance().SDK_instanceRegisterDownloadManager(this,
				"ti/dfusionmobile/download/tiDownloadManager");
	}

	/* INTERNED CALLS FROM NATIVE SIDE */

	public boolean startDownload(int downloadID, String url) {
		Log.i(LOGTAG, "startDownload " + downloadID + " : " + url);
		DownloadTask task = new DownloadTask(downloadID, url);
		_tasks.put(downloadID, task);
		task.start();
		return true;
	}

	/**
	 * @return false when no download of that id is running
	 */
	public boolean cancelDownload(int downloadID) {
		DownloadTask task = _tasks.get(downloadID);
		if (task == null) {
			return false;
		}
		task.cancel();
		return true;
	}

	/* DIRECT CALLS FROM JAVA SIDE */

	public void stopAllTasks() {
		for (DownloadTask task : _tasks.values()) {
			task.cancel();
		}
	}

	private class DownloadTask extends Thread {
		private final int _id;
		private final String _url;
		private volatile boolean _canceled = false;

		DownloadTask(int id, String url) {
			_id = id;
			_url = url;
		}

		/**
		 * The task itself stops at its next chunk and tells the native side, so no data follows
		 * the cancel notification.
		 */
		void cancel() {
			_canceled = true;
		}

		public void run() {
			tiInterface sdk = tiInterface.getInstance();
			int error = 0;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(_url).openConnection();
				int status = connection.getResponseCode();
				if (status >= 400) {
					error = status;
				} else {
					sdk.SDK_instanceNotifyStartedDownload(_id, connection.getContentLength());
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[CHUNK_SIZE];
					int total = 0;
					int n;
					while (!_canceled && (n = in.read(buffer)) != -1 && !_canceled) {
						sdk.SDK_instanceSendDataToDownloadManager(_id, buffer, n);
						total += n;
						sdk.SDK_instanceNotifyProgressDownload(_id, total);
					}
					in.close();
				}
			} catch (IOException e) {
				Log.e(LOGTAG, "Download " + _id + " failed : " + e);
				error = DOWNLOAD_ERROR_IO;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				_tasks.remove(_id, this);
			}

			if (_canceled) {
				sdk.SDK_instanceNotifyCanceledDownload(_id, 0);
			} else if (error == 0) {
				sdk.SDK_instanceNotifyFinishedDownload(_id, 0);
			} else {
				sdk.SDK_instanceNotifyFailedDownload(_id, error);
			}
		}
	}
}
