/*
 * Keeps one cached stopwatch state, saves each change through TimerStorage, passes old and new
 * state to registered listeners, and posts or cancels a notification built by a factory. State is
 * loaded lazily on the first getState call. setState compares by reference, so only a different
 * object triggers saving, the notification refresh and callbacks. A receiver registered in the
 * constructor rebuilds the notification when the device locale changes.
 */
package ru.aldevo.model;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import ru.aldevo.callback.StopwatchPairCallback;
import ru.aldevo.notification2.StopwatchNotificationFactory;

public final class TimerManager
{
	public interface NotificationFactory
	{
		Notification create( Context context, NotificationSettings notificationSettings, StopwatchState state );
	}

	private final Context context;
	private final NotificationSettings settings;
	private final NotificationManagerCompat notificationManager;
	private final BroadcastReceiver localeReceiver = new LocaleReceiver();

	/**
	 * Callbacks run in insertion order on each state change; adding a listener twice makes it run
	 * twice, and removal drops only the first match.
	 */
	private final List< StopwatchPairCallback > listeners = new ArrayList< StopwatchPairCallback >();

	private StopwatchState state;
	private NotificationFactory notificationFactory;

	TimerManager( Context context, NotificationSettings settings )
	{
		this.context = context;
		this.settings = settings;
		notificationManager = NotificationManagerCompat.from( this.context );

		// register to handle a locale change
		this.context.registerReceiver( localeReceiver, new IntentFilter( Intent.ACTION_LOCALE_CHANGED ) );
	}

	private NotificationFactory getNotificationFactory()
	{
		if ( notificationFactory == null )
		{
			// create default factory
			notificationFactory = new StopwatchNotificationFactory();
		}
		return notificationFactory;
	}

	StopwatchState getState()
	{
		if ( state == null )
		{
			// load from preferences
			state = TimerStorage.loadState( context );
		}
		return state;
	}

	StopwatchState setState( StopwatchState newState )
	{
		StopwatchState old = getState();

		// do nothing if state hasn't changed
		if ( old != newState )
		{
			// store and set
			TimerStorage.saveState( context, newState );
			state = newState;

			// The notification is refreshed here only while settings report not enabled, and
			// updateNotification itself cancels when they are enabled.
			if ( ! settings.isEnabled() )
			{
				// update notification
				updateNotification();
			}

			// notify listeners
			for ( final StopwatchPairCallback listener : listeners )
			{
				// Each listener gets the previous state and then the new one, after the new one is
				// already saved and current.
				listener.handle( old, newState );
			}
		}
		return newState;
	}

	void addListener( StopwatchPairCallback listener )
	{
		listeners.add( listener );
	}

	void updateNotification()
	{
		StopwatchState newState = getState();

		// A reset or stopped state, or enabled settings, removes any shown notification; otherwise
		// notify reuses the same id, so it replaces the notification instead of adding another.
		if ( newState.isReset() || newState.isStopped() || settings.isEnabled() )
		{
			// cancel notification
			notificationManager.cancel( settings.getNotificationId() );
		}
		else
		{
			// create a notification
			Notification notification = getNotificationFactory().create( context, settings, newState );

			// show the notification
			notificationManager.notify( settings.getNotificationId(), notification );
		}
	}

	void removeListener( StopwatchPairCallback listener )
	{
		listeners.remove( listener );
	}

	private final class LocaleReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Recreates the notification from the current context after a locale change.
			updateNotification();
		}
	}
}
