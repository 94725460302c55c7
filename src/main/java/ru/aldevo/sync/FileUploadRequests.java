/*
 * Builds a multipart form body for uploading one file with OkHttp. The MIME type is looked up from
 * the file extension through Android's MimeTypeMap, with a fixed multipart content type as the
 * fallback. That same string becomes the file part's media type and is also sent as a separate
 * "type" form field.
 */
package ru.aldevo.sync;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FileUploadRequests {

    public static MultipartBody buildUploadRequest(String fileName, String fileExt, String url, File file) {
        // For example, extension "png" maps to "image/png", while an unknown extension returns
        // null and the fallback below is chosen.
        final String mineStr = getMimeType(fileExt);
        final String contentType;
        if (mineStr != null) {
            contentType = mineStr;
        } else {
            contentType = "multipart/form-data;boundary=*****";
        }

        final RequestBody fileBody =
                RequestBody.create(
                        MediaType.parse(contentType),
                        file
                );

        Log.d("fileName", fileName);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("type", contentType);
        builder.addFormDataPart("uploaded_file",
                fileName,
                fileBody);
        return builder.build();
    }

    private static String getMimeType(String fileExt) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
    }
}
