/*
 * Lets the app email its own logcat output. SendLogTask runs on a background thread and starts an
 * ACTION_SEND intent whose attachment is a content URI under the authority
 * "<package>.logprovider". When the receiving app opens that URI, openFile dumps logcat to a file
 * through FileOperations.saveStream and returns it read-only. The CRUD methods are inert, so
 * openFile is the provider's only real entry point.
 */
package name.raltelio.common;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Apart from openFile, every override returns zero, null or false, so queries, inserts, updates
 * and deletes have no effect.
 */
public class LogProvider extends ContentProvider{

    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
    private static final String TAG = "LogProvider";

    public LogProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Takes the mail body and an optional package name. It shows an indeterminate progress dialog
     * while the intent is started, and afterwards passes the log file prefix to
     * FileOperations.clearCache.
     */
    public static class SendLogTask extends AsyncTask<String,Void,Boolean> {

        Context myContext;
        ProgressDialog progress;
        String filePrefix;

        public SendLogTask(Context context) {
            myContext = context;
            // The same "<package>_log_" prefix that openFile gives its saved files, so clearCache
            // can match them.
            filePrefix = myContext.getPackageName() + "_log_";
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(myContext);
            progress.setIndeterminate(true);
            progress.setMessage(myContext.getString(R.string.please_wait));
            progress.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            // A false result comes only from the ActivityNotFoundException path in doInBackground.
            if (!result) {
                Toast.makeText(myContext, myContext.getString(R.string.cant_send_log), Toast.LENGTH_LONG)
                .show();
            }
            FileOperations fileOps = new FileOperations(myContext, null);
            fileOps.clearCache(filePrefix,"");         
        }

        @Override
        protected Boolean doInBackground(String... parameters) {
            // parameters[0] is required; a missing or empty parameters[1] falls back to this app's
            // package name.
            String body = parameters[0];
            String packageName;
            if (parameters.length < 2 || TextUtils.isEmpty(parameters[1]))
                packageName = myContext.getPackageName();
            else
                packageName = parameters[1];
            // The authority must match the provider's registered authority. openFile ignores the
            // path and names its own file, so the timestamp here only gives the attachment a
            // readable name.
            String attachmentUri = "content://" + packageName + ".logprovider/" + filePrefix +
                    DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()) + ".log";
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{myContext.getString(R.string.dev_email_address)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, myContext.getString(R.string.app_name_en) + " log");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachmentUri));
            try {
                // Failure is reported through the return value rather than thrown, so
                // onPostExecute can show the toast.
                myContext.startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                //No email client installed.
                return false;
            }
            return true;
        }

    }

    /**
     * Synchronized, so concurrent opens run logcat and write their files one at a time. The URI
     * and mode are used only for logging.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (DOLOG.value) Log.d(TAG,"openFile started, input URI = " + uri);
        File outFile;
        ParcelFileDescriptor fd = null;
        try {
            FileOperations fileOps = new FileOperations(getContext(), null);
            StringBuilder fileName = new StringBuilder(getContext().getPackageName())
                    .append("_log_")
                    .append(DateFormat.format("yyyyMMddhhmmss", System.currentTimeMillis()))
                    .append(".log");
            // The -d option dumps the current buffer and exits, so the stream ends and saveStream
            // can finish.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-v", "threadtime", "-d"});
            try {
                // On success the builder is replaced with the path that saveStream returns. The
                // process is destroyed even if saving throws.
                fileName = fileOps.saveStream(fileName, process.getInputStream(), null);
            } finally {
                process.destroy();
            }
            // An empty result or an IOException returns null instead of throwing
            // FileNotFoundException.
            if (TextUtils.isEmpty(fileName))
                return null;
            outFile = new File(fileName.toString());
        } catch (IOException e) {
            return null;
        }
        // Opened read-only whatever mode the caller asked for.
        fd = ParcelFileDescriptor.open(outFile,ParcelFileDescriptor.MODE_READ_ONLY);
        if (DOLOG.value) Log.d(TAG,"openFile finished, output file = " + outFile);
        return fd;
    }

}
