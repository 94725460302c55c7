/*
 * Binds SkinItem entries to thumbnail cards in a RecyclerView and turns touches on those cards
 * into clicks. When a card is created, its height is set from the parent width. bindItem draws the
 * checked state and passes the item's Theme to bindTheme, which fills the background colour, three
 * image layers and per-item button icons looked up by resource name. RecyclerTouchListener watches
 * touches without consuming them. On a single tap it reports either the card's check button or the
 * card itself, with the adapter position, to a ClickListener.
 */
package ru.aldevo.skinsgallery.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Theme;
import ru.aldevo.skinsgallery.model.SkinItem;
import ru.aldevo.util.AppUtils;

public class SkinsGalleryAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference and never copied, so the owner must notify the adapter after changing it.
     */
    private List<SkinItem> items;

    /**
     * Holds the views of one thumbnail. The root view is kept so bindTheme can look up theme
     * buttons and text views by id.
     */
    public class SkinViewHolder extends RecyclerView.ViewHolder {
        private ImageButton checkButton;
        private ImageButton colorButton;
        private RelativeLayout mainLayout;
        private ImageView backgroundTopView;
        private ImageView backgroundBottomView;
        private ImageView logoView;
        View view;

        public SkinViewHolder(View view) {
            super(view);
            this.checkButton = (ImageButton) view.findViewById(R.id.b_check);
            this.colorButton = (ImageButton) view.findViewById(R.id.b_color);
            this.mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
            this.backgroundTopView = (ImageView) view.findViewById(R.id.ivBackgroundTop);
            this.backgroundBottomView = (ImageView) view.findViewById(R.id.ivBackgroundBottom);
            this.logoView = (ImageView) view.findViewById(R.id.ivLogo);
            this.view = view;
        }
    }


    public SkinsGalleryAdapter(Context context, List<SkinItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSkinViewHolder(viewGroup, viewType);
    }

    public SkinViewHolder createSkinViewHolder(ViewGroup viewGroup, int viewType) {
        // The card height is parentWidth / 2, using integer division, scaled by 1.493. A 1080 px
        // parent gives 540 × 1.493 = 806.22, cast to 806 px; a 1081 px parent gives the same
        // result.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.skins_gallery_thumbnail, viewGroup, false);

        // item height follows half the parent width scaled by the thumbnail aspect ratio
        int parentWidth = viewGroup.getMeasuredWidth();
        FrameLayout flContainer = (FrameLayout) itemView.findViewById(R.id.fl_skin_item);
        ViewGroup.LayoutParams layoutParams = flContainer.getLayoutParams();
        layoutParams.height = (int)(parentWidth /2 * 1.493);
        flContainer.requestLayout();

        return new SkinViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because SkinViewHolder is the only holder type this adapter creates.
        bindItem((SkinViewHolder) viewHolder, i);
    }

    public void bindItem(SkinViewHolder viewHolder, int i) {
        SkinItem item = items.get(i);

        viewHolder.checkButton.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_marked_circle_outline_black_24dp : R.drawable.ic_checkbox_blank_circle_outline_black_24dp);
        // The colour button is hidden on every card; colour changes are reached by tapping the
        // card itself.
        viewHolder.colorButton.setVisibility(View.GONE);
        bindTheme(viewHolder, item.getTheme());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindTheme(SkinViewHolder viewHolder, Theme theme) {
        // With no theme, only the check button is updated for this card.
        if (theme == null) {
            return;
        }

        int bgColor = theme.getColor();
        // The background comes from the theme colour. When that is -1, the theme position is used
        // instead, and when both are -1 the background is not set. The assignment inside the
        // condition runs only when the first test fails.
        if (bgColor != -1 || (bgColor = theme.getPosition()) != -1) {
            viewHolder.mainLayout.setBackgroundColor(bgColor);
        }

        // The normal icon fills the top image, the active icon the bottom image, and the disabled
        // icon the logo.
        Drawable drawable = theme.getNormalIcon();
        viewHolder.backgroundTopView.setImageDrawable(drawable);

        drawable = theme.getActiveIcon();
        viewHolder.backgroundBottomView.setImageDrawable(drawable);

        // A theme without a disabled icon shows no logo.
        drawable = theme.getDisabledIcon();
        viewHolder.logoView.setImageDrawable(drawable);

        String resName;
        int resIcon;
        int resTextId;
        // pos counts theme items from 1, so the first item's text view is found under the name
        // "tv1", the second under "tv2", and so on.
        int pos = 0;
        // Each ru.aldevo.model.SkinItem label is a resource name that is resolved to a view id inside this
        // thumbnail.
        for (ru.aldevo.model.SkinItem item : theme.getItems()) {
            resName = item.getLabel();
            resIcon = AppUtils.getResourceId(this.context, resName);
            // The button id comes from the item label through AppUtils.getResourceId. An item
            // without an icon keeps the image the layout already shows.
            final ImageButton button = (ImageButton) viewHolder.view.findViewById(resIcon);
            drawable = item.getIcon();
            if (drawable != null) {
                button.setImageDrawable(drawable);
            }
            pos++;
            // Resize button texts
            resName = "tv" + pos;
            resTextId = AppUtils.getResourceId(this.context, resName);
            TextView textView = (TextView) viewHolder.view.findViewById(resTextId);
            if (textView != null) {
                // Text size is set in pixels to half of the text_button_size dimension. Names with
                // no matching view are skipped.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_button_size) / 2);
            }
        }
    }

    /**
     * Click listener interface
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * RecyclerView item click listener
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        /**
         * Decides when a touch sequence counts as a single tap.
         */
        private GestureDetector gestureDetector;
        private ClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {
            this.listener = listener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the up
                    // event of a single tap, which is the signal onInterceptTouchEvent waits for.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press reports the card under the press point, if there is one.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            Rect hitRect = new Rect();
            int[] location = new int[2];

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector, but a click fires only when the detector reports
            // a tap and a card lies under the touch.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                View targetView = null;
                ImageButton checkButton = (ImageButton)child.findViewById(R.id.b_check);
                // The drawing rect is in the button's own coordinates. Offsetting it by the
                // button's screen location lets it be compared with the event's raw screen
                // coordinates.
                checkButton.getDrawingRect(hitRect);
                checkButton.getLocationOnScreen(location);
                hitRect.offset(location[0], location[1]);
                if (hitRect.contains((int) e.getRawX(), (int) e.getRawY())) {
                    targetView = checkButton;
                }
                if (targetView != null) {
                    listener.onClick(targetView, rv.getChildAdapterPosition(child));
                }
                else {
                    listener.onClick(child, rv.getChildAdapterPosition(child));
                }
            }

            // Returning false leaves every event to the RecyclerView, so scrolling keeps working
            // and onTouchEvent is never called for this listener.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

}
