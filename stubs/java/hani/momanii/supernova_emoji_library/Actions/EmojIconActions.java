package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

/**
 * Stand-in for the emoji library's keyboard: the smiley button opens a grid of emoji over the
 * screen's bottom (the button then shows the keyboard icon); a tap types the emoji into the field.
 */
public class EmojIconActions {
    private static final String[] EMOJI = {"😀", "😂", "😊", "😍", "😘", "😉", "😎", "😢", "😭", "😡",
            "👍", "👎", "👏", "🙏", "💪", "❤", "💕", "🌸", "🍼", "👶", "🧸", "🎉", "☀", "🌙"};
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView button;
    private final PopupWindow popup;
    private int keyboardIcon;
    private int smileyIcon;

    public EmojIconActions(Context context, View rootView, final EmojiconEditText editText, ImageView button,
                           String iconPressedColor, String tabsColor, String backgroundColor) {
        this.rootView = rootView;
        this.editText = editText;
        this.button = button;
        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setBackgroundColor(Color.parseColor(backgroundColor));
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, EMOJI));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int start = Math.max(editText.getSelectionStart(), 0);
                editText.getText().insert(start, EMOJI[position]);
            }
        });
        popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** The keyboard and smiley icons of the button. */
    public void setIconsIds(int keyboardIcon, int smileyIcon) {
        this.keyboardIcon = keyboardIcon;
        this.smileyIcon = smileyIcon;
    }

    /** Use the system's emoji; the stand-in always does. */
    public void setUseSystemEmoji(boolean useSystemEmoji) {
    }

    /** Shows the emoji grid, or hides it when it is open. */
    public void ShowEmojIcon() {
        if (popup.isShowing()) {
            popup.dismiss();
            button.setImageResource(smileyIcon);
        } else {
            popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            button.setImageResource(keyboardIcon);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }
}
