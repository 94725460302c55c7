/*
 * Uploads one local file as a multipart request on a background thread while a modal progress
 * dialog shows the percentage sent. onPreExecute creates and shows the dialog on the UI thread.
 * uploadFile builds the body, wraps it in a progress-reporting body and sends it; byte counts go
 * through publishProgress to onProgressUpdate, and onPostExecute dismisses the dialog. The dialog
 * field is shared by these steps, so it must exist before any progress arrives. The returned
 * string is the server response, or empty when the file is missing or an IOException occurs.
 */
package ru.aldevo.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import ru.aldevo.aldevoII.R;
import ru.aldevo.chat.ChatActivity;
import ru.aldevo.feedback.FeedbackActivity;
import ru.aldevo.util.AssetHelper;

public class FileUploadTask extends AsyncTask<Void, Integer, String> {

    private Context context;
    private OkHttpClient params;
    private ProgressDialog progressDialog;
    private String filePath;
    private String token;
    private String account;

    public FileUploadTask(Context mContext, String mFilePath, String mToken, String account) {
        super();
        this.context = mContext;
        this.filePath = mFilePath;
        this.token = mToken;
        this.account = account;
        this.params = new OkHttpClient();
    }

    @Override
    protected String doInBackground(Void... v) {
        return uploadFile(v);
    }

    /**
     * Returns "" unless the path names an existing regular file and the request completes; an
     * IOException is printed and also yields "".
     */
    protected String uploadFile(Void... v) {
        String responce = "";

        File file = new File(filePath);

        if (file.isFile()) {

            try {
                String fileExtension = AssetHelper.getFileExtension(filePath);
                final MultipartBody uploadData = FileUploadRequests.buildUploadRequest(account, fileExtension, "someUploadToken", file);
                final ProgressRequestBody progressBody = new ProgressRequestBody(uploadData, new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {

                        // Float arithmetic keeps fractions: 512 of 2048 bytes gives 25.0,
                        // published as 25. With totalSize 0 and nothing written the result is NaN,
                        // which fails the check below and is only logged.
                        float percentage = 100.0f * bytesWritten / totalSize;

                        if (percentage >= 0) {
                            publishProgress(Math.round(percentage));
                        } else {
                            Log.d("No progress ", "0");
                        }

                    }
                });

                // Matches the host screen by simple class name and sends a broadcast before the
                // upload request starts, so listeners get it even if the upload later fails.
                if(context.getClass().getSimpleName().equals(ChatActivity.class.getSimpleName())){
                    Intent intent = new Intent("ru.aldevo2.chat");
                    intent.putExtra("status", "send_message");
                    context.sendBroadcast(intent);
                }

                if(context.getClass().getSimpleName().equals(FeedbackActivity.class.getSimpleName())){
                    Intent intent = new Intent("ru.aldevo2.feedback");
                    intent.putExtra("status", "new_message");
                    context.sendBroadcast(intent);
                }

                // Blocks until the request finishes, while progressBody reports bytes as they are
                // written.
                responce = HttpFetcher.fetch(params, token, progressBody);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            progressDialog.dismiss();
            Log.e("uploadFile", "Source File not exist :" + filePath);
        }


        return responce;
    }
    
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // A determinate 0 to 100 bar that the user cannot dismiss; it stays until onPostExecute.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed whatever the result, including the empty string of a failed upload.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the rounded percentage from onProgress; it sets both the message text and
        // the bar position.
        progressDialog.setMessage(context.getString(R.string.Loading) + " " + values[0] + "%");
        progressDialog.setProgress(values[0]);
    }
}
