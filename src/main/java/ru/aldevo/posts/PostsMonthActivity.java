/*
 * Shows twelve month buttons and opens PostsActivity for the chosen month. onClick maps the
 * pressed button to a two-digit month string and a month number, looks up the parent post id for
 * that number through BabyDatabase, and starts PostsActivity with tip "2". The database helper is
 * opened at the end of onCreate and closed in onDestroy, so the lookups in onClick rely on it
 * staying open for the activity's lifetime. Each time the activity is created, the toolbar gets a
 * random color from a resource array.
 */
package ru.aldevo.posts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.Random;

import ru.aldevo.MyApp;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;

public class PostsMonthActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Kept open from onCreate until onDestroy for the getPostId lookups.
     */
    private BabyDatabase dbHelper;

    Button month1Button;
    Button month2Button;
    Button month3Button;
    Button month4Button;
    Button month5Button;
    Button month6Button;
    Button month7Button;
    Button month8Button;
    Button month9Button;
    Button month10Button;
    Button month11Button;
    Button month12Button;

    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    public void onClick(View v){
        Intent intent;
        // Placeholder until a month case sets it; the default case returns before it could be
        // used.
        int currentMonth=-1;
        switch (v.getId()) {
            // Each case sets a zero-padded string, which PostsActivity uses in the month drawable
            // name, and a plain number for the database lookup; for example btnMonth7 gives "07"
            // and 7.
            case R.id.btnMonth1:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","01");
                currentMonth =1;
                break;
            case R.id.btnMonth2:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","02");
                currentMonth =2;
                break;
            case R.id.btnMonth3:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","03");
                currentMonth =3;
                break;
            case R.id.btnMonth4:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","04");
                currentMonth =4;
                break;
            case R.id.btnMonth5:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","05");
                currentMonth =5;
                break;
            case R.id.btnMonth6:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","06");
                currentMonth =6;
                break;
            case R.id.btnMonth7:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","07");
                currentMonth =7;
                break;
            case R.id.btnMonth8:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","08");
                currentMonth =8;
                break;
            case R.id.btnMonth9:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","09");
                currentMonth =9;
                break;
            case R.id.btnMonth10:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","10");
                currentMonth =10;
                break;
            case R.id.btnMonth11:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","11");
                currentMonth =11;
                break;
            case R.id.btnMonth12:
                intent = new Intent(getApplicationContext(), PostsActivity.class);
                intent.putExtra("month","12");
                currentMonth =12;
                break;
            // Any other view returns early, which also keeps intent definitely assigned for the
            // code below.
            default:
                return;
        }

        // getPostId turns the month number into a parent post id, so PostsActivity lists that
        // post's children with tip 2.
        intent.putExtra("parent_id", this.dbHelper.getPostId(currentMonth));
        // With tip "2", PostsActivity shows the month image built from the month extra.
        intent.putExtra("tip","2");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posts_month);

        MyApp.showInterstitialAd();
        // All twelve buttons share this activity as their listener; onClick tells them apart by
        // view id.
        month1Button = (Button)findViewById(R.id.btnMonth1);
        month1Button.setOnClickListener(this);

        month2Button = (Button)findViewById(R.id.btnMonth2);
        month2Button.setOnClickListener(this);

        month3Button = (Button)findViewById(R.id.btnMonth3);
        month3Button.setOnClickListener(this);

        month4Button = (Button)findViewById(R.id.btnMonth4);
        month4Button.setOnClickListener(this);

        month5Button = (Button)findViewById(R.id.btnMonth5);
        month5Button.setOnClickListener(this);

        month6Button = (Button)findViewById(R.id.btnMonth6);
        month6Button.setOnClickListener(this);

        month7Button = (Button)findViewById(R.id.btnMonth7);
        month7Button.setOnClickListener(this);

        month8Button = (Button)findViewById(R.id.btnMonth8);
        month8Button.setOnClickListener(this);

        month9Button = (Button)findViewById(R.id.btnMonth9);
        month9Button.setOnClickListener(this);

        month10Button = (Button)findViewById(R.id.btnMonth10);
        month10Button.setOnClickListener(this);

        month11Button = (Button)findViewById(R.id.btnMonth11);
        month11Button.setOnClickListener(this);

        month12Button = (Button)findViewById(R.id.btnMonth12);
        month12Button.setOnClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // nextInt(colors.length) picks an index from 0 to length minus 1; an empty array would
        // make nextInt throw.
        int[] colors = getResources().getIntArray(R.array.toolbar_colors);
        Random rand = new Random();
        int newColor = colors[rand.nextInt(colors.length)];
        toolbar.setBackgroundColor(newColor);

        // Opened last in onCreate; onClick can only run after this, once the buttons receive
        // input.
        dbHelper = new BabyDatabase(this);
        dbHelper.open();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate before the activity is torn down.
        dbHelper.close();
        super.onDestroy();
    }
}
