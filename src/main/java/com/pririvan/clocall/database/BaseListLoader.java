/*
 * Generic loader base that caches its last list in tempList. onStartLoading redelivers that list
 * and reloads only when a content change was flagged or nothing is cached; reset and cancel drop
 * the cache.
 */
package com.pririvan.clocall.database;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

abstract class BaseListLoader<E> extends AsyncTaskLoader<List<E>>{

	protected List<E> tempList;
	
	BaseListLoader(Context context){
		super(context);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		tempList = null;
	}

	@Override
	protected void onStartLoading() {
		if (tempList != null) {
            deliverResult(tempList);
        }
        // takeContentChanged also clears the pending-change flag, so one change causes one reload.
        if (takeContentChanged() || tempList == null) {
            forceLoad();
        }
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public void deliverResult(List<E> tList) {
		if (isReset()) {
			tempList = null;
		}
		
		tempList = tList;
		
		if (isStarted()) {
			super.deliverResult(tList);
		}
	}
	
	@Override
	public void onCanceled(List<E> list) {
		super.onCanceled(list);
		tempList = null;
	}
}
