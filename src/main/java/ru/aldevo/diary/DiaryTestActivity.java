/*
 * Lists the main child's diary notes and runs a stopwatch dialog with left, right and plain run
 * buttons. Notes come from a query joined to the main child and are reloaded in onResume and when
 * the child changes. The dialog reads the shared stopwatch state through AppUtils.getSessionData,
 * changes it through the StopwatchManager singleton, and registers StateListener to repaint the
 * buttons. While the stopwatch runs, TickRunnable reposts itself on the time view to refresh the
 * elapsed time. A broadcast receiver reports whether the screen is in the foreground and can open
 * the dialog, with dialogShowing guarding against a second copy.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.aldevo.adapter.DiaryNotesAdapter;
import ru.aldevo.alarm.AlarmManagerBroadcastReceiver;
import ru.aldevo.aldevoII.R;
import ru.aldevo.callback.StopwatchPairCallback;
import ru.aldevo.model.DiaryNote;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.notification.CategoryNotifier;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.DateUtils;

public class DiaryTestActivity extends DiaryBaseActivity implements View.OnClickListener {
	
	final String logTag = "DiaryNotesActivity";

    private ListView listView;
	private TextView descriptionView;
	private TextView timeView;

	private ImageButton addButton;
	private Button leftButton;
	private Button rightButton;
	private Button runButton;

	/**
	 * List positions match indexes into this list, because the adapter is built from it in order;
	 * onContextItemSelected depends on that.
	 */
	private ArrayList<DiaryNote> notes = new ArrayList<>();

	private BroadcastReceiver statusReceiver;
	private Context activityContext;
	/**
	 * True between onResume and onPause; the receiver reports it to senders that ask with
	 * check_active.
	 */
	private Boolean active = false;
	/**
	 * Kept in step by the dialog's show and dismiss listeners; checked before opening a new
	 * dialog.
	 */
	private Boolean dialogShowing = false;
	private AlarmManagerBroadcastReceiver alarmReceiver;
	/**
	 * The most recently created dialog, dismissed in onDestroy; null if none was ever shown.
	 */
	private AlertDialog testDialog;

	private final Runnable tickRunnable = new TickRunnable();
	private final StopwatchPairCallback reminderListener = new StateListener();


	/**
	 * Registered in onCreate and unregistered in onDestroy. A check_active status puts the active
	 * flag into the result extras. A new_activity status opens the dialog only if the stopwatch is
	 * running and no dialog is showing; other statuses are ignored.
	 */
	private void registerStatusReceiver(){
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String s = intent.getStringExtra("status");
				// Passing true creates the result bundle when none exists, so putBoolean has a
				// bundle to write to.
				Bundle resultExtras = getResultExtras(true);

				Log.d("check_active", active.toString());
				if (s.equals("check_active")){
					resultExtras.putBoolean("active", active);
					Log.d("check_active", active.toString());
				}
				if (s.equals("new_activity"))
				{
					Log.d("BroadcastReceiver", "-->");
					if (AppUtils.getSessionData().isRunning() && !dialogShowing) {
						showTestDialog();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("ru.aldevo.aldevoII.action.diary_activities");
		registerReceiver(statusReceiver, filter);
	}

	private void bindNotesList(){
		// An empty note list sets a null adapter, which clears the list view.
		if (notes.size()>0){
			DiaryNotesAdapter adapter2 = new DiaryNotesAdapter(activityContext, notes);
			listView.setAdapter(adapter2);
		}
		else{
			listView.setAdapter(null);
		}
	}

	private void loadNotes(){
	    Cursor c = null;
		
		try{
			notes.clear();
			// The join keeps only undeleted notes of the one main child that is not deleted
			// itself, newest date first with the higher id winning ties. id_children_server
			// supplies the child's server id, and that value is what DiaryNote receives as its
			// child id.
			String sql = "select n.*, c.id_server as id_children_server from "+
						 "notes n join children c on c.is_main=1 and c.del=0 and c.id=n.id_children "+
						 "where n.del = 0 "+
						 "order by n.date desc, n.id desc";
	            
			// On SQLiteException the list stays empty, since it was cleared first, and the error
			// is logged.
			c = getDatabase().rawQuery(sql, null);
			if (c != null ) {
                if  (c.moveToFirst()) {
                    do {
                    	int id = c.getInt(c.getColumnIndex("id"));
                    	String date = c.getString(c.getColumnIndex("date"));
                    	String time = c.getString(c.getColumnIndex("time"));
                    	String description = c.getString(c.getColumnIndex("description"));
                    	int del = c.getInt(c.getColumnIndex("del"));
                    	int is_remind = c.getInt(c.getColumnIndex("is_remind"));
                    	String date_edit = c.getString(c.getColumnIndex("date_edit"));
                    	int id_children = c.getInt(c.getColumnIndex("id_children_server"));
                    	int id_server = c.getInt(c.getColumnIndex("id_server"));
                    	DiaryNote note = new DiaryNote(id, date, time, description, del, is_remind, 
                    			                   date_edit, id_children, id_server);
                        notes.add(note);
                    } while (c.moveToNext());
                }
            }
		}
        catch(SQLiteException ignored){
        	Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
		finally{ 
			// The cursor is closed on every path, including after an exception.
			if (c != null && !c.isClosed()) {
				c.close();
            }
        }
	    return;
	}
	
	private void startTicking() {
		// Removing any pending tick first keeps a single tick chain, however often refreshButtons
		// calls this.
		stopTicking();
		timeView.post(tickRunnable);
	}

	private void stopTicking() {
		timeView.removeCallbacks(tickRunnable);
	}

	private void refreshTime() {
		StopwatchState s = AppUtils.getSessionData();
		long time = s.getElapsed();
		timeView.setText(DateUtils.formatDuration(time));
	}

	private void refreshButtons(){
		refreshTime();
		int active100 = getResources().getColor(R.color.fab_material_light_green_500);
		int passive400 = getResources().getColor(R.color.fab_material_blue_grey_500);

		StopwatchState s = AppUtils.getSessionData();

		// Shows the status text and resets every button to the passive color before highlighting
		// the running side.
		descriptionView.setText(s.isRunning() ? R.string.swn_started : R.string.swn_stopped);

		leftButton.setBackgroundColor(passive400);
		rightButton.setBackgroundColor(passive400);
		runButton.setBackgroundColor(passive400);
		if (s.isRunning()) {
			// LEFT, RIGHT and NONE map to the left, right and run buttons; when stopped, every
			// button stays passive.
			switch(s.getSide()){
				case LEFT:
					leftButton.setBackgroundColor(active100);
					break;
				case RIGHT:
					rightButton.setBackgroundColor(active100);
					break;
				case NONE:
					runButton.setBackgroundColor(active100);
					break;
			}
			// Ticking starts only while running; once the stopwatch stops, the next tick refreshes
			// the time and does not repost.
			startTicking();
		}
	}

	@Override
	protected void onChildChanged(){
		reloadNotes();
	}

	public void onAddClick() {
		showTestDialog();
	}

	private final class TickRunnable implements Runnable {
		@Override
		public void run() {
			long t0 = SystemClock.elapsedRealtime();
			refreshTime();
			if (AppUtils.getSessionData().isRunning()) {
				// Schedule the next tick 500 ms after this one started.
				long t1 = SystemClock.elapsedRealtime();
				// If refreshTime took 30 ms, the next tick is posted after 470 ms; past 500 ms the
				// delay clamps to 0 and it runs at once.
				long delta = Math.max(0, (t0 + 500) - t1);
				timeView.postDelayed(this, delta);
			}
		}
	}

	/**
	 * Registered in showTestDialog and removed by the OK and Cancel handlers and onDestroy.
	 */
	private class StateListener implements StopwatchPairCallback {

		@Override
		public void handle(StopwatchState oldState, StopwatchState newState) {
			// Called on each stopwatch state change, repainting buttons and time and restarting
			// ticks if running.
			refreshButtons();
		}
	}

	/**
	 * Each call inflates a new layout and reassigns the view fields, so later refreshes and ticks
	 * update the newest dialog.
	 */
	public void showTestDialog() {
		View dialogLayout = LayoutInflater.from(this)
				.inflate(R.layout.dialog_test, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogLayout);

		descriptionView = (TextView) dialogLayout.findViewById(R.id.tv_description);
		timeView = (TextView) dialogLayout.findViewById(R.id.tv_time);
		StopwatchManager.getInstance().addListener(reminderListener);

		leftButton = (Button) dialogLayout.findViewById(R.id.b_left);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While running on a side, pressing left stops it; if that side was right, left
				// then starts, so left stops left and right switches to left. While running with
				// no side, nothing changes. When stopped, left starts.
				if (AppUtils.getSessionData().isRunning()){
					StopwatchState.Side side = AppUtils.getSessionData().getSide();
					if (side != StopwatchState.Side.NONE) {
						StopwatchManager.getInstance().stop();
                        CategoryNotifier.notifyStopwatch(R.string.action_stop, R.string.label_notification);
                        AppUtils.pushStopwatchActivity(activityContext);
					}
					if (side == StopwatchState.Side.RIGHT){
						StopwatchManager.getInstance().switchSide(StopwatchState.Side.LEFT);
                        CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
                        AppUtils.pushStopwatchActivity(activityContext);
					}
				} else {
					StopwatchManager.getInstance().switchSide(StopwatchState.Side.LEFT);
                    CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
                    AppUtils.pushStopwatchActivity(activityContext);
				}
				refreshButtons();
			}
		});
		rightButton = (Button) dialogLayout.findViewById(R.id.b_right);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the left button: right stops right, left switches to right, and a
				// stopped stopwatch starts on the right.
				if (AppUtils.getSessionData().isRunning()){
					StopwatchState.Side side = AppUtils.getSessionData().getSide();
					if (side != StopwatchState.Side.NONE) {
						StopwatchManager.getInstance().stop();
                        CategoryNotifier.notifyStopwatch(R.string.action_stop, R.string.label_notification);
                        AppUtils.pushStopwatchActivity(activityContext);
					}
					if (side == StopwatchState.Side.LEFT){
						StopwatchManager.getInstance().switchSide(StopwatchState.Side.RIGHT);
                        CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
                        AppUtils.pushStopwatchActivity(activityContext);
					}
				} else {
					StopwatchManager.getInstance().switchSide(StopwatchState.Side.RIGHT);
                    CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
                    AppUtils.pushStopwatchActivity(activityContext);
				}
				refreshButtons();
			}
		});
		runButton = (Button) dialogLayout.findViewById(R.id.b_run);
		runButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when no side is set, toggling plain run between stop and start; while
				// a side is active it does nothing.
				if (AppUtils.getSessionData().getSide() == StopwatchState.Side.NONE) {
					if (AppUtils.getSessionData().isRunning()) {
						StopwatchManager.getInstance().stop();
                        CategoryNotifier.notifyStopwatch(R.string.action_stop, R.string.label_notification);
					} else {
						StopwatchManager.getInstance().switchSide(StopwatchState.Side.NONE);
                        CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
					}
					AppUtils.pushStopwatchActivity(activityContext);
				}
			}
		});

		// Paints the initial state and starts ticking, if running, before the dialog is shown.
		refreshButtons();

		// Not cancelable, so only OK or Cancel closes it. Both stop ticking and remove the
		// listener without stopping the stopwatch; OK also posts the stop notification.
		builder.setCancelable(false)
				.setPositiveButton(this.getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stopTicking();
								StopwatchManager.getInstance().removeListener(reminderListener);
								CategoryNotifier.notifyStopwatch(R.string.action_stop, R.string.label_notification);
							}
						})
				.setNegativeButton(this.getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopTicking();
								StopwatchManager.getInstance().removeListener(reminderListener);
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = builder.create();
		// Kept so onDestroy can dismiss the dialog and stop its ticks.
		testDialog = alertDialog;
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// dialogShowing changes only through these two listeners.
				dialogShowing = true;
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShowing = false;
			}
		});
		alertDialog.show();
	}
	
	public void reloadNotes(){
		loadNotes();
		bindNotesList();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAdd:{
				onAddClick();
				break;
			}
		}
		// The base class handles the photo click.
		super.onClick(v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		// Both delete and edit return true without changing the note; other items go to super.
		DiaryNote note = notes.get(index);
		
		switch(item.getItemId()){
			case R.id.delete_item:{
				break;
            }
            case R.id.edit_item:{
            	break;
            }
            default:{
            	return super.onOptionsItemSelected(item);
            }
		}
		return true;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The content view must be set before setupViews looks up the toolbar, photo and spinner.
        setContentView(R.layout.diary_notes);
		setupViews();
		
		listView = (ListView) findViewById(R.id.list);
		registerForContextMenu(listView);

		addButton = (ImageButton) findViewById(R.id.btnAdd);
		addButton.setOnClickListener(this);
		
	    alarmReceiver = new AlarmManagerBroadcastReceiver();
	    // activityContext must be set before reloadNotes, since bindNotesList passes it to the
	    // adapter.
	    activityContext = this;
	    reloadNotes();
	    
	    RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
	    // The skin background is applied only for app variant 2.
	    if (AppUtils.getAppVariant() == 2){
			AppUtils.applySkinBackground(rlRoot);
	    }
	    registerStatusReceiver();
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_diary, menu);
	}
    
    @Override
    protected void onDestroy(){
    	// Balances the registration made in registerStatusReceiver.
    	unregisterReceiver(statusReceiver);
    	// The dialog's listener and tick chain end with the screen.
    	StopwatchManager.getInstance().removeListener(reminderListener);
    	if (testDialog != null) {
    		stopTicking();
    		testDialog.dismiss();
    	}
    	super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		switch (id){
			case android.R.id.home:{
			    this.finish();
			    return true;
			}
			default:{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause(){
		// From here until onResume, check_active broadcasts report false.
		active = false;
		super.onPause();
	}
    
    @Override
	protected void onResume(){
		active = true;
		
		// Reloads so notes changed elsewhere show on return.
		reloadNotes();

		// Reopens the dialog for a running stopwatch unless one is already showing.
		if (AppUtils.getSessionData().isRunning() && !dialogShowing) {
			showTestDialog();
		}
		super.onResume();
	}
}
