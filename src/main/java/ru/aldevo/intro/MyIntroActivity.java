/*
 * Builds a seven-slide intro screen on the AppIntro library. Each slide is a RippleSlideFragment
 * given a layout and an id from 1 to 7, and the fragment uses that id to look up views registered
 * in SkinManager. The base context is wrapped by LocaleChanger so the screen uses the chosen
 * locale. Done and Skip both close the activity with RESULT_OK, so the caller gets the same result
 * either way.
 */
package ru.aldevo.intro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.franmontiel.localechanger.LocaleChanger;
import com.github.paolorotolo.appintro.AppIntro;

import ru.aldevo.aldevoII.R;

public class MyIntroActivity extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The second argument is the slide id that RippleSlideFragment passes to
        // SkinManager.findSlide; views registered under that id are overlaid on this slide.
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout1, 1));
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout2, 2));
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout3, 3));
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout4, 4));
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout5, 5));
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout6, 6));
        addSlide(RippleSlideFragment.newInstance(R.layout.intro_custom_layout7, 7));

        setBarColor(Color.parseColor("#33b5e5"));

        //To show status bar
        showStatusBar(true);

        showSkipButton(true);
        setProgressButtonEnabled(true);

        //Vibrate on slide change
        setVibrate(false);
        setVibrateIntensity(30);

        setZoomAnimation();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping here makes every resource lookup of
        // this activity, slides included, use the configured locale.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected int getLayoutId() {
        // Supplies the activity's own layout in place of the library default.
        return R.layout.intro_layout_main;
    }
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done and Skip give the same result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
