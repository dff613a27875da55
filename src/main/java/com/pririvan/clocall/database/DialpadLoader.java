/*
 * Loader for dial input. When the filter is not empty, it merges all contact matches with two
 * fixed action rows, create new contact and add to contact, placed after them. Empty input or a
 * failed query yields null.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.text.TextUtils;

import com.pririvan.clocall.R;
import com.pririvan.clocall.util.Logger;

public class DialpadLoader extends BaseCursorLoader{
	
	private String mFilter;
	
	/**
	 * These values go in the first column of the two action rows, which lets callers tell those
	 * rows apart from contact rows.
	 */
	public final static int ID_CREATE_NEW_CONTACT= -2;
	public final static int ID_ADD_TO_CONTACT= -4;
	private final Object[] rowAddNewContact, rowAddToExistContact;
	
	public DialpadLoader(Context context, String filter) {
		super(context);
		mFilter= filter;
		String createContact= context.getString(R.string.create_new_contact);
		String addToContact= context.getString(R.string.add_to_contact);
		
		rowAddNewContact= buildSpecialRow(ID_CREATE_NEW_CONTACT, createContact);
		rowAddToExistContact= buildSpecialRow(ID_ADD_TO_CONTACT, addToContact);
	}

	/**
	 * Builds a 13-value row with the id first and the label third, zero or empty elsewhere; its
	 * length and order must match ContactDao.COLUMNS, or MatrixCursor.addRow throws.
	 */
	private Object[] buildSpecialRow(int id, String name){
		Object[] result = new Object[] {
				id, 0, name, "", 0, "", "", "", "", "", "", "", 0
		};
		return result;
	}
	
	private Cursor getAddContactRows(){
		MatrixCursor cursor= new MatrixCursor(ContactDao.COLUMNS, 2);
		cursor.addRow(rowAddNewContact);
		cursor.addRow(rowAddToExistContact);
		return cursor;
	}
	
	@Override
	public Cursor loadInBackground() {
		if(TextUtils.isEmpty(mFilter)){
			return null;
		}else {
			try{
				Cursor[] cursors= { ContactDao.getInstance(getContext()).searchAllMatches(mFilter), getAddContactRows()};
				Cursor cursor= new MergeCursor(cursors);
				return cursor;
			}catch(Exception e){
				Logger.error("DialpadLoader load error:" + e.getMessage());
			}
			return null;
		}
	}

}
