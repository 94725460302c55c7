/*
 * Shows every skin from SkinManager as a two-column grid of thumbnails and lets the user pick one
 * and recolour it. onCreate builds the list, the adapter and the touch listener, then loadSkins
 * fills the items list, which the adapter reads by reference. A tap on a card's check button saves
 * that skin's title and colour as the current skin and returns RESULT_OK. A tap elsewhere on the
 * card opens a colour picker whose dialog id is the item position, so onColorSelected can find the
 * item again. While AppUtils.isPayed is false, every tap opens PostContentActivity instead.
 */
package ru.aldevo.skinsgallery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.franmontiel.localechanger.LocaleChanger;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.manager.SkinManager;
import ru.aldevo.model.Theme;
import ru.aldevo.posts.PostContentActivity;
import ru.aldevo.skinsgallery.adapter.SkinsGalleryAdapter;
import ru.aldevo.skinsgallery.helper.GridSpacingItemDecoration;
import ru.aldevo.skinsgallery.model.SkinItem;
import ru.aldevo.util.AppUtils;

public class SkinsGalleryActivity extends AppCompatActivity implements ColorPickerDialogListener {

    private final String TAG = SkinsGalleryActivity.class.getSimpleName();
    private ArrayList<SkinItem> items;
    private SkinsGalleryAdapter adapter;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    /**
     * Turns each Theme into a SkinItem that keeps the same Theme object, so colour changes made
     * through item.getTheme() also change the Theme held by SkinManager. An item starts checked
     * when the saved skin name equals the theme title: with a saved name "Dark", only the theme
     * titled "Dark" shows a marked check button. This must run after items and adapter exist,
     * because it appends to the list and then notifies the adapter.
     */
    private void loadSkins() {
        ArrayList<Theme> skins = SkinManager.getInstance().getSkins();
        for (int i = 0; i < skins.size(); i++) {
            Theme skin = skins.get(i);
            SkinItem item = new SkinItem();
            item.setName(skin.getName());
            item.setTitle(skin.getTitle());
            item.setDescription("");
            item.setKey(skin.getKey());
            item.setActiveKey(skin.getKey());
            item.setFocusedKey(skin.getKey());
            String skinName = AppUtils.getSkinName(this);
            item.setChecked(skinName.equals(skin.getTitle()));
            item.setColors(skin.getColors());
            item.setTheme(skin);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context through LocaleChanger, so resources loaded by this activity use
        // the locale that library holds.
        super.attachBaseContext(LocaleChanger.configureBaseContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.skins_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressDialog = new ProgressDialog(this);
        items = new ArrayList<>();
        // The adapter keeps this same list. Items added later in loadSkins and checked flags
        // changed by clicks therefore show after a notify call, without handing the list over
        // again.
        adapter = new SkinsGalleryAdapter(getApplicationContext(), items);

        // 2 column
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Add cards animation
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Add gridview cards margin
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1));
        recyclerView.setAdapter(adapter);

        // Tapping the check button selects the skin, tapping elsewhere opens the color picker
        recyclerView.addOnItemTouchListener(new SkinsGalleryAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new SkinsGalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (!AppUtils.isPayed) {

                    // Without payment, any tap on a card opens PostContentActivity with post_id -1
                    // and tip "3" and leaves the selection unchanged.
                    Intent postitemDetail = new Intent(getApplicationContext(), PostContentActivity.class);
                    postitemDetail.putExtra("post_id", -1);
                    postitemDetail.putExtra("tip", "3");
                    startActivity(postitemDetail);
                }
                else {
                    SkinItem item = items.get(position);
                    if (view.getId() == R.id.b_check) {
                        // Clearing first keeps at most one item checked. The title saved next is
                        // what loadSkins compares with theme titles on the next visit.
                        clearSelection();
                        item.setChecked(true);
                        AppUtils.saveSkinName(SkinsGalleryActivity.this, item.getTitle());
                        AppUtils.saveSkinColor(SkinsGalleryActivity.this, item.getTheme().getColor());
                        ((ImageButton)view).setImageResource(item.isChecked() ? R.drawable.ic_checkbox_marked_circle_outline_black_24dp : R.drawable.ic_checkbox_blank_circle_outline_black_24dp);
                        // Tells the starting activity that the current skin changed.
                        setResult(RESULT_OK);
                    }
                    else {
                        new ColorPickerDialog();
                        // Offers only preset colours taken from the item's colour list and
                        // preselects the theme's current colour. The dialog id is the list
                        // position, which onColorSelected reads back.
                        ColorPickerDialog.newBuilder()
                                .setDialogType(1)
                                .setAllowPresets(true)
                                .setAllowCustom(false)
                                .setDialogId(position)
                                .setShowAlphaSlider(false)
                                .setPresets(AppUtils.toIntArray(item.getColors()))
                                .setColor(item.getTheme().getColor())
                                .show(SkinsGalleryActivity.this);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        loadSkins();
    }

    /**
     * Unchecks every item and redraws the whole grid.
     */
    private void clearSelection() {
        for (SkinItem item : items) {
            item.setChecked(false);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow simply closes the screen.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // dialogId is the position passed to setDialogId: tapping the third thumbnail opens dialog
        // 2, and its chosen colour lands on items.get(2). The colour is written into the shared
        // Theme. It is saved as the skin colour only when that item is the current skin.
        SkinItem item = items.get(dialogId);
        item.getTheme().setColor(color);
        if (item.isChecked()) {
            AppUtils.saveSkinColor(this, color);
        }
        adapter.notifyDataSetChanged();
    }
}
