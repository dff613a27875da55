/*
 * Loader that queries every call log row in the background; an exception is logged and turned into
 * a null cursor, which the base class delivers and which makes the next start load again.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;

import com.pririvan.clocall.util.Logger;

public class CallLogLoader extends BaseCursorLoader{
	
	public CallLogLoader(Context context) {
		super(context);
	}
	
	@Override
	public Cursor loadInBackground() {
		try{
			Logger.info("CallLogLoader loadInBackground");
			return CallLogDao.getInstance(getContext()).queryAllCallLogs();
		}catch(Exception e){
			Logger.info("CallLogLoader loadInBackground ==> " +  e);
			return null;
		}
	}

}
