/*
 * Asks the set_feedback_del endpoint to delete a feedback entry for a user, on a background
 * thread. The ids are plain ints placed in the query, without the account parameter the other
 * requests send. The reply is read line by line and printed but never parsed. The context is kept
 * in a field rather than captured from the parameter.
 */
package ru.aldevo.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import ru.aldevo.util.AppUtils;

public class FeedbackDeleteRequest {
    private int userId;
    private int feedbackId;

    /**
     * Every send overwrites this field, and the worker reads it when it runs, so it uses the
     * context stored by the most recent send call.
     */
    private Context context;

    public FeedbackDeleteRequest(int userId, int feedbackId) {
        this.userId = userId;
        this.feedbackId = feedbackId;

    }

    public void send(final Context context) {
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ints concatenate as decimal text; for example, userId 12 and feedbackId 7 give
                // "id_user=12&is_feedback_del=7".
                String parametrs = "id_user=" + userId + "&is_feedback_del=" + feedbackId;

                try {
                    URL url = new URL(AppUtils.getApiUrl(FeedbackDeleteRequest.this.context) + "set_feedback_del.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); // Основной поток информации от сервера
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) // Пока есть что читать, то читаем
                    {
                        builder.append(line); // собираем данные
                        System.out.println(line);
                    }
                    writer.close();
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

}
