/*
 * Maps a single-pointer touch to game coordinates at once and queues the matching engine call to
 * the GL thread.
 */
package com.welbelia.common;

import android.view.MotionEvent;

final class SingleTouchHandler
{
	/**
	 * The single-touch counterpart of MultiTouchHandler, below API level 5: one pointer, id 1,
	 * mapped to game coordinates and queued to the GL thread.
	 */
	static void HandleEvent(final GSPlayerView view, final MotionEvent event)
	{
		// Mapped before queueing, so the runnables hold plain floats and never read the event,
		// which may be recycled by the time they run.
		final float gameX = GameState.getGameX(event.getX());
		final float gameY = GameState.getGameY(event.getY());

		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchDown(view._S, gameX, gameY, 1, 1); } });
			break;
		case MotionEvent.ACTION_MOVE:
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchMoved(view._S, gameX, gameY, 1); } });
			break;
		case MotionEvent.ACTION_UP:
		// A cancel ends the touch like a lift; any other action queues nothing.
		case MotionEvent.ACTION_CANCEL:
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchUp(view._S, gameX, gameY, 1, 0); } });
			break;
		}
	}
}
