/*
 * Lets the user create a chat topic or edit an existing one, with an empty topic id meaning a new
 * topic. onCreate reads the ids and current values from the launching intent and fills the views.
 * A text watcher and the checkbox clicks rerun updateOkButtonVisibility. OK calls saveTopic, which
 * sends the fields through SetTopicTask. The topicId field is shared by onCreate, saveTopic and
 * the task callback, and its value decides whether the screen closes at once or waits to open
 * ChatActivity.
 */
package ru.aldevo.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.franmontiel.localechanger.LocaleChanger;


import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.aldevoII.R;
import ru.aldevo.sync.SetTopicTask;
import ru.aldevo.util.AppUtils;

public class EditTopicActivity extends AppCompatActivity {
    Toolbar toolbar;
    CheckBox proCheckBox;
    CheckBox v1CheckBox;
    CheckBox v2CheckBox;
    EditText nameEdit;
    EditText descriptionEdit;
    ImageButton okButton;

    /**
     * Both are replaced in onCreate from the intent extras; an empty topicId is the marker for a
     * new topic throughout the class.
     */
    private String topicId = "";
    private String parentId = "";

    /**
     * Flags go to SetTopicTask as 1 or 0. An edit closes the screen without reading the task
     * result. A new topic gets the result first, and the screen closes even if no id comes back.
     */
    private void saveTopic() {
        // Declared final because the task callback passes it on to the chat screen.
        final String name = nameEdit.getText().toString();
        String descr = descriptionEdit.getText().toString();
        int isPro = proCheckBox.isChecked() ? 1 : 0;
        int v1 = v1CheckBox.isChecked() ? 1 : 0;
        int v2 = v2CheckBox.isChecked() ? 1 : 0;

        SetTopicTask task = new SetTopicTask(this, topicId, parentId, name, descr, isPro, v1, v2) {
            @Override
            protected void handleResult(JSONObject json) {
                // A new topic gets its id here and then opens the chat
                if(topicId.equals("")) {
                    try {
                        if (json != null) {
                            // The id comes from the response's "id" key; a missing key throws, the
                            // id stays empty and no chat is opened.
                            topicId = json.getString("id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        if (!topicId.equals("")) {
                            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                            // The chat takes the id as an int, so the returned id text must be
                            // numeric; a new topic starts the chat with last_id 0.
                            intent.putExtra("id_topic", Integer.parseInt(topicId));
                            intent.putExtra("name_topic", name);
                            intent.putExtra("last_id", 0);
                            startActivity(intent);
                        }
                    }
                    // The chat is started before this, so going back from the chat skips this
                    // editor.
                    finish();
                }
            }
        };
        task.execute();
        // OK is pressed once: a new topic's screen waits for its id.
        okButton.setEnabled(false);
        // An edit closes the screen at once.
        if (!topicId.equals("")) {
            finish();
        }
    }

    private void addTextWatchers() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButtonVisibility();
            }
        };

        nameEdit.addTextChangedListener(textWatcher);
        descriptionEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Only the two texts decide the result: for example, name "A" with an empty description gives
     * GONE, so OK is hidden rather than disabled.
     */
    private void updateOkButtonVisibility() {
        String name = nameEdit.getText().toString();
        String descr = descriptionEdit.getText().toString();

        okButton.setVisibility((!name.equals("") && !descr.equals("")) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleChanger so the screen uses the app's chosen locale.
        super.attachBaseContext(LocaleChanger.configureBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_edit_topic);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        // The caller passes the topic id as a string extra; "" opens an empty form for a new
        // topic.
        topicId = intent.getStringExtra("id");
        parentId = intent.getStringExtra("id_parent");

        nameEdit = findViewById(R.id.etName);
        descriptionEdit = findViewById(R.id.etDescription);

        // Only an existing topic gets its name and description prefilled; the flags below are read
        // from extras either way and default to 0.
        if (!topicId.equals("")) {
            nameEdit.setText(intent.getStringExtra("name"));
            descriptionEdit.setText(intent.getStringExtra("description"));
        }

        proCheckBox = findViewById(R.id.cbPro);
        // The pro box is shown only to paying users, admins or moderators; when hidden it still
        // keeps the value from the extra, and that value is sent on save.
        proCheckBox.setVisibility((AppUtils.isPayed || AppUtils.isAdmin || AppUtils.isModerator) ? View.VISIBLE : View.GONE);
        proCheckBox.setChecked(intent.getIntExtra("is_pro",0) == 1);
        proCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOkButtonVisibility();
            }
        });

        int v1 = intent.getIntExtra("v1",0);
        int v2 = intent.getIntExtra("v2",0);

        // Variant 1 disables the v1 box and variant 2 the v2 box, so a disabled flag keeps the
        // value the extras gave and is sent unchanged.
        boolean isBaby = AppUtils.getAppVariant() == 1;
        boolean isMommy = AppUtils.getAppVariant() == 2;

        v1CheckBox = findViewById(R.id.cbV1);
        v1CheckBox.setEnabled(!isBaby);
        v1CheckBox.setChecked(v1 == 1);
        v1CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOkButtonVisibility();
            }
        });

        v2CheckBox = findViewById(R.id.cbV2);
        v2CheckBox.setEnabled(!isMommy);
        v2CheckBox.setChecked(v2 == 1);
        v2CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOkButtonVisibility();
            }
        });

        okButton = findViewById(R.id.ibOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTopic();
            }
        });

        // Watchers are added after the prefill, so setting the texts above does not call
        // updateOkButtonVisibility.
        addTextWatchers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the editor without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
