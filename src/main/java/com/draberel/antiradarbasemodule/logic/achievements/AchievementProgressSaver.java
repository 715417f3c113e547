/*
 * Keeps local achievement progress in step with the server through AchievementClient. Before
 * loadProgress, changes from addProgress are buffered in pendingProgress. After it, they are
 * merged into unsentProgress and persisted. A send pushes unsentProgress; on success the server's
 * returned total becomes sentProgress and the sent amount is subtracted from unsentProgress. An
 * update fetches the server total and reports to queued UpdateHandlers on the main looper. Two
 * timers, each one hour, drive retries and periodic refreshes. State is guarded by the instance
 * monitor, which the timer callbacks also lock.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import android.os.Handler;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;

import java.util.ArrayList;
import java.util.Date;

public class AchievementProgressSaver 
{
	public interface UpdateHandler
	{
		void onHandle(boolean successStatus, Object error);
	}
	
	private AchievementClient client;
	private AchievementLocalProgressStorage localProgressStorage;
	/**
	 * Intervals are in milliseconds: 1 * 3600 * 1000 = 3,600,000, which is one hour.
	 */
	private long updateTimeInterval;
	private long sendTimeInterval;
	private ScheduledResult updateTimer;
	private ScheduledResult sendTimer;
	/**
	 * Changes received before loadProgress has read storage, merged in at load time.
	 */
	private AchievementProgress pendingProgress;
	private boolean loaded;
	private boolean updating;
	private boolean sending;
	private ArrayList<AchievementProgressSaver.UpdateHandler> updateHandlers;
	/**
	 * Last total the server returned, from either a send or an update.
	 */
	private AchievementProgress sentProgress;
	/**
	 * Changes made locally and not yet acknowledged by the server.
	 */
	private AchievementProgress unsentProgress;
	/**
	 * Set when a send finishes, whether it succeeded or failed.
	 */
	private Date lastSendDate;

	AchievementProgressSaver(AchievementClient client, AchievementLocalProgressStorage localProgressStorage)
	{
		this.client = client;
		this.localProgressStorage = localProgressStorage;
		updateTimeInterval = 1 * 3600 * 1000;
		sendTimeInterval = 1 * 3600 * 1000;
		updateHandlers = new ArrayList<AchievementProgressSaver.UpdateHandler>();
	}
	
	/**
	 * Must run once before changes are persisted. After folding in the pending changes it starts a
	 * server update but not a send, and the merged unsent value is not written back to storage
	 * until the next addProgress or successful send.
	 */
	synchronized void loadProgress()
	{
		sentProgress = localProgressStorage.getStoredSentProgress();
		unsentProgress = localProgressStorage.getStoredUnsentProgress();
		if (pendingProgress != null)
		{
			if (unsentProgress == null)
			{
				unsentProgress = pendingProgress;
			}
			else
			{
				unsentProgress = unsentProgress.progressByAddingProgress(pendingProgress);
			}
			pendingProgress = null;
		}
		loaded = true;
		updateProgress();
	}

	/**
	 * Only cancels timers. A send or update already in flight still completes and may schedule a
	 * new timer.
	 */
	synchronized void stopSaving() 
	{ 
		cancelProgressUpdateTimer();
		cancelProgressSendTimer();
	}

	/**
	 * Example: sent foreground 5000 plus unsent foreground 700 gives 5700. Returns null when
	 * neither snapshot is known yet.
	 */
	public synchronized AchievementProgress getTotalProgress() 
	{
		if ((sentProgress != null) && (unsentProgress != null))
		{
			return sentProgress.progressByAddingProgress(unsentProgress);
	    }
	    else if (sentProgress != null) 
	    {
	    	return sentProgress;
	    } 
	    else if (unsentProgress != null) 
	    {
	    	return unsentProgress;
	    } 
	    else 
	    {
	        return null;
	    }	    		
	}

	private synchronized void addPendingProgress(AchievementProgress achievementProgressChange) 
	{
		if (pendingProgress == null) 
		{
			pendingProgress = achievementProgressChange;
		} 
		else 
		{
			pendingProgress = pendingProgress.progressByAddingProgress(achievementProgressChange);
		}
	}

	/**
	 * Stores every change at once. If no send timer is pending and no send is running, it sends
	 * now when the last send was more than an hour ago, and otherwise schedules a send in an hour.
	 * If not, the change waits in unsentProgress for the next send.
	 */
	synchronized void addProgress(AchievementProgress progress) 
	{
		if (!loaded) 
		{
			addPendingProgress(progress);
			return;
		}
	    if (unsentProgress != null) 
	    {
	    	unsentProgress = unsentProgress.progressByAddingProgress(progress);
	    } 
	    else 
	    {
	    	unsentProgress = progress;
	    }
	    localProgressStorage.storeUnsentProgress(unsentProgress);
	    if ((sendTimer == null) && !sending) 
	    {
	    	if (shouldSendProgressNow())
	    	{
	    		sendProgress();	    		
	    	}
	    	else
	    	{
	    		scheduleProgressSend();
	    	}
	    }
	}

	/**
	 * A handler added while an update is running is called when that update finishes. Cancelling
	 * the update timer stops a second, timer-driven update from starting on top of this one.
	 */
	public synchronized void updateProgressNowWithHandler(final UpdateHandler handler) 
	{
		if (handler != null)
		{
			updateHandlers.add(handler);						
		}
		if (!updating) 
		{
			cancelProgressUpdateTimer();
			updateProgress();
		}
	}
	
	public synchronized void sendProgressNow()
	{
		if (!sending) 
		{
			cancelProgressSendTimer();
			sendProgress();
		}
	}
	
	/**
	 * A strict comparison: 30 minutes after the last send gives 1,800,000, which is not more than
	 * 3,600,000, so the caller schedules the send. A send that has never happened sends at once.
	 */
	private boolean shouldSendProgressNow() 
	{
		if (lastSendDate == null)
		{
			return true;
		}
		long intervalFromLastUpdate = (new Date()).getTime() - lastSendDate.getTime();
	    return (intervalFromLastUpdate > sendTimeInterval);
	}

	/**
	 * The caller must hold the monitor. progressChange captures exactly what is sent, so that
	 * amount alone is subtracted later even if more progress arrives while the call is in flight.
	 * The update timer is cancelled because a successful send returns a fresh total.
	 */
	private void sendProgress()
	{
		sending = true;
		cancelProgressUpdateTimer();
	    final AchievementProgress progressChange = unsentProgress;
	    
	    client.addProgress(progressChange, new AchievementClient.ProgressHandler() 
	    {
			@Override
			public void onHandle(AchievementProgress sentProgress, Object error) 
			{
				// The error is not used here. A null sentProgress is treated as failure.
				handleSendResultWithUpdatedProgress(sentProgress, progressChange);
			}
		});
	}

	/**
	 * Example: 1500 is sent, 300 more arrives meanwhile, so unsent becomes 1800. On success it
	 * becomes 1800 - 1500 = 300, which is not zero, so another send is scheduled. If it had
	 * reached zero, only an update would be scheduled. On failure the same send is retried an hour
	 * later.
	 */
	private synchronized void handleSendResultWithUpdatedProgress(AchievementProgress sentProgress, AchievementProgress progress)
	{
		sending = false;
	    lastSendDate = new Date();
	    if (sentProgress != null)
	    {
			this.sentProgress = sentProgress;
			if ((unsentProgress != null) && (progress != null))
			{
				unsentProgress = unsentProgress.progressByExcludingProgress(progress);
			}
			localProgressStorage.storeSentProgress(this.sentProgress);
			if (unsentProgress != null)
			{
				localProgressStorage.storeUnsentProgress(unsentProgress);
			}
			if ((unsentProgress == null) || unsentProgress.isZero())
			{
		        scheduleProgressUpdateWithTimeInterval(updateTimeInterval);		        			
			}
			else
			{
				scheduleProgressSend();
			}
	    }
	    else
	    {
	        scheduleProgressSend();	    	
	    }
	}
	
	/**
	 * The timer clears its own reference before sending, so addProgress sees no pending timer once
	 * the send has started.
	 */
	private void scheduleProgressSend()
	{
		LogWriter.log("AchievementProgressSaver: Timer Start");
		sendTimer = ScheduledExecutor.schedule(new Runnable() 
		{
			@Override
			public void run() 
			{
				synchronized (AchievementProgressSaver.this)
				{
					sendTimer = null;
					sendProgress();
				}
			}
		}, sendTimeInterval);
	}

	/**
	 * The result is handled under the monitor in handleUpdateResultWithProgress.
	 */
	private void updateProgress()
	{
		updating = true;
		client.getProgressWithHandler(new AchievementClient.ProgressHandler() 
		{
			@Override
			public void onHandle(AchievementProgress sentProgress, Object error) 
			{
				handleUpdateResultWithProgress(sentProgress, error);
			}			
		});		
	}
	
	/**
	 * Success stores the server total and schedules no further update. Failure retries after an
	 * hour. The handlers are copied and cleared under the monitor, then called on the main thread
	 * outside it, each getting true only when progress came back.
	 */
	private synchronized void handleUpdateResultWithProgress(final AchievementProgress progress, final Object error)
	{
		updating = false;
		if (progress != null)
		{
			sentProgress = progress;
			localProgressStorage.storeSentProgress(progress);
		}
		else
		{
			scheduleProgressUpdateWithTimeInterval(updateTimeInterval);
		}
		final ArrayList<UpdateHandler> handlersToCall = new ArrayList<UpdateHandler>(updateHandlers);
		updateHandlers.clear();
    	Handler mainHandler = new Handler(Looper.getMainLooper());
    	mainHandler.post(new Runnable() 
    	{
	        @Override
	        public void run() 
	        {
	    		for (UpdateHandler handler : handlersToCall)
	    		{
	    			handler.onHandle(progress != null, error);
	    		}
	        }
    	});		
	}
	
	/**
	 * A scheduling exception is logged and swallowed, so no update timer is left pending.
	 */
	private void scheduleProgressUpdateWithTimeInterval(long timeInterval)
	{
		try
		{
			LogWriter.log("AchievementProgressSaver: Timer Start");
			updateTimer = ScheduledExecutor.schedule(new Runnable() 
			{
				@Override
				public void run() 
				{
					synchronized (AchievementProgressSaver.this)
					{
						updateTimer = null;
						updateProgress();
					}
				}
			}, timeInterval);
		}
        catch (Exception e) 
        {
        	LogWriter.logException(e);
		}		
	}	
		
	private void cancelProgressUpdateTimer()
	{
		try
		{
	        // Resetting the field to null matters because addProgress checks for a null send
	        // timer, and later cancels check the same fields.
	        if (this.updateTimer != null)
	        {
	        	updateTimer.cancel();
	            updateTimer = null;
	        }	
		}
        catch (Exception e) 
        {
        	LogWriter.logException(e);
		}
	}
	
	private void cancelProgressSendTimer()
	{
		try
		{
	        if (this.sendTimer != null)
	        {
	        	sendTimer.cancel();
	            sendTimer = null;
	        }	
		}
        catch (Exception e) 
        {
        	LogWriter.logException(e);
		}
	}


}
