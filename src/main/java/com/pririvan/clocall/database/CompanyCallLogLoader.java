/*
 * Loader for the call log rows of one phone number, fixed at construction; caching and closing of
 * cursors come from the base cursor loader.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;

public class CompanyCallLogLoader extends BaseCursorLoader{
	
	private final String mNumber;
	
	public CompanyCallLogLoader(Context context, String phoneNumber) {
		super(context);
		mNumber= phoneNumber;
	}
	
	@Override
	public Cursor loadInBackground() {
		return CallLogDao.getInstance(getContext()).queryCompanyCallLogByNumber(mNumber);
	}
}
