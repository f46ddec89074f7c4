/*
 * Shows a download from a URL to a file as a modal, non-cancelable progress dialog and reports the
 * outcome to a listener. StartDownload stores the listener, makes sure the target folder exists
 * and resets the dialog. It then builds a FileDownloader task whose listener drives the dialog's
 * bar and message, starts the task and only then shows the dialog. The library is set up by each
 * constructed instance, and that must happen before any task is created. Success and failure reach
 * the listener from the task's completed and error callbacks.
 */
package org.cocos2dx.Downloader;

import android.app.ProgressDialog;
import android.content.Context;

import com.goboogie.princess.R;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class CDNDownloader extends ProgressDialog {

    /**
     * Read by the task listener when the task completes or fails; a later StartDownload replaces
     * it, including for any task still running.
     */
    private CDNHelperListener refCallback;
    private Context refcontext;
    private BaseDownloadTask baseDownloadTask;

    public CDNDownloader(Context context){
        super(context);
        refcontext = context;
        // Initialises the download library with this context; FileDownloader.getImpl() in initTask
        // relies on it.
        FileDownloader.setup(refcontext);
    }

    /**
     * savePath and fileName are joined with no separator, so savePath must end with one. mkdir
     * creates only the last folder level, so its parent must already exist.
     */
    public void StartDownload(String url ,String savePath ,String fileName ,CDNHelperListener callback){
        refCallback = callback;
        File folder = new File(savePath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // The dialog is reset and the task started before show(), so early callbacks update a
        // dialog that is not yet visible.
        initDialog();
        initTask(url ,savePath+fileName  ,refcontext);
        initAction();
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMessage(getContext().getResources().getString(R.string.msg_download));
        show();
    }
    private void initTask(String url ,String filePath,Context context){
        // setPath's false marks filePath as a file rather than a folder. Progress is reported up
        // to 100 times per download, and the speed sample is refreshed every 100 ms.
        baseDownloadTask = FileDownloader.getImpl().create(url)
                                                   .setPath(filePath ,false)
                                                   .setCallbackProgressTimes(100)
                                                   .setMinIntervalUpdateSpeed(100)
                                                   .setListener(new FileDownloadSampleListener(){
                                                       @Override
                                                       protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                                           super.pending(task, soFarBytes, totalBytes);
                                                           // pending and connected both seed the bar, so it
                                                           // starts from any bytes already counted.
                                                           setProgress(soFarBytes);
                                                           setMax(totalBytes);
                                                       }
                                                       @Override
                                                       protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                                           super.progress(task, soFarBytes, totalBytes);
                                                           setMax(totalBytes);
                                                           setProgress(soFarBytes);
                                                           // The speed appended under the message is the task's
                                                           // speed figure, labelled kb/s.
                                                           setMessage(getContext().getResources().getString(R.string.msg_download) + "\n " + task.getSpeed() + "kb/s");
                                                       }

                                                       @Override
                                                       protected void error(BaseDownloadTask task, Throwable e) {
                                                           super.error(task, e);
                                                           // Only the exception's message reaches the listener.
                                                           refCallback.onFailed(e.getMessage());
                                                       }

                                                       @Override
                                                       protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                                                           super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                                                           setMessage("Download Connected ");
                                                           setProgress(soFarBytes);
                                                           setMax(totalBytes);
                                                       }

                                                       @Override
                                                       protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                                           super.paused(task, soFarBytes, totalBytes);
                                                           setMessage("Download Paused ");
                                                       }

                                                       @Override
                                                       protected void completed(BaseDownloadTask task) {
                                                           super.completed(task);
                                                           setMessage("Download Complete ");
                                                           refCallback.onSuccess();
                                                       }

                                                       @Override
                                                       protected void warn(BaseDownloadTask task) {
                                                           super.warn(task);
                                                       }
                                                   });
    }
    /**
     * Zero max and progress clear values left on this dialog by an earlier download.
     */
    private void initDialog(){
        setMessage("Connecting");
        setProgress(0);
        setMax(0);
    }
    private void initAction(){
        baseDownloadTask.start();
    }


}
