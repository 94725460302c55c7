/*
 * Binds DiaryEventGroup records to list rows that show a name, a description and an icon. Rows
 * keep a holder in the view's tag, so findViewById runs once per inflated row and recycled rows
 * reuse the stored views. The icon is picked from the row position when AppUtils reports app
 * variant 1, and from the group's type otherwise.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.DiaryEventGroup;
import ru.aldevo.util.AppUtils;

public class DiaryGroupAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<DiaryEventGroup> groups;

    public DiaryGroupAdapter(Context context, ArrayList<DiaryEventGroup> groups) {
        this.context = context;
        this.groups = groups;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        final DiaryEventGroup e = (DiaryEventGroup) getItem(position);
        final DiaryGroupHolder diaryGroupHolder;
        // A recycled row must carry a DiaryGroupHolder in its tag; this holds because only this
        // branch inflates rows and it always sets one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_diary_events_group, parent, false);
            diaryGroupHolder = new DiaryGroupHolder(convertView);
            convertView.setTag(diaryGroupHolder);
        } else {
            diaryGroupHolder = (DiaryGroupHolder) convertView.getTag();
        }
        v = convertView;

        diaryGroupHolder.title.setText(e.name);
        diaryGroupHolder.description.setText(e.description);
        // app variant 1 cycles the category icons by position
        if (AppUtils.getAppVariant() == 1) {
            // Tests run from modulus 4 down to 2 and the first match wins: position 0 gives icon
            // 04, 1 gives 01, 2 gives 02, 3 gives 03, 6 gives 03 rather than 02, and 10 gives 02.
            if (position % 4 == 0) {
                diaryGroupHolder.arrow.setImageResource(R.drawable.bl_cat_button_04);
            } else if (position % 3 == 0) {
                diaryGroupHolder.arrow.setImageResource(R.drawable.bl_cat_button_03);
            } else if (position % 2 == 0) {
                diaryGroupHolder.arrow.setImageResource(R.drawable.bl_cat_button_02);
            } else {
                diaryGroupHolder.arrow.setImageResource(R.drawable.bl_cat_button_01);
            }
        } else {
            // Type 0 sets a background only when showDataBeforeYear is on; types 1 and 2 reset the
            // background to empty1x1; any other type leaves the icon and background as the row
            // already had them.
            switch (e.type) {
                case 0:
                    diaryGroupHolder.arrow.setImageResource(R.drawable.bl_cat_button_01);
                    if (AppUtils.showDataBeforeYear) {
                        diaryGroupHolder.arrow.setBackgroundResource(R.drawable.bl_small_icon);
                    }
                    break;
                case 1:
                    diaryGroupHolder.arrow.setImageResource(R.drawable.bl_small_icon);
                    diaryGroupHolder.arrow.setBackgroundResource(R.drawable.empty1x1);
                    break;
                case 2:
                    diaryGroupHolder.arrow.setImageResource(R.drawable.bl_cat_button_01);
                    diaryGroupHolder.arrow.setBackgroundResource(R.drawable.empty1x1);
                    break;
                default:
                    break;
            }
        }

        return v;
    }

    /**
     * Holds the three child views of one inflated row, looked up once when that row is created.
     */
    private static class DiaryGroupHolder {
        private TextView title;
        private TextView description;
        private ImageView arrow;

        private DiaryGroupHolder(View view) {
            title = (TextView) view.findViewById(R.id.tvName);
            description = (TextView) view.findViewById(R.id.tvDescription);
            arrow = (ImageView) view.findViewById(R.id.ivArrow);
        }
    }
}
