/*
 * Runs one task's download on a pool supplied by the caller and reports to registered listeners on
 * the main thread. start() bumps a run counter and submits download(run). stop() and destroy()
 * only clear a flag that the read loop polls through isCurrent(run), so a superseded run ends
 * without touching a newer run's state. With breakpoint support, keep() stores progress at each
 * whole-percent change, and a later run resumes from the temp file's length with a Range request.
 */
package com.lanvenor.autoupdater.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.Constants;
import com.lanvenor.autoupdater.datakeeper.DataKeeper;
import com.lanvenor.autoupdater.datakeeper.bean.SQLDownLoadInfo;
import com.lanvenor.autoupdater.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads one task on the service's pool into a temporary file, renamed to the task's file
 * when complete. With breakpoint support the task is kept in DataKeeper and resumed with a Range
 * request; without it a task starts from 0.
 */
public class DownLoader
{
	private static final String TEMP_SUFFIX = ".tmp";
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15 * 1000;

	private final Context mContext;
	private final SQLDownLoadInfo mInfo;
	private final ThreadPoolExecutor mPool;
	private final NotificationCompat.Builder mNotifyBuilder;
	private final String mUserID;
	private final DataKeeper mDataKeeper;
	/**
	 * Bound to the main looper, so post() delivers every listener callback on the UI thread,
	 * whichever pool thread calls it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by a caller-chosen string, so setting a listener under an existing key replaces the
	 * earlier one. It is guarded by its own lock rather than by this object.
	 */
	private final HashMap<String, DownLoadListener> mListeners = new HashMap<String, DownLoadListener>();
	private boolean mBreakpointSupport;
	/**
	 * True from start() until the run ends or stop() or destroy() clears it; read and written only
	 * under this object's lock.
	 */
	private boolean mOnDownload = false;
	/**
	 * Once set, keep() never writes the record again, so a run still finishing after destroy()
	 * cannot re-create the row that destroy() deleted.
	 */
	private boolean mDestroyed = false;
	private int mRun = 0; // which start() the pool's current download belongs to

	public DownLoader(Context context, SQLDownLoadInfo info, ThreadPoolExecutor pool,
			NotificationCompat.Builder notifyBuilder, String userID, boolean breakpointSupport,
			boolean isNewTask)
	{
		mContext = context;
		mInfo = info;
		mPool = pool;
		mNotifyBuilder = notifyBuilder;
		mUserID = userID;
		mBreakpointSupport = breakpointSupport;
		mDataKeeper = new DataKeeper(context);
		// A new task's record is written at once, before any bytes arrive, but only when
		// breakpoint support is on.
		if (isNewTask)
		{
			keep();
		}
	}

	public synchronized void start()
	{
		// Calling start() while already downloading does nothing, not even onStart.
		if (mOnDownload)
			return;
		mOnDownload = true;
		// Example: start, stop, start gives runs 1 and 2. Run 1's loop sees mRun == 2 and stops,
		// and its finish(1) leaves mOnDownload true for run 2.
		final int run = ++mRun;
		// onStart is queued on the main handler before the task is submitted, so listeners get it
		// before any onProgress from this run.
		post(new Notice()
		{
			@Override
			void tell(DownLoadListener listener)
			{
				listener.onStart(mContext, mInfo);
			}
		});
		mPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The run number captured here is what every later isCurrent and finish call
				// compares with mRun.
				download(run);
			}
		});
	}

	/**
	 * Only clears the flag. The pool thread notices at its next check between buffer reads, then
	 * keeps its progress and reports onStop.
	 */
	public synchronized void stop()
	{
		mOnDownload = false;
	}

	/** Stops the task and removes its file and its record. */
	public void destroy()
	{
		// The flags are set under the lock before anything is deleted, so keep() stops saving and
		// the read loop stops at its next check.
		synchronized (this)
		{
			mDestroyed = true;
			mOnDownload = false;
		}
		mDataKeeper.deleteDownLoadInfo(mUserID, mInfo.getTaskID());
		new File(mInfo.getFilePath() + TEMP_SUFFIX).delete();
		new File(mInfo.getFilePath()).delete();
	}

	public synchronized boolean isDownLoading()
	{
		return mOnDownload;
	}

	public SQLDownLoadInfo getSQLDownLoadInfo()
	{
		return mInfo;
	}

	public NotificationCompat.Builder getNotifyBuilder()
	{
		return mNotifyBuilder;
	}

	/**
	 * download() reads this once under the lock when choosing whether to resume; keep() and
	 * finish() read it on every call.
	 */
	public synchronized void setBreakpointSupport(boolean breakpointSupport)
	{
		mBreakpointSupport = breakpointSupport;
	}

	public void setDownLoadListener(String key, DownLoadListener listener)
	{
		synchronized (mListeners)
		{
			mListeners.put(key, listener);
		}
	}

	public void removeDownLoadListener(String key)
	{
		synchronized (mListeners)
		{
			mListeners.remove(key);
		}
	}

	/**
	 * Both conditions are needed: mOnDownload alone would let an old run keep going after stop()
	 * followed by a new start().
	 */
	private synchronized boolean isCurrent(int run)
	{
		return mOnDownload && mRun == run;
	}

	/** Ends the run: the task no longer downloads, unless a later start() owns it. */
	private synchronized boolean finish(int run)
	{
		// A superseded run leaves the flag alone, so it cannot mark the newer run as stopped. The
		// breakpoint flag is read under the same lock, so callers report a consistent value.
		if (mRun == run)
			mOnDownload = false;
		return mBreakpointSupport;
	}

	/**
	 * Writes the whole record, current sizes included, by insert-or-replace; without breakpoint
	 * support nothing is stored.
	 */
	private synchronized void keep()
	{
		if (mBreakpointSupport && !mDestroyed)
			mDataKeeper.saveDownLoadInfo(mInfo);
	}

	private void download(int run)
	{
		File temp = new File(mInfo.getFilePath() + TEMP_SUFFIX);
		HttpURLConnection conn = null;
		try
		{
			boolean resume;
			synchronized (this)
			{
				// Resumes only when a temp file exists; its length becomes the Range start.
				// Example: a 1000-byte temp file sends "bytes=1000-".
				resume = mBreakpointSupport && temp.exists();
			}
			long kept = resume ? temp.length() : 0;
			conn = (HttpURLConnection) new URL(mInfo.getUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// An empty temp file sends no Range header, so kept == 0 behaves exactly like a fresh
			// download.
			if (kept > 0)
			{
				conn.setRequestProperty("Range", "bytes=" + kept + "-");
			}
			int status = conn.getResponseCode();
			// A server that ignores Range answers 200 with the full body. Resetting kept then
			// makes the output stream truncate instead of append. Any status other than 200 or 206
			// takes the IOException path.
			if (status == HttpURLConnection.HTTP_OK)
			{
				kept = 0; // the whole file comes again
			}
			else if (status != HttpURLConnection.HTTP_PARTIAL)
			{
				throw new IOException("HTTP status " + status);
			}
			mInfo.setDownloadSize(kept);
			int length = conn.getContentLength();
			// The content length counts only the remaining bytes, so the total is kept plus
			// length. Example: 1000 kept and a 3000-byte partial reply give 4000.
			mInfo.setFileSize(length < 0 ? 0 : kept + length); // 0: the size is not told
			// Stores the total before reading, so the record holds it even if the first read
			// fails.
			keep();
			InputStream in = conn.getInputStream();
			// Appends only when resuming with bytes already kept; otherwise any old temp content
			// is overwritten.
			FileOutputStream out = new FileOutputStream(temp, kept > 0);
			int percent = -1;
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				// isCurrent is checked before each read, so a stop takes effect within one buffer
				// or one read timeout.
				while (isCurrent(run) && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					mInfo.setDownloadSize(mInfo.getDownloadSize() + n);
					// Reports only when the total is known and the integer percentage changes, so
					// keep() and onProgress run roughly once per percent. Example: with a total of
					// 4000, the percent first becomes 1 after 40 bytes.
					if (mInfo.getFileSize() > 0
							&& mInfo.getDownloadSize() * 100 / mInfo.getFileSize() != percent)
					{
						percent = (int) (mInfo.getDownloadSize() * 100 / mInfo.getFileSize());
						keep();
						post(new Notice()
						{
							@Override
							void tell(DownLoadListener listener)
							{
								listener.onProgress(mContext, mInfo, mBreakpointSupport);
							}
						});
					}
				}
			}
			finally
			{
				// Both streams are closed even when a write fails, and before the outcome is
				// decided.
				out.close();
				in.close();
			}
			// A run that is no longer current here was ended by stop(), destroy() or a newer
			// start(). Its progress is kept and onStop is sent.
			if (!isCurrent(run))
			{
				interrupt(run, false);
				return;
			}
			// When the total is known, the byte count must match it exactly; when it is unknown,
			// only the rename can fail. Either failure reaches onError through the catch.
			if ((mInfo.getFileSize() > 0 && mInfo.getDownloadSize() != mInfo.getFileSize())
					|| !temp.renameTo(new File(mInfo.getFilePath())))
			{
				throw new IOException("Download of " + mInfo.getUrl() + " is incomplete");
			}
			// The record is removed only after the rename has succeeded.
			mDataKeeper.deleteDownLoadInfo(mUserID, mInfo.getTaskID());
			// finish's result is not needed here, because onSuccess takes no breakpoint flag.
			finish(run);
			post(new Notice()
			{
				@Override
				void tell(DownLoadListener listener)
				{
					listener.onSuccess(mContext, mInfo);
				}
			});
		}
		catch (IOException e)
		{
			// Bad statuses, network errors, short downloads and a failed rename all end here and
			// are reported as onError.
			LogHelper.e(Constants.LOG_TAG, "Download failed: " + e);
			interrupt(run, true);
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Ends a run that did not complete: keeps its progress and tells onError or onStop. */
	private void interrupt(int run, final boolean error)
	{
		// Stores the sizes reached so far before the listeners hear that the run ended.
		keep();
		final boolean breakpoint = finish(run);
		post(new Notice()
		{
			@Override
			void tell(DownLoadListener listener)
			{
				if (error)
					listener.onError(mContext, mInfo, breakpoint);
				else
					listener.onStop(mContext, mInfo, breakpoint);
			}
		});
	}

	/** Tells every listener, on the main thread. */
	private void post(final Notice notice)
	{
		// Listeners are copied under their lock when the message runs. Changes made before
		// delivery are therefore seen, and a listener may remove itself inside tell without
		// disturbing the loop.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<DownLoadListener> listeners;
				synchronized (mListeners)
				{
					listeners = new ArrayList<DownLoadListener>(mListeners.values());
				}
				for (DownLoadListener listener : listeners)
				{
					notice.tell(listener);
				}
			}
		});
	}

	/**
	 * Lets post() share one delivery loop while each call site chooses which listener method to
	 * call.
	 */
	private abstract static class Notice
	{
		abstract void tell(DownLoadListener listener);
	}
}
