/*
 * A dialog with no title bar that shows a title, a message and a progress bar from its own layout.
 * The constructor inflates the layout and keeps the three child views, so later calls only write
 * into them. Both setTitle overloads also pass the title to the base Dialog before showing it in
 * the layout's title view.
 */
package ru.aldevo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.aldevo.aldevoII.R;

public class LoadingDialog extends Dialog implements View.OnClickListener {
    Context context;
    View decorView;
    TextView titleView;
    TextView messageView;
    ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        // This must run before setContentView. The window's title bar is removed because titleView
        // shows the title instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
        decorView = getWindow().getDecorView();
        // A transparent decor view drops the default dialog frame, leaving only the layout's own
        // background.
        decorView.setBackgroundResource(android.R.color.transparent);
        titleView = (TextView) findViewById(R.id.dialogTitle);
        messageView = (TextView) findViewById(R.id.dialogMessage);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        // With a scrolling movement method, a message taller than the view can be scrolled inside
        // it.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The resource id is resolved through the constructor's context and shown in the layout's
        // title view.
        titleView.setText(context.getResources().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }
}
