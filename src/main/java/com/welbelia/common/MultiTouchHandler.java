package com.welbelia.common;

import android.os.Build;
import android.view.MotionEvent;

final class MultiTouchHandler
{	
	/**
	 * Maps screen to game coordinates on the calling thread and queues the native calls to the GL
	 * thread. Pointer ids are shifted by one, so the primary touch is always id 1.
	 */
	static void HandleEvent(final GSPlayerView view, final MotionEvent event)
	{
		final int action = event.getAction();
		final float x, y;
		final int index;
		
		if(Build.VERSION.SDK_INT < 8)
		{
			index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		}
		else
		{
			index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		}
		
		// An index the event does not hold drops the whole event.
		try 
		{
			x = event.getX(index);
			y = event.getY(index);
		} 
		catch (IllegalArgumentException e) 
		{
			return;
		}
		
		final float gameX = GameState.getGameX(x);
		final float gameY = GameState.getGameY(y);
		
		switch(action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		{
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchDown(view._S, gameX, gameY, 1, 1); } });
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			// The id of the pointer that went down, plus one, matching id 1 for ACTION_DOWN.
			final int id = event.getPointerId(index) + 1;
			final int count = event.getPointerCount();
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchDown(view._S, gameX, gameY, id, count); } });
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			// One queued TouchMoved per pointer, each mapped to game coordinates on its own. The
			// event is read here, as it is recycled once this method returns.
			for(int i = 0; i < event.getPointerCount(); i++)
			{
				final float moveX, moveY;
				final int id;
				try
				{ 
					moveX = GameState.getGameX(event.getX(i));
					moveY = GameState.getGameY(event.getY(i));
					id = event.getPointerId(i) + 1;
				}
				catch (IllegalArgumentException e)
				{
					continue;
				}
				view.queueEvent(new Runnable(){ public void run() { 
					GameState.TouchMoved(view._S, moveX, moveY, id); 					
				} });			
			}
			
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
		{
			final int id = event.getPointerId(index) + 1;
			final int count = event.getPointerCount();
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchUp(view._S, gameX, gameY, id, count); } });
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			// Up and cancel both end the last pointer's touch with a touch count of 0.
			final int id = event.getPointerId(index) + 1;
			view.queueEvent(new Runnable(){ public void run() { GameState.TouchUp(view._S, gameX, gameY, id, 0); } });
			break;
		}
		}
	}
}
