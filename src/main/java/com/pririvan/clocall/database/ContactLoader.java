/*
 * Cursor loader for the contact list or a filtered search, with the query chosen from the filter.
 * Empty loads every contact and indexes where each initial first appears; lowercase letters match
 * jp or qp, digits match phone numbers, and anything else matches display names. An exception is
 * logged and leaves the cursor null.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pririvan.clocall.util.HtmlText;
import com.pririvan.clocall.util.Logger;

import java.util.HashMap;

public class ContactLoader extends BaseCursorLoader{
	
	private String mFilter;
	private HashMap<String, Integer> mAlphaIndex;
	
	public ContactLoader(Context context, String filter) {
		super(context);
		mFilter= filter;
		mAlphaIndex= new HashMap<String, Integer>();
	}
	
	/**
	 * Expects rows sorted by initial and records the position of the first row of each run. For
	 * initials A, A, B, C, C the map becomes A=0, B=2, C=3. The cursor is left on its last row.
	 */
	private void initAlphaIndex(Cursor cursor){
		mAlphaIndex.clear();
		
		String name, previousAlpha= " ";
		int count= cursor.getCount();
		
		for(int position= 0; position< count; position++){
			cursor.moveToPosition(position);
			name= cursor.getString(cursor.getColumnIndex("initial"));
			
			if(!previousAlpha.equals(name)){
				mAlphaIndex.put(name, position);
				previousAlpha= name;
			}
		}
	}
	
	/**
	 * Stays empty for a loader built with a filter, since the filter is fixed at construction and
	 * only unfiltered loads fill it.
	 */
	public HashMap<String, Integer> getAlphaIndex(){
		return mAlphaIndex;
	}
	
	@Override
	public Cursor loadInBackground() {
		Cursor cursor= null;
		try{
			Logger.debug("load peoples, filter:" + mFilter);
			if(TextUtils.isEmpty(mFilter)){
				cursor= ContactDao.getInstance(getContext()).queryAllContacts();
				initAlphaIndex(cursor);
			}else if(HtmlText.isLowerCase(mFilter)){//abc:match jianpin or quanpin
				Logger.debug("========= matcherLetter");
				cursor = ContactDao.getInstance(getContext()).searchByJpOrQp(mFilter);
			}else if(HtmlText.isDigits(mFilter)){//number:match number
				Logger.debug("========= matchContactsByNumber");
				cursor = ContactDao.getInstance(getContext()).searchByPhoneNumber(mFilter);
			}else{//char and ch
				Logger.debug("========= matchContactsByName");
				cursor = ContactDao.getInstance(getContext()).searchByDisplayName(mFilter);
			}
		}catch(Exception e){
			Logger.error("ContactLoader load error:" + e.getMessage());
		}
		return cursor;
	}

}
