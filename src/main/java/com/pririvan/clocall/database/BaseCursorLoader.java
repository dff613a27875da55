/*
 * Base for loaders that produce a Cursor on a background thread. The last delivered cursor is
 * cached in mCursor, so a restart redelivers it without querying again. deliverResult swaps in the
 * new cursor and closes the one it replaced, while reset and cancellation close cursors that will
 * not be handed out.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

abstract class BaseCursorLoader extends AsyncTaskLoader<Cursor>{

	protected Cursor mCursor;

	public BaseCursorLoader(Context context) {
		super(context);
	}
	
	private void releaseResources(Cursor cursor){
		if(cursor != null){
			cursor.close();
		}
	}
	
	@Override
	protected void onReset() {
		onStopLoading();
		if(mCursor != null){
			releaseResources(mCursor);
			mCursor= null;
		}
	}

	@Override
	protected void onStartLoading() {
		if(mCursor != null){
			deliverResult(mCursor);
		}
		if(mCursor == null){
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void deliverResult(Cursor data) {
		if(isReset()){
			releaseResources(data);
		}else{
			Cursor oldCursor= mCursor;
			mCursor= data;
			
			if(isStarted()){
				super.deliverResult(data);
			}
			
			// The identity check keeps a redelivered cached cursor from being closed while the
			// client still uses it.
			if(oldCursor != null && oldCursor != data){
				releaseResources(oldCursor);
			}
		}
	}
	
	@Override
	public void onCanceled(Cursor cursor) {
		super.onCanceled(cursor);
		releaseResources(cursor);
	}

}
