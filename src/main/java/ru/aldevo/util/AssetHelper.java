/*
 * Loads skins from the assets into Theme objects: loadSkin reads a skin folder's skin.properties
 * and its PNG images, and listAssets names the folders that hold skins. Missing images become null
 * icons instead of failures. The static helpers share a URL as text, delete a file tree and split
 * off a file extension.
 */
package ru.aldevo.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import ru.aldevo.model.SkinItem;
import ru.aldevo.model.Theme;

/**
 * Reads the skins kept under assets. A skin is a folder holding skin.properties (title, colors:
 * the colour presets, buttons: the main screen's button ids that get their own image) and PNG
 * images: normal, active, disabled, pressed and focused, and one per button id.
 */
public class AssetHelper {
    private final Context context;

    public AssetHelper(Context context) {
        this.context = context;
    }

    /**
     * The folder's entries by name; an asset manager that lists the files of sub-folders too
     * gives each sub-folder once.
     */
    public String[] listAssets(String dir) {
        // A LinkedHashSet keeps the first-seen order and drops repeats: the entries "a/x.png",
        // "a/y.png" and "b" give "a" and "b".
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        try {
            String[] list = context.getAssets().list(dir);
            // A null listing counts as empty, and an IOException also leaves the result empty.
            for (String entry : list != null ? list : new String[0])
                names.add(entry.split("/")[0]);
        } catch (IOException e) {
            Log.e("AssetHelper", "No assets in " + dir);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Returns null when the folder holds no readable skin.properties.
     */
    public Theme loadSkin(String skinDirName) {
        // The root is fixed to aldevo2, whatever getAppVariant returns.
        String dir = "aldevo2" + File.separator + "skins" + File.separator + skinDirName + File.separator;
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(dir + "skin.properties")) {
            // Reading through a UTF-8 reader keeps non-Latin titles intact; loading from the raw
            // stream would decode it as ISO-8859-1.
            properties.load(new java.io.InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            Log.e("AssetHelper", "No skin in " + dir);
            return null;
        }
        Theme theme = new Theme();
        theme.setName(skinDirName);
        theme.setKey(skinDirName);
        // The folder name serves as both name and key, and also as the title when none is given.
        theme.setTitle(properties.getProperty("title", skinDirName));
        theme.setNormalIcon(loadImage(dir + "normal.png"));
        theme.setActiveIcon(loadImage(dir + "active.png"));
        theme.setDisabledIcon(loadImage(dir + "disabled.png"));
        theme.setPressedIcon(loadImage(dir + "pressed.png"));
        theme.setFocusedIcon(loadImage(dir + "focused.png"));
        ArrayList<Integer> colors = new ArrayList<>();
        // Entries are comma-separated and trimmed, with blank ones skipped: "#FF0000, ,#00FF00"
        // gives two colours, while an entry Color.parseColor rejects throws out of loadSkin.
        for (String color : properties.getProperty("colors", "").split(",")) {
            if (!color.trim().isEmpty())
                colors.add(Color.parseColor(color.trim()));
        }
        theme.setColors(colors);
        ArrayList<SkinItem> items = new ArrayList<>();
        for (String label : properties.getProperty("buttons", "").split(",")) {
            if (label.trim().isEmpty())
                continue;
            SkinItem item = new SkinItem();
            item.setLabel(label.trim());
            // Each button's image is the label plus .png in the skin folder; a missing file leaves
            // that item with a null icon.
            item.setIcon(loadImage(dir + label.trim() + ".png"));
            items.add(item);
        }
        theme.setItems(items);
        return theme;
    }

    private Drawable loadImage(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // The path doubles as the drawable's source name; a file that cannot be decoded gives
            // null.
            return Drawable.createFromStream(in, path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void shareImage(Context context, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, imageUrl);
        // The URL is shared as plain text, and the new-task flag lets a context that is not an
        // Activity start the chooser.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean deleteRecursively(File file) {
        // Children are deleted first because a directory must be empty before delete succeeds;
        // only the top file's result is returned, so any child that fails makes that result false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        return file.delete();
    }

    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and "name."
        // gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
