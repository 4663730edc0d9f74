/*
 * Android service that runs file downloads one at a time, keeps a registry of tasks keyed by task
 * id, shows their progress in one notification and hands finished files to
 * PackageUtils.installApp. onCreate builds the executor, resolves the cache directory, creates a
 * listener that drives the notification, and reloads this package's saved tasks from DataKeeper.
 * An ADD_TASK intent turns the URL's last path segment into a task id, then addTask either
 * restarts the registered downloader, reports the file as already on disk, or creates and starts a
 * new DownLoader. mTaskList is the shared state every public method reads, and the success
 * callback removes entries from it.
 */
package com.lanvenor.autoupdater.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.datakeeper.DataKeeper;
import com.lanvenor.autoupdater.datakeeper.bean.SQLDownLoadInfo;
import com.lanvenor.autoupdater.utils.ImageUtil;
import com.lanvenor.autoupdater.utils.LayoutResIDUtils;
import com.lanvenor.autoupdater.utils.PackageUtils;
import com.lanvenor.autoupdater.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * 多任务下载
 *
 *
 */
public class DownloadManagerService extends Service
{
	/**
	 * Used as both core and maximum pool size, so only one download runs at a time and the rest
	 * wait in the executor's queue.
	 */
	private final int MAX_DOWNLOADING_TASK = 1;  //最大同时下载数
	private ThreadPoolExecutor mThreadPool; // 下载的线程池
	/**
	 * Copied into each DownLoader when it is created; setBreakPointSupport pushes only a change to
	 * true into tasks that already exist.
	 */
	private boolean mBreakPointSupport = false; //是否断点续传
	private DownLoadListener mTaskListener; //下载监听
	
	/**
	 * Replaced with a new map in recoverData, so code must not keep a reference to the old map.
	 */
	private HashMap<String, DownLoader> mTaskList = new HashMap<String, DownLoader>();  //当前所有任务的列表
	
	private NotificationManager mNotifyManager;
	private File mDownloadCacheDir;  //下载的文件的缓存目录

	/**
	 * These three values are what getAttachmentState and addTask return to callers.
	 */
	public static final int STATE_DOWNLOADED = 1;//附件已下载
	public static final int STATE_DOWNLOADING = 2;//附件正在下载
	public static final int STATE_BEING_DOWNLOAD = 3;//等待下载
	public static final String ACTION_ADD_TASK = "ADD_TASK"; //添加下载任务标签

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; work reaches the service only through start intents.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_ADD_TASK))
			{
				boolean breakpointSupport = intent.getBooleanExtra("BreakPointSupport", false);
				String downloadUrl = intent.getStringExtra("DownloadUrl");
				String downloadFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
				// A name-based UUID is deterministic, so repeated requests whose URLs end in the
				// same file name map to the same task id. Because the id is also passed as the
				// file name, it names the cached file too.
				String taskId = UUID.nameUUIDFromBytes(downloadFileName.getBytes()).toString();
				setBreakPointSupport(breakpointSupport);
				// Breakpoint support is set before the task is created, so a new DownLoader gets
				// the flag from this intent.
				int state = addTask(taskId, downloadUrl, taskId);
				if (state == STATE_DOWNLOADED)
				{
					try {
						// Gives the cached file mode 644 before its path goes to installApp;
						// waitFor blocks this thread until chmod exits.
						new ProcessBuilder("chmod", "644", mDownloadCacheDir + "/" + taskId).start().waitFor();
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
					}
					PackageUtils.installApp(this, mDownloadCacheDir+ "/" + taskId);//检测到文件已下载，直接启动安装
				}
			}
		}
		// Keeps the default start mode of Service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Tasks are stopped before the pool shuts down; after shutdown the executor accepts no new
		// work.
		stopAllTask();
		mThreadPool.shutdown();
	}

	private void init()
	{
		//下载线程池
		mThreadPool = new ThreadPoolExecutor(MAX_DOWNLOADING_TASK, MAX_DOWNLOADING_TASK, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2000));
		// Every notification in this service uses id 0, so only one download notification is
		// visible and the most recent update replaces it.
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mDownloadCacheDir = StorageUtils.getDownloadCacheDirectory(this);//文件下载的缓存目录
		//初始化下载监听
		mTaskListener = new DownLoadListener()
		{

			@Override
			public void onStart(Context context, SQLDownLoadInfo downLoadedInfo)
			{
				// Each callback fetches its builder from mTaskList by task id, so the task must
				// still be registered when the callback fires.
				EventsCache.appendEvent(context.getApplicationContext(), "DownloadStart", null);
				PendingIntent contentIntent = PendingIntent.getActivity
						(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
				NotificationCompat.Builder builder =mTaskList.get(downLoadedInfo.getTaskID()).getNotifyBuilder();
				builder.setContentText(getString(LayoutResIDUtils.getStringResIDByName(context,"download_progress"), 0))
						.setProgress(100, 0, false)
						.setSmallIcon(android.R.drawable.stat_sys_download);
				builder.setContentIntent(contentIntent);
				Notification notification = builder.build();
				// Only this start notification carries FLAG_NO_CLEAR; later updates build fresh
				// notifications without it.
				notification.flags = Notification.FLAG_NO_CLEAR;
				mNotifyManager.notify(0, notification);
			}

			@Override
			public void onProgress(Context context, SQLDownLoadInfo downLoadedInfo, boolean breakpointSupport)
			{
				// Example: 512000 of 1024000 bytes gives 512000*100/1024000 = 50. The
				// multiplication comes before the division so that fractions are not lost to
				// truncation.
				int progress = (int) (downLoadedInfo.getDownloadSize()*100/ downLoadedInfo.getFileSize());
				NotificationCompat.Builder builder =mTaskList.get(downLoadedInfo.getTaskID()).getNotifyBuilder();
				builder.setContentText(getString(LayoutResIDUtils.getStringResIDByName(context,"download_progress"), progress))
						.setProgress(100, progress, false);
				PendingIntent contentIntent = PendingIntent.getActivity
						(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(contentIntent);
				mNotifyManager.notify(0, builder.build());
			}

			@Override
			public void onStop(Context context, SQLDownLoadInfo downLoadedInfo, boolean breakpointSupport)
			{

			}

			@Override
			public void onError(Context context, SQLDownLoadInfo downLoadedInfo, boolean breakpointSupport)
			{
				EventsCache.appendEvent(context.getApplicationContext(), "DownloadError", null);
				// The tap action re-sends ADD_TASK with the same URL and flag. Since the task is
				// still registered, addTask takes the STATE_DOWNLOADING branch and calls start
				// again if it is not running.
				Intent reintent = new Intent(context, DownloadManagerService.class);
				reintent.setAction(ACTION_ADD_TASK);
				reintent.putExtra("BreakPointSupport", breakpointSupport);
				reintent.putExtra("DownloadUrl", downLoadedInfo.getUrl());
				reintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getService(context, 0, reintent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder =mTaskList.get(downLoadedInfo.getTaskID()).getNotifyBuilder();
				builder.setContentText(getString(LayoutResIDUtils.getStringResIDByName(context,"download_failed")))
						.setProgress(0, 0, false)
						.setSmallIcon(android.R.drawable.stat_sys_download_done);
				builder.setContentIntent(contentIntent);
				mNotifyManager.notify(0, builder.build());
			}

			@Override
			public void onSuccess(Context context, SQLDownLoadInfo downLoadedInfo)
			{
				EventsCache.appendEvent(context.getApplicationContext(), "DownloadSuccessful", null);
				NotificationCompat.Builder builder =mTaskList.get(downLoadedInfo.getTaskID()).getNotifyBuilder();
				builder.setContentText(getString(LayoutResIDUtils.getStringResIDByName(context,"download_success")))
						.setProgress(0, 0, false)
						.setSmallIcon(android.R.drawable.stat_sys_download_done);
				PendingIntent contentIntent = PendingIntent.getActivity
						(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(contentIntent);
				mNotifyManager.notify(0, builder.build());
				// The file is handed to the installer first. The task is then dropped so a later
				// request for the same id checks the disk and gets STATE_DOWNLOADED, and finally
				// the notification is cancelled.
				PackageUtils.installApp(context, downLoadedInfo.getFilePath());//已完成下载，安装程序
				mTaskList.remove(downLoadedInfo.getTaskID());
				mNotifyManager.cancel(0);
			}
		};
		// Restores only the records stored under this package's name, which addTask also uses as
		// the user id.
		recoverData(this.getPackageName());
	}
	
	private void recoverData(String userid)
	{
		// When called from init the map is still empty, so this stop does nothing there.
		stopAllTask();
		mTaskList = new HashMap<String, DownLoader>();
		DataKeeper dataKeeper = new DataKeeper(this);
		ArrayList<SQLDownLoadInfo> sqldownloadList;
		// A null userid restores every stored record instead of one user's list.
		if (userid == null)  //恢复所有数据
		{
			sqldownloadList = dataKeeper.getAllDownLoadInfo();
		}
		else //恢复某一个用户的列表
		{
			sqldownloadList = dataKeeper.getUserDownLoadInfo(userid);
		}
		if (sqldownloadList.size() > 0)  //把所有数据恢复到自动下载列表里
		{
			int count = sqldownloadList.size();
			for (int i = 0; i < count; i++)
			{
				SQLDownLoadInfo sqldownloadinfo = sqldownloadList.get(i);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(getString(getApplicationInfo().labelRes))
						.setLargeIcon(ImageUtil.readBitMap(this, getApplicationInfo().icon))
						.setSmallIcon(android.R.drawable.stat_sys_download);
				// Restored downloaders are registered with the default listener but not started;
				// they wait for startTask, startAllTask or a repeated addTask. The last argument
				// is false here but true in addTask.
				DownLoader sqlDownLoader = new DownLoader(this, sqldownloadinfo, mThreadPool, builder, userid, mBreakPointSupport, false);
				sqlDownLoader.setDownLoadListener(sqldownloadinfo.getTaskID(), mTaskListener);
				mTaskList.put(sqldownloadinfo.getTaskID(), sqlDownLoader);
			}
		}
	}
	
    //开始或停止断点续传
	public void setBreakPointSupport(boolean breakPointSupport)
	{
		// Only a false-to-true change reaches existing tasks. Turning the flag off affects only
		// downloaders created later.
		if (!mBreakPointSupport && breakPointSupport)
		{
			for (String string:mTaskList.keySet())
			{
				mTaskList.get(string).setBreakpointSupport(true);
			}
		}
		mBreakPointSupport = breakPointSupport;
	}

	/**
	 * @param taskId 任务Id
	 * @param url    下载链接
	 * @param fileName 文件名称
	 * @return 文件的下载状态
	 */
	public int addTask(String taskId, String url, String fileName)
	{
		return addTask(taskId, url, fileName, null);
	}

	/**
	 * @param taskId 任务Id
	 * @param url    下载链接
	 * @param fileName 文件名称
	 * @param filePath 文件路径
	 * @return 文件的下载状态
	 */
	public int addTask(String taskId, String url, String fileName, String filePath)
	{
		// A null id falls back to the file name, so the file name becomes the map key.
		if (taskId == null)
			taskId = fileName;
		int state = getAttachmentState(taskId, fileName, filePath);
		switch (state)
		{
			case STATE_DOWNLOADING:
				// A duplicate add reuses the registered downloader and never creates a second one.
				// It restarts the task only when it is idle.
				if (!mTaskList.get(taskId).isDownLoading())
				{
					mTaskList.get(taskId).start();
				}
				return STATE_DOWNLOADING;
			case STATE_DOWNLOADED:
				return STATE_DOWNLOADED;
			default:
				// New tasks start with zero downloaded and zero total size. The owner is this
				// package, which is what recoverData later filters on.
				SQLDownLoadInfo downloadinfo = new SQLDownLoadInfo();
				downloadinfo.setUserID(this.getPackageName());
				downloadinfo.setDownloadSize(0);
				downloadinfo.setFileSize(0);
				downloadinfo.setTaskID(taskId);
				downloadinfo.setFileName(fileName);
				downloadinfo.setUrl(url);
				if (filePath == null)
				{
					// With no explicit path, the file goes into the cache directory under
					// fileName, the same path getAttachmentState tests.
					downloadinfo.setFilePath(mDownloadCacheDir + "/" + fileName);
				}
				else
				{
					downloadinfo.setFilePath(filePath);
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(getString(getApplicationInfo().labelRes))
						.setLargeIcon(ImageUtil.readBitMap(this,getApplicationInfo().icon))
						.setSmallIcon(android.R.drawable.stat_sys_download);
				DownLoader taskDownLoader = new DownLoader(this, downloadinfo, mThreadPool, builder, this.getPackageName(), mBreakPointSupport, true);
				taskDownLoader.setDownLoadListener(taskId, mTaskListener);
				// start is called before the task is put into the map.
				taskDownLoader.start();
				mTaskList.put(taskId, taskDownLoader);
				return STATE_BEING_DOWNLOAD;
		}
	}

	/**
	 * @param taskId 任务Id
	 * @param fileName 文件名称
	 * @param filePath 文件路径
	 * @return 文件下载状态
	 */
	private int getAttachmentState(String taskId, String fileName, String filePath)
	{
		// Registry membership is checked before the disk. A registered task counts as downloading
		// even if its file exists, and for an unregistered task only the file's existence is
		// tested, not its size.
		if(mTaskList.containsKey(taskId))
		{
			return STATE_DOWNLOADING;
		}
		else
		{
			if (filePath == null)//未指定文件存放路径，使用缓存目录
			{
				File file = new File(mDownloadCacheDir + "/" + fileName);
				if (file.exists())//文件已下载
				{
					return STATE_DOWNLOADED;
				}
			}
			else
			{
				File file = new File(filePath);
				if (file.exists())//文件已下载
				{
					return STATE_DOWNLOADED;
				}
			}
		}
		// Reached when the task is unknown and no file exists at the expected path.
		return STATE_BEING_DOWNLOAD;
	}


	/**
	 * @param taskId  任务Id
	 */
	public void deleteTask(String taskId)
	{
		// Unknown ids are ignored. destroy is called on the downloader before the entry is
		// removed.
		if(!mTaskList.containsKey(taskId))
			return;
		mTaskList.get(taskId).destroy();
		mTaskList.remove(taskId);
	}

	/**
	 * @return 所有任务的TaskId
	 */
	public ArrayList<String> getAllTaskId()
	{
		// Returns a new list, so later changes to the registry do not affect it.
		ArrayList<String> taskIdList = new ArrayList<String>();
		for(String string:mTaskList.keySet())
		{
			taskIdList.add(string);
		}
		return taskIdList;
	}

	/**
	 * @return 所有任务的任务情况
	 */
	public ArrayList<TaskInfo> getAllTask()
	{
		// Sizes and the downloading flag are copied at call time, so each TaskInfo is a snapshot.
		ArrayList<TaskInfo> taskInfoList = new ArrayList<TaskInfo>();
		for(String string:mTaskList.keySet())
		{
			DownLoader downloader = mTaskList.get(string);
			SQLDownLoadInfo sqldownloadinfo = downloader.getSQLDownLoadInfo();
			TaskInfo taskinfo = new TaskInfo();
			taskinfo.setFileName(sqldownloadinfo.getFileName());
			taskinfo.setOnDownloading(downloader.isDownLoading());
			taskinfo.setTaskID(sqldownloadinfo.getTaskID());
			taskinfo.setFileSize(sqldownloadinfo.getFileSize());
			taskinfo.setDownFileSize(sqldownloadinfo.getDownloadSize());
			taskInfoList.add(taskinfo);
		}
		return taskInfoList;
	}

	/**
	 * @param taskId 任务Id
	 * 开始某个任务
	 */
	public void startTask(String taskId)
	{
		// Calls on unknown ids do nothing, here and in stopTask and setSingleTaskListener.
		if(!mTaskList.containsKey(taskId))
			return;
		mTaskList.get(taskId).start();
	}

	/**
	 * @param taskId 任务Id
	 * 停止某个任务
	 */
	public void stopTask(String taskId)
	{
		if(!mTaskList.containsKey(taskId))
			return;
		mTaskList.get(taskId).stop();
	}

	/**
	 * 开始全部任务
	 */
	public void startAllTask()
	{
		// Starts every registered task, including ones restored at creation; the single-thread
		// pool still runs them one at a time.
		for(String string:mTaskList.keySet())
		{
			mTaskList.get(string).start();
		}
	}

	/**
	 * 停止全部任务
	 */
	public void stopAllTask()
	{
		for(String string:mTaskList.keySet())
		{
			mTaskList.get(string).stop();
		}
	}

	/**
	 * @param taskId 任务Id
	 * @param detaillistener 下载监听器
	 */
	public void setSingleTaskListener(String taskId, DownLoadListener detaillistener)
	{
		if(!mTaskList.containsKey(taskId))
			return;
		// Only this task gets the listener; mTaskListener is unchanged, so tasks added later still
		// use the default one.
		mTaskList.get(taskId).setDownLoadListener(taskId, detaillistener);
	}

	/**
	 * @param detaillistener 下载监听器
	 */
	public void setAllTaskListener(DownLoadListener detaillistener)
	{
		// Replaces the default listener, so tasks added later get this one. The notification and
		// install handling in init then applies to none of the tasks.
		this.mTaskListener = detaillistener;
		for(String string:mTaskList.keySet())
		{
			mTaskList.get(string).setDownLoadListener(string, detaillistener);
		}
	}

	/**
	 * 移除下载监听
	 * @param taskId 任务ID
	 */
	public void removeDownLoadListener(String taskId)
	{
		// getDownloader returns null for unknown ids, and in that case nothing is removed.
		DownLoader downLoader = getDownloader(taskId);
		if(downLoader != null)
		{
			downLoader.removeDownLoadListener(taskId);
		}
	}

	/**
	 * 移除全部下载监听
	 */
	public void removeAllDownLoadListener()
	{
		for(String string:mTaskList.keySet())
		{
			// Each downloader's listener is removed under its own key, with no change to
			// mTaskListener.
			mTaskList.get(string).removeDownLoadListener(string);
		}
	}

	/**
	 * @param taskId 任务ID
	 * @return 该任务是否在下载
	 */
	public boolean isTaskdownloading(String taskId)
	{
		DownLoader downLoader = getDownloader(taskId);
		if(downLoader != null)
		{
			return downLoader.isDownLoading();
		}
		// An unknown task reports false, the same as an idle one.
		return false;
	}

	/**
	 * @param taskId 任务ID
	 * @return 该任务的本地处理类
	 */
	private DownLoader getDownloader(String taskId)
	{
		if(!mTaskList.containsKey(taskId))
			return null;
		return mTaskList.get(taskId);
	}

	/**
	 * @param taskId 任务ID
	 * @return 该任务的内容
	 */
	public TaskInfo getTaskInfo(String taskId)
	{
		// Returns null both when the task is unknown and when its downloader holds no record.
		DownLoader downloader = getDownloader(taskId);
		if(downloader == null)
			return null;
		SQLDownLoadInfo sqldownloadinfo = downloader.getSQLDownLoadInfo();
		if(sqldownloadinfo == null)
			return null;
		TaskInfo taskinfo = new TaskInfo();
		taskinfo.setFileName(sqldownloadinfo.getFileName());
		taskinfo.setOnDownloading(downloader.isDownLoading());
		taskinfo.setTaskID(sqldownloadinfo.getTaskID());
		taskinfo.setDownFileSize(sqldownloadinfo.getDownloadSize());
		taskinfo.setFileSize(sqldownloadinfo.getFileSize());

		return taskinfo;
	}

}
