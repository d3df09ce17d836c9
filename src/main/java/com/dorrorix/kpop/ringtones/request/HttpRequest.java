/*
 * Sends HTTP GET requests through HttpURLConnection, with timeouts, gzip decoding, failover to
 * alternate hosts and a small in-memory response cache. sendGetServer rejects empty or loopback
 * URLs and offline states, then reads the whole body through sendGetInputStream. When an mp3 or
 * "/rest/" request fails, sendGetInputStream rewrites its URL with getFailedDomain and retries
 * once with needChecking off. Network errors are counted by InternetMonitor, which shows a toast
 * on a burst of them. sendGetUseCache stores responses under a hash of the URL, and isLoadError
 * decides whether failures are reported to Crashlytics.
 */
package com.dorrorix.kpop.ringtones.request;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtoneException;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpRequest {

   /**
    * Joined with the system "http.agent" property to form the User-Agent header.
    */
   private static final String USER_AGENT = "TPcom/3.0 ";

   private static final int CACHE_SIZE = 20;
   /**
    * Maps a URL hash to its response body. "" marks a request that is still running.
    */
   private static final SparseArray<String> cacheData = new SparseArray<>();

   public static String sendGetServer(String url) {
      return sendGetServer(url, true);
   }

   /**
    * Returns "" for an empty or loopback URL, when there is no network, when the stream is null,
    * or on any exception. The connection is disconnected in finally, after the body has been read
    * into a string.
    */
   public static String sendGetServer(String url, boolean isLoadError) {
      if (TextUtils.isEmpty(url)
         || url.contains("/localhost") || url.contains("/127.0.0.1")
         || !InternetChecker.isNetworkConnected(MainApplication.getInstance().getApplicationContext())) {
         return "";
      }

      HttpURLConnection httpURLConnection = null;
      try {
         // Opened here so that finally can disconnect it; sendGetInputStream reuses it for the
         // first attempt.
         httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
         InputStream inputStream = sendGetInputStream(url, httpURLConnection, isLoadError);

         if (inputStream != null) {
            return Commons.getString(inputStream);
         }
      } catch (Exception e) {
         Commons.LOG(e, "error:");
      } finally {
         if (httpURLConnection != null)
            httpURLConnection.disconnect();
      }
      return "";
   }

   /**
    * Opens its own connection. The caller owns the returned stream, which may be null, and must
    * close it.
    */
   public static InputStream sendGetInputStream(String url) throws Exception {
      return sendGetInputStream(url, null, true);
   }

   private static InputStream sendGetInputStream(String url, HttpURLConnection connection, boolean isLoadError) throws Exception {
      return sendGetInputStream(url, connection, true, isLoadError);
   }

   /**
    * needChecking is true on a first attempt and allows failover. The retry passes false, so it
    * fails over no further.
    */
   private static InputStream sendGetInputStream(String url, HttpURLConnection connection, boolean needChecking, boolean isLoadError) throws Exception {
      if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
         return null;
      }

      try {
         if (connection == null)
            connection = (HttpURLConnection) new URL(url).openConnection();

         // mp3 downloads and retries get 60000 ms to connect and for each read. Other first
         // attempts get 15000 ms.
         int maxTimeWaiting = !url.contains("mp3") && needChecking ? 15000 : 60000;

         connection.setRequestMethod("GET");
         connection.setRequestProperty("User-Agent", USER_AGENT + System.getProperty("http.agent"));
         connection.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
         connection.setConnectTimeout(maxTimeWaiting);
         connection.setReadTimeout(maxTimeWaiting);
         connection.connect();

         try {
            String encoding = connection.getContentEncoding();
            // A gzip-encoded reply is unwrapped. If wrapping fails, the failure can be reported
            // and the raw stream is returned instead.
            if (encoding != null && encoding.contains("gzip")) { // check if read in gzip or not
               return new GZIPInputStream(connection.getInputStream());
            }
         } catch (Exception e) {
            if (isLoadError) {
               Crashlytics.logException(new RingtoneException("sendGetInputStream error: " + url + " | \n", e));
            }
         }
         return connection.getInputStream();
      } catch (Exception e) {
         // String.valueOf turns a null message into "null", so the contains checks below cannot
         // throw.
         String msg = String.valueOf(e.getMessage());

         // Socket and unreachable-network errors count toward the toast and return null without
         // failover.
         if (e instanceof SocketException || msg.contains("Network is unreachable")) {
            InternetMonitor.getInstance().counter();
            return null;
         }
         // Only first attempts at mp3 or "/rest/" URLs fail over. A "No address associated" error
         // is counted but still retried.
         if (needChecking && (url.contains("mp3") || url.contains("/rest/"))) {
            if (msg.contains("No address associated")) {
               InternetMonitor.getInstance().counter();
            }

            try {
               if (connection != null)
                  connection.disconnect();
            } catch (Exception e2) {
               Commons.LOG(e2, "error:");
            }

            url = getFailedDomain(url);
            if (!TextUtils.isEmpty(url))
               return sendGetInputStream(url, null, false, isLoadError);
         }

         // Reached only when no failover was made, such as on a retry or for other URLs. Crash
         // reports are limited to mp3 and "/rest/" URLs.
         if (isLoadError) {
            if (url.contains("mp3")) {
               Crashlytics.logException(new RingtoneException("Download mp3 error: " + url + " | \n", e));
            }
            if (url.contains("/rest/")) {
               Crashlytics.logException(new RingtoneException("Load data from API error: " + url + " | \n", e));
            }
         }
         Commons.LOG(e, "error:");
         return null;
      }
   }

   private static String getFailedDomain(String url) {
      if (url.contains("mp3")) {
         if (url.contains(URLBuilder.STORAGE_FAILED)) {
            if (URLBuilder.STORAGE_FAILED.equalsIgnoreCase(URLBuilder.STORAGE_CONF1))
               URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
            else
               URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
         }
         return url.replace("/ringtonestorage/", "/ringstorage/")
            .replaceFirst("(http.*)/ringstorage/", URLBuilder.STORAGE_FAILED);
      }

      if (url.contains("/rest/")) {
         return url.replaceFirst("(http.*)/rest/", URLBuilder.SERVER_FAILED) + "&error=true";
      }

      return "";
   }

   public static String sendGetUseCache(String url) throws Exception {
      /*Optimize key (id=x&mobile=xx is the same)*/
      Integer key = (url.indexOf("mobileid=") > 0 ? url.substring(0, url.indexOf("mobileid=")) : url).replace(URLBuilder.getInstance().getServer(), "").hashCode();

      if (cacheData.indexOfKey(key) >= 0) {
         return cacheData.get(key);
      } else {
         // Trimming starts above 20 entries. SparseArray keeps keys sorted, so removeAtRange drops
         // the 10 lowest hash keys rather than the oldest ones. Older platforms clear everything.
         if (cacheData.size() > CACHE_SIZE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
               cacheData.removeAtRange(0, CACHE_SIZE >> 1);
            else
               cacheData.clear();
         }
         // While this request runs, a lookup for the same key gets the empty placeholder instead
         // of sending the request again.
         cacheData.put(key, ""); // make cache for this request immediately
         String value = sendGetServer(url);
         if (!TextUtils.isEmpty(value)) {
            cacheData.put(key, value);
         } else {
            // An empty result is not kept, so the next call asks the server again.
            cacheData.remove(key);
         }
         return value;
      }
   }

   public static void cleanCache() {
      HttpGetService.clearCache();
      cacheData.clear();
      System.gc();
   }

   /**
    * Counts network failures and shows a toast when too many occur within a short period
    */
   private static class InternetMonitor {
      /**
       * The number of failures within the window that triggers the toast.
       */
      final static int MIN = 10;
      private static InternetMonitor instance;

      int count = 0;
      long time = 0;

      static public InternetMonitor getInstance() {
         // Created lazily on first use.
         if (instance == null) instance = new InternetMonitor();
         return instance;
      }

      private InternetMonitor() {
         time = System.currentTimeMillis();
         count = 0;
      }

      public void counter() {
         // A window older than 2 minutes (120000 ms) restarts the count. For example, 10 failures
         // within 2 minutes show one toast and reset both the count and the window.
         if ((System.currentTimeMillis() - time) > 2 * 60 * 1000) {
            time = System.currentTimeMillis();
            count = 0;
         }
         count++;
         if (count == MIN) {
            time = System.currentTimeMillis();
            count = 0;

            // Posted to the main looper because counter can run on a background thread and the
            // toast has to be shown from the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                  Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.msg_toast_checking_network, Toast.LENGTH_LONG).show();
               }
            });
         }

      }
   }
}
