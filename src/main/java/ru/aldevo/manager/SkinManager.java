/*
 * A process-wide singleton that holds the loaded skin themes, the current skin, the views
 * registered for the intro slides, and the locale listeners. init must be called once with a
 * context before skins are loaded or listeners are used, because those depend on the context and
 * the dispatcher it sets. Skins load lazily from assets the first time getSkins finds the list
 * empty. The slides and skins lists are static and shared by every caller.
 */
package ru.aldevo.manager;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import ru.aldevo.callback.StringPairCallback;
import ru.aldevo.intro.model.SlideGroup;
import ru.aldevo.intro.model.SlideItem;
import ru.aldevo.model.Theme;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.AssetHelper;

public final class SkinManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SkinManager instance = new SkinManager();
    private static ArrayList<SlideGroup> slides = new ArrayList<>();
    private static ArrayList<Theme> skins = new ArrayList<>();
    private Theme currentSkin;
    private LocaleDispatcher dispatcher;
    private Context context;

    private SkinManager() {

    }

    public static SkinManager getInstance() {
        return instance;
    }

    private void setCurrentSkin(Theme skin) {
        currentSkin = skin;
    }

    /**
     * Makes the skin with this title current; an unknown title leaves the current skin as it is.
     */
    public void setCurrentSkin(String skinName) {
        for (Theme skin : getSkins()) {
            // The loop does not stop at a match, so with repeated titles the last match becomes
            // current.
            if (skin != null && skin.getTitle().equals(skinName))
                setCurrentSkin(skin);
        }
    }

    private void loadSkins() {
        final String skinsDir = "aldevo2" + File.separator + "skins";
        // Every asset name listed under aldevo2/skins is loaded as one skin.
        String[] list = new AssetHelper(context).listAssets(skinsDir);
        for (String s : list) {
            Theme skin = loadSkin(s);
            // Inserting at the front leaves skins in reverse listing order. loadSkin also makes
            // each skin current, so the last one listed ends up current. A skin that fails to
            // load is left out.
            if (skin != null)
                skins.add(0, skin);
        }
    }

    public Theme loadSkin(String theme) {
        AssetHelper assetHelper = new AssetHelper(context);
        Theme skin = assetHelper.loadSkin(theme);
        if (skin != null) {
            skin.setColor(AppUtils.getSkinColor(context));
            // Loading a skin also makes it the current one.
            setCurrentSkin(skin);
        }
        return skin;
    }

    /**
     * Linear search that returns the first group with a matching id, or null when none matches or
     * no slides are registered.
     */
    public SlideGroup findSlide (int id) {
        SlideGroup slideGroup = null;
        for (int i = 0; i < slides.size(); i++) {
            slideGroup = slides.get(i);
            if (slideGroup.getId() == id)
                break;
            slideGroup = null;
        }
        return slideGroup;
    }

    /**
     * Forgets the registered views, so that a destroyed screen's views are not kept.
     */
    public void clearSlides() {
        slides.clear();
    }

    /**
     * Views registered under the same id pile up in one group, in the order they were registered.
     */
    public void registerSlideView(int id, View view) {
        SlideItem slideItem = new SlideItem();
        slideItem.setView(view);
        SlideGroup slideGroup = findSlide(id);
        if (slideGroup == null) {
            slideGroup = new SlideGroup();
            slideGroup.setId(id);
            slideGroup.addView(slideItem);
            slides.add(slideGroup);
        } else {
            slideGroup.addView(slideItem);
            slides.set(slides.indexOf(slideGroup), slideGroup);
        }

    }

    public void init(Context context) {
        // A second init throws. Only the application context is kept, so no activity is held.
        if (this.context != null) {
            throw new IllegalStateException("context has already been set");
        }
        this.context = context.getApplicationContext();
        dispatcher = new LocaleDispatcher(this.context);
    }

    public void addLocaleListener(StringPairCallback listener) {
        dispatcher.addListener(listener);
    }

    public ArrayList<Theme> getSkins() {
        // When nothing loads, the list stays empty and loading is tried again on every call.
        if (skins.size() == 0)
            loadSkins();
        return skins;
    }

    public void removeLocaleListener(StringPairCallback listener) {
        dispatcher.removeListener(listener);
    }

    public Theme getCurrentSkin() {
        return currentSkin;
    }

    public void notifyLocaleChanged() {
        dispatcher.notifyListeners();
    }

}
