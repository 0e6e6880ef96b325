/*
 * Runnable that downloads one file for a download request on its own Looper thread and reports the
 * outcome to a DownloadHandler. run prepares the looper, reports a start statistic and calls
 * downloadFile. It then sends message 1 on success, after a second statistic, or message 2 on
 * failure or any exception, and finally loops so the handler can receive the message. downloadFile
 * builds an optional progress notification from app resources looked up by name, and chooses a
 * target directory and file name. It then streams the HTTP body to disk and leaves the result in
 * downloadedFile.
 */
package com.igexin.download.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.igexin.core.base.stat.StatReporter;
import com.igexin.cache.DbManager;
import com.igexin.tools.common.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class FileDownloader implements Runnable {
   /**
    * Cleared by reset; no other code in this class reads or writes it.
    */
   int count;
   Context context;
   public File downloadedFile;
   public Handler handler = null;
   private Intent intent = null;
   /**
    * Single Message instance that carries the outcome; each path in run sends it once.
    */
   Message message = new Message();
   Notification notification = null;
   NotificationManager notificationManager = null;
   PendingIntent pendingIntent = null;
   boolean sdcardMounted;
   com.igexin.core.base.bean.PushMessageInfo statSession;
   com.igexin.core.feature.action.download.task.DownloadRequest task;
   int notificationId;

   public FileDownloader(com.igexin.core.feature.action.download.task.DownloadRequest downloadTask, Context context) {
      this.context = context;
      this.task = downloadTask;
      this.statSession = downloadTask.getMessageInfo();
      // The current time in milliseconds, cut to an int, so two downloaders created in the same
      // millisecond share a notification id.
      this.notificationId = (int)System.currentTimeMillis();
   }

   /**
    * Trims and lower-cases a Content-Type value and drops any parameters from the first semicolon
    * on, e.g. " Text/HTML; charset=UTF-8" becomes "text/html". A null input yields null through
    * the caught NullPointerException.
    */
   private static String normalizeMimeType(String type) {
      String MIMEType;

      try {
         MIMEType = type.trim().toLowerCase(Locale.ENGLISH);
         int semicolonIndex = MIMEType.indexOf(';');
         if(semicolonIndex != -1) {
            MIMEType = MIMEType.substring(0, semicolonIndex);
         }
      } catch (NullPointerException e) {
         MIMEType = null;
      }

      return MIMEType;
   }

   /**
    * Sets the progress bar (out of 100) and the percentage label in the custom layout, then
    * reposts under the same id so the posted notification is updated in place.
    */
   private void updateProgress(int ID, int percentage, Notification notification) {
      notification.contentView.setProgressBar(this.getResourceId("update_notification_progressbar", "id"),
              100, percentage, false);
      notification.contentView.setTextViewText(this.getResourceId("update_notification_progresstext", "id"),
              percentage + "%");
      this.notificationManager.notify(ID, notification);
   }

   /**
    * Returns false when no file name can be formed, when the server answers with a status other
    * than 200, or when the resolved path falls outside the download directory. After streaming the
    * body it returns true with downloadedFile set.
    */
   private boolean downloadFile(String url, String name) {
      boolean showProgress = this.task.isShowProgress();
      long downloadedBytes = 0L;
      int layout = this.getResourceId("app_download_notification", "layout");
      Notification notification;
      // Without the app_download_notification layout no notification is built; notification stays
      // null, and every later progress update is skipped.
      if(layout == 0) {
         notification = null;
      } else {
         this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
         notification = new Notification();
         this.intent = new Intent();
         this.pendingIntent = PendingIntent.getActivity(this.context, 0, this.intent, 0);
         notification.icon = android.R.drawable.stat_sys_download;
         notification.tickerText = "正在下载";
         notification.flags |= Notification.FLAG_ONGOING_EVENT;
         notification.flags |= Notification.FLAG_NO_CLEAR;
         AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
         int ringerMode = audioManager.getRingerMode();
         // Vibrate mode gets vibration only, normal mode gets vibration and the default sound, and
         // silent mode adds neither.
         if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            notification.sound = null;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
         } else if(ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
         }

         notification.contentIntent = this.pendingIntent;
         notification.contentView = new RemoteViews(this.context.getPackageName(), layout);
         boolean iconSet = false;
         if(this.task.getIconUrl() != null && this.task.getIconUrl().startsWith("file://")) {
            String iconName = this.task.getIconUrl().substring(7, this.task.getIconUrl().indexOf(".") == -1
                    ? this.task.getIconUrl().length() : this.task.getIconUrl().indexOf("."));
            if(iconName != null && iconName.length() > 0) {
               int iconResId = this.getResourceId(iconName, "drawable");
               if(iconResId != 0) {
                  notification.contentView.setImageViewResource(this.getResourceId("download_icon", "id"), iconResId);
                  iconSet = true;
               }
            }
         } else if(this.task.getIconPath() != null) {
            Bitmap iconBitmap = BitmapFactory.decodeFile(this.task.getIconPath());
            if(iconBitmap != null) {
               notification.contentView.setImageViewBitmap(this.getResourceId("download_icon", "id"), iconBitmap);
               iconSet = true;
            }
         }

         // Fallback order is the app's push drawable, then the platform default app icon.
         if(!iconSet) {
            int defaultIconId = this.getResourceId("push", "drawable");
            if(defaultIconId != 0) {
               notification.contentView.setImageViewResource(this.getResourceId("download_icon", "id"), defaultIconId);
            } else {
               notification.contentView.setImageViewResource(this.getResourceId("download_icon", "id"),
                       android.R.drawable.sym_def_app_icon);
            }
         }

         notification.contentView.setTextViewText(this.getResourceId("download_name", "id"), this.task.getName());
         notification.contentView.setProgressBar(this.getResourceId("update_notification_progressbar", "id"),
                 100, 0, false);
         notification.contentView.setTextViewText(this.getResourceId("update_notification_progresstext", "id"),
                 "0%");
      }

      this.notification = notification;
      // When progress is hidden, a toast request goes to DbManager and nothing is posted.
      // Otherwise the notification is posted once with its sound and vibration, and those are then
      // cleared so the later progress reposts stay silent.
      if(!showProgress) {
         Message toastMessage = new Message();
         toastMessage.what = com.igexin.cache.MessageWhat.WHAT_TOAST;
         DbManager.getInstance().sendMessage(toastMessage);
      } else if(this.notification != null) {
         this.notificationManager.notify(this.notificationId, this.notification);
         this.notification.defaults = 0;
         this.notification.sound = null;
         this.notification.vibrate = null;
      }

      if(name != null && name.length() != 0) {
         ;
      } else {
         // Without a supplied name, the last path segment of the URL is used. A URL ending in a
         // slash gives an empty name, and the method then returns false.
         name = url.substring(url.lastIndexOf("/") + 1);
      }

      if(name != null && name.length() != 0) {
         boolean mounted = Environment.getExternalStorageState().equals("mounted");
         this.sdcardMounted = mounted;
         File downloadDir;
         // External storage is used only when it is mounted and sdk/Downloads exists or can be
         // created; otherwise the file goes to the app's private files directory.
         if(mounted) {
            Logger.log("DOWN", "SDCard is ok");
            downloadDir = new File(Environment.getExternalStorageDirectory() + "/sdk/Downloads");
            if(!downloadDir.exists() && !downloadDir.mkdirs()) {
               downloadDir = this.context.getFilesDir();
            }
         } else {
            downloadDir = this.context.getFilesDir();
         }

         Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
         String downloadUrl = url;
         // Passing null to ProxySelectorRoutePlanner makes it use the default ProxySelector, so
         // any system proxy applies to the request.
         DefaultHttpClient client = new DefaultHttpClient(); client.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null));
         HttpGet httpget = new HttpGet(downloadUrl);
         File file = null;
         FileOutputStream fos = null;
         InputStream content = null;

         try {
            HttpResponse response = client.execute(httpget);
            if(response.getStatusLine().getStatusCode() != 200) {
               return false;
            }

            HttpEntity entity = response.getEntity();
            long contentLength = entity.getContentLength();
            content = entity.getContent();
            // Only a name with no dot at all gets an extension, and a response without a
            // Content-Type header leaves the name unchanged.
            if(name.indexOf(".") == -1) {
               // no extension in the name: derive one from the Content-Type header
               String extension = null;
               Header contentType = response.getFirstHeader("Content-Type");
               if(contentType != null) {
                  String mimeType = normalizeMimeType(contentType.getValue());
                  if(mimeType != null) {
                     extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                     if(extension != null) {
                        extension = "." + extension;
                     }
                  }

                  // Fallbacks when MimeTypeMap knows no extension: text/html gives .html, any
                  // other text type gives .txt, and anything else, including an unparsable type,
                  // gives .bin.
                  if(extension == null) {
                     if(mimeType != null && mimeType.toLowerCase().startsWith("text/")) {
                        if(mimeType.equalsIgnoreCase("text/html")) {
                           extension = ".html";
                        } else {
                           extension = ".txt";
                        }
                     } else {
                        extension = ".bin";
                     }
                  }

                  name = name + extension;
               }
            }

            file = new File(downloadDir.getAbsolutePath() + "/" + name);
            // Canonical paths are compared, so a name whose .. segments resolve outside
            // downloadDir is rejected before any file is opened.
            if(!isInsideDirectory(downloadDir, file)) {
               content.close();
               return false;
            }

            fos = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int oldProgress = -1;
            long currentTime = System.currentTimeMillis();

            while(true) {
               int read = content.read(data);
               if(read == -1) {
                  fos.close();
                  content.close();
                  break;
               }

               fos.write(data, 0, read);
               if(showProgress && this.notification != null) {
                  downloadedBytes += (long)read;
                  // Progress is reported when the byte count reaches the declared length, which
                  // gives 100, and otherwise at most once every 2 seconds. For example, 512000 of
                  // 2048000 bytes gives 25. The positive-length check keeps a missing length (-1)
                  // out of the division.
                  if(downloadedBytes == contentLength) {
                     oldProgress = (int)(100L * downloadedBytes / contentLength);
                     this.updateProgress(this.notificationId, oldProgress, this.notification);
                  } else if(contentLength > 0 && System.currentTimeMillis() - currentTime > 2000L) {
                     currentTime = System.currentTimeMillis();
                     oldProgress = (int)(100L * downloadedBytes / contentLength);
                     this.updateProgress(this.notificationId, oldProgress, this.notification);
                  }
               }
            }
         } catch (ClientProtocolException ignored) {
            // failures still report the file reached so far
         } catch (IOException ignore) {
         } finally {
            // The finally block also runs on the early returns and after exceptions, so the
            // streams are closed and the connection manager is shut down on every path.
            closeQuietly(fos);
            closeQuietly(content);
            client.getConnectionManager().shutdown();
         }

         this.downloadedFile = file;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Appending the separator stops a sibling such as Downloads2 from passing the prefix test
    * against Downloads.
    */
   private static boolean isInsideDirectory(File dir, File file) throws IOException {
      String base = dir.getCanonicalPath();
      if(!base.endsWith(File.separator)) {
         base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
   }

   private static void closeQuietly(Closeable c) {
      if(c != null) {
         try {
            c.close();
         } catch (IOException ignored) {
         }
      }
   }

   /**
    * Resolves a resource by name and type in the application's own package; 0 means not found, and
    * callers treat it as absent.
    */
   private int getResourceId(String name, String resourceType) {
      ApplicationInfo applicationInfo = this.context.getApplicationInfo();
      Resources resources = this.context.getResources();
      return resources.getIdentifier(name, resourceType, applicationInfo.packageName);
   }

   public final void reset() {
      this.count = 0;
   }

   @Override
   public final void run() {
      // The looper is prepared before the handler is created so the handler binds to this thread.
      // Looper.loop at the end blocks and keeps the thread alive to deliver the outcome message.
      Looper.prepare();
      this.handler = new DownloadHandler(this);
      if(this.task.getUrl() != null) {
         try {
            StatReporter.getInstance();
            // The start statistic is sent before the download; the second statistic is sent only
            // when downloadFile succeeds.
            StatReporter.report(this.statSession, "10050");
            String url = this.task.getUrl();
            this.task.getIconUrl();
            if(this.downloadFile(url, this.task.getName())) {
               StatReporter.getInstance();
               StatReporter.report(this.statSession, "10060");
               this.message.what = 1;
               this.handler.sendMessage(this.message);
            } else {
               this.message.what = 2;
               this.handler.sendMessage(this.message);
            }
         } catch (Exception e) {
            this.message.what = 2;
            this.handler.sendMessage(this.message);
         }
      }

      Looper.loop();
   }
}
