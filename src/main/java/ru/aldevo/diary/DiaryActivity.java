/*
 * Serves as the diary's hub screen: onCreate shows the layout, triggers MyApp's interstitial ad,
 * installs the toolbar as an up-enabled action bar without a title, and adjusts the layout by app
 * variant, while each goto method opens one diary section in a new activity. The toolbar's home
 * arrow closes this screen, and attachBaseContext wraps the context through FontContextWrapper
 * before any view is inflated.
 */
package ru.aldevo.diary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.fonts.wrapper.FontContextWrapper;

import ru.aldevo.MyApp;
import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;

public class DiaryActivity extends AppCompatActivity {
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diary);

        MyApp.showInterstitialAd();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // For variant 1 the fifth button and its label start hidden and are shown again only when
        // AppUtils.language is "ru" or "uk"; INVISIBLE keeps their space in the layout. A null
        // language would throw in the string switch.
        if(AppUtils.getAppVariant() == 1) {
            findViewById(R.id.ib5).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv5).setVisibility(View.INVISIBLE);
            switch (AppUtils.language) {
                case "ru":
                case "uk":
                    findViewById(R.id.ib5).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv5).setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Variant 2 paints the skin background onto the root RelativeLayout; other variants keep
        // the layout's own background.
        if(AppUtils.getAppVariant() == 2) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlMain);
            AppUtils.applySkinBackground(rl);
        }
    }

    public void gotoTest(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryTestActivity.class);
        startActivity(intent);
    }

    public void gotoDoctor(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryDoctorActivity.class);
        startActivity(intent);
    }

    public void gotoTeeth(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryTeethActivity.class);
        startActivity(intent);
    }

    public void gotoListAll(View v) {
    }

    public void gotoEvents(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryEventsGroupsActivity.class);
        startActivity(intent);
    }

    public void gotoNotes(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryNotesActivity.class);
        startActivity(intent);
    }

    public void gotoRates(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryRatesActivity.class);
        startActivity(intent);
    }

    public void gotoPhotos(View v) {
        Intent intent = new Intent(DiaryActivity.this, DiaryPhotosActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every view this activity inflates uses the wrapped context.
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }
}
