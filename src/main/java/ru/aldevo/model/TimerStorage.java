/*
 * Saves and restores the stopwatch state in the default shared preferences, storing enums by
 * ordinal and times as longs.
 */
package ru.aldevo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class TimerStorage
{
	static StopwatchState loadState( Context context )
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		// Missing keys give a reset status, no side, a start time of Long.MIN_VALUE and zero
		// accumulated time, which is what loading returns after a reset removes all four keys.
		int index = preferences.getInt( "sw_state", StopwatchState.Status.RESET.ordinal() );
		// A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, so
		// reordering the enums changes how saved data reads.
		StopwatchState.Status status = StopwatchState.Status.values()[ index ];
		index = preferences.getInt( "sw_breast_side", StopwatchState.Side.NONE.ordinal() );
		StopwatchState.Side side = StopwatchState.Side.values()[ index ];
		long startTime = preferences.getLong( "sw_start_time", Long.MIN_VALUE );
		long accumulated = preferences.getLong( "sw_accum_time", 0 );

		return new StopwatchState( status, startTime, accumulated, side );
	}

	static void saveState( Context context, StopwatchState state )
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit();
		if ( state.isReset() )
		{
			editor.remove( "sw_state" )
					.remove( "sw_start_time" )
					.remove( "sw_accum_time" )
					.remove( "sw_breast_side" );
		}
		else
		{
			editor.putInt( "sw_state", state.getStatus().ordinal() )
					.putLong( "sw_start_time", state.getStartTime() )
					.putLong( "sw_accum_time", state.getAccumulated() )
					.putInt( "sw_breast_side", state.getSide().ordinal() );
		}
		editor.apply();
	}
}
