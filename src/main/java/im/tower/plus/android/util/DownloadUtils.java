/*
 * Queues file downloads through the Android DownloadManager into Downloads/Tower/Download, sending
 * the site's cookies with each request, and looks those downloads up again. download returns the
 * DownloadManager id that getFileUri and queryDownloadStatus take, while checkExist searches past
 * downloads by their address. The constructor fixes the three folders once and gets the
 * DownloadManager from TowerApplication, so the application must exist before the first
 * getInstance call.
 */
package im.tower.plus.android.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;

import im.tower.plus.android.TowerApplication;

import java.io.File;
import java.io.IOException;

public class DownloadUtils {
    private static DownloadUtils sInstance;

    private File mDownloadDir, mTowerDir, mTowerDownloadDir;
    private DownloadManager mDownloadManager;

    public static DownloadUtils getInstance() {
        if (sInstance == null) {
            synchronized (DownloadUtils.class) {
                if (sInstance == null) {
                    sInstance = new DownloadUtils();
                }
            }
        }
        return sInstance;
    }

    private DownloadUtils() {
        mDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        mTowerDir = new File(mDownloadDir, "Tower");
        mTowerDownloadDir = new File(mTowerDir, "Download");

        mDownloadManager = (DownloadManager) TowerApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public long download(String _url, String fileName, boolean showNotification) {
        // The folders are made first so DownloadManager has somewhere to write.
        checkDir();

        Uri url = Uri.parse(_url);
        if (TextUtils.isEmpty(fileName)) {
            fileName = url.getQueryParameter("filename");
        }
        File file = new File(mTowerDownloadDir, fileName);
        // Names that resolve outside the folder are refused. "../x" resolves into Tower, and an
        // empty name resolves to the folder itself, which lacks the trailing separator; both
        // therefore throw.
        if (!isInsideDownloadDir(file)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        if (file.exists()) {
            file.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(url);
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载
        if (showNotification) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setTitle(fileName);
        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();

        // This is the same relative place as mTowerDownloadDir, so the file lands where the check
        // above looked.
        String destination = "Tower" + File.separator + "Download" + File.separator + fileName;
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destination);

        // Cookies are looked up by the bare host and sent unchanged as a single Cookie header.
        String cookie = CookieUtils.getCookie(url.getHost());
        request.addRequestHeader("Cookie", cookie);
        return mDownloadManager.enqueue(request);
    }

    public boolean checkExist(String url) {
        LogUtils.d("url: " + url);
        DownloadManager.Query query = new DownloadManager.Query();
        // Every status is matched, so failed downloads are seen as well.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL |
                DownloadManager.STATUS_FAILED |
                DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_RUNNING
        );

        Cursor cursor = mDownloadManager.query(query);
        try {
            // The first row whose original address equals url and that has a local file decides
            // the result. It is true only if that download did not fail and its file is still on
            // disk; later rows for the same address are not checked.
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (!url.equals(uri)) {
                    continue;
                }
                if (localUri == null) {
                    continue;
                }
                File f = new File(Uri.parse(localUri).getPath());
                return status != DownloadManager.STATUS_FAILED && f.exists();
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private boolean isInsideDownloadDir(File file) {
        try {
            // Canonical paths resolve ".." and links. The added separator keeps a sibling such as
            // DownloadX from passing. An IOException counts as outside.
            String base = mTowerDownloadDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void checkDir() {
        FileUtils.createOrExistsDir(mDownloadDir);
        FileUtils.createOrExistsDir(mTowerDir);
        FileUtils.createOrExistsDir(mTowerDownloadDir);
    }

    public Uri getFileUri(long id) {
        return mDownloadManager.getUriForDownloadedFile(id);
    }

    public String getDownloadPath() {
        return mTowerDownloadDir.getAbsolutePath();
    }

    public Cursor queryDownloadStatus(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        // The caller must close the returned cursor.
        return mDownloadManager.query(query);
    }
}
