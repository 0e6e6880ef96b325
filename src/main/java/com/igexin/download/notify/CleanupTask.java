/*
 * Periodic timer job that expires stale download notifications for its NotifyCleaner owner,
 * sharing the owner's notifyTimes map, expiredIds list and timer. Each run compares every stored
 * time with the owner's timeout and collects the ids that are too old. It then removes those ids
 * and reposts a notification for each one whose download info is still found. Once the map is
 * empty, the task cancels the timer and calls stopCleaning, ending further runs.
 */
package com.igexin.download.notify;

import android.app.Notification;

import com.igexin.download.DownloadInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

final class CleanupTask extends TimerTask {
    final NotifyCleaner owner;

    CleanupTask(NotifyCleaner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.notifyTimes.size() == 0) {
            this.owner.timer.cancel();
            this.owner.stopCleaning();
        } else {
            // collect the ids whose last update is older than the timeout
            for (Map.Entry entry : (Set<Map.Entry>) this.owner.notifyTimes.entrySet()) {
                int id = (Integer) entry.getKey();
                long startTime = (Long) entry.getValue();
                // An entry expires only when strictly more than timeoutMillis has passed since its
                // stored time. Ids are collected first and removed in a second loop, so the map is
                // not changed while its entry set is being iterated.
                if (System.currentTimeMillis() - startTime > this.owner.timeoutMillis) {
                    this.owner.expiredIds.add(Integer.valueOf(id));
                }
            }

            if (this.owner.expiredIds.size() > 0) {
                for (Integer expiredId : (List<Integer>) this.owner.expiredIds) {
                    this.owner.notifyTimes.remove(expiredId);
                    DownloadInfo info = this.owner.findDownloadInfo(expiredId);
                    if (info != null) {
                        Notification notification = this.owner.buildNotification(this.owner.notificationManager, info);
                        // The posted id is the download id shifted left 11 bits, so id 3 gives 3 ×
                        // 2048 = 6144.
                        this.owner.notificationManager.notify(expiredId.intValue() << 11, notification);
                    }
                }

                // expiredIds belongs to the owner and is reused on every run, so it is emptied
                // here to keep old ids from being processed again.
                this.owner.expiredIds.clear();
            }

        }
    }
}
