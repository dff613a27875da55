/*
 * Loads contacts as a map keyed by group name. When the filter is empty, it holds every department
 * with its members; otherwise it holds a single result group of search matches. The search query
 * follows the filter's shape: digits search visible numbers, lowercase text searches the jp or qp
 * columns, and anything else searches names. getGroups returns the matching keys for the map. The
 * last map is cached and redelivered on restart.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.pririvan.clocall.R;
import com.pririvan.clocall.util.HtmlText;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.vo.BsContactEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class BsContactLoader extends AsyncTaskLoader<HashMap<String, ArrayList<BsContactEntity>>> {

	/**
	 * Last delivered map; null means the next start must run a load.
	 */
	private HashMap<String, ArrayList<BsContactEntity>> mTempData;
	
	private String mFilter;

	public BsContactLoader(Context context, String filter) {
		super(context);
		this.mFilter = filter;
		Logger.debug("mFilter:" + mFilter);
	}

	/**
	 * Reads every remaining row into new entities, looking columns up by name, so the cursor must
	 * carry name, number, department, isShowNumber, qp and jp.
	 */
	private ArrayList<BsContactEntity> getEntityList(Cursor cursor) {
		ArrayList<BsContactEntity> mTempList = new ArrayList<BsContactEntity>();
		BsContactEntity entity= null;
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String department = cursor.getString(cursor.getColumnIndex("department"));
            String isClientShowNumber = cursor.getString(cursor.getColumnIndex("isShowNumber"));
            String qp = cursor.getString(cursor.getColumnIndex("qp"));
            String jp = cursor.getString(cursor.getColumnIndex("jp"));
            
            entity= new BsContactEntity();
            entity.setName(name);
            entity.setNumber(number);
            entity.setDepartment(department);
            entity.setIsClientShowNumber(isClientShowNumber);
            entity.setQp(qp);
            entity.setJp(jp);
            
            mTempList.add(entity);
		}
		return mTempList;
	}
	
	/**
	 * Keys must line up with loadInBackground: the department names from the table, or the single
	 * query_result string used as the search map's only key.
	 */
	public ArrayList<String> getGroups(){
		if(TextUtils.isEmpty(mFilter)){//groups
			return ContactDataSource.getInstance(getContext()).getDepartments();
		}else{
			ArrayList<String> groupList= new ArrayList<String>();
			groupList.add(getContext().getString(R.string.query_result));
			return groupList;
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mTempData = null;
	}

	@Override
	protected void onStartLoading() {
		if (mTempData != null) {
            deliverResult(mTempData);
        }
        if (takeContentChanged() || mTempData == null) {
            forceLoad();
        }
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void deliverResult(HashMap<String, ArrayList<BsContactEntity>> tList) {
		if (isReset()) {
			mTempData = null;
		}
		
		mTempData = tList;
		
		if (isStarted()) {
			super.deliverResult(tList);
		}
	}

	@Override
	public HashMap<String, ArrayList<BsContactEntity>> loadInBackground() {
		
		if(TextUtils.isEmpty(mFilter)){//groups
			return ContactDataSource.getInstance(getContext()).getContactsByDepartment();
		}else{//query items in result
			HashMap<String, ArrayList<BsContactEntity>> map= new HashMap<String, ArrayList<BsContactEntity>>();
			
			Cursor cursor= null;
			try{
				if (HtmlText.isDigits(mFilter)) {
		            cursor= ContactDataSource.getInstance(getContext()).searchByVisibleNumber(mFilter);
		        } else if (HtmlText.isLowerCase(mFilter)) { 
		        	cursor= ContactDataSource.getInstance(getContext()).searchByJianpin(mFilter);
		        } else { 
		        	cursor= ContactDataSource.getInstance(getContext()).searchByName(mFilter);
		        }
				// The key is added only if the query and the row reading both succeed; after an
				// exception the returned map is empty.
				map.put(getContext().getString(R.string.query_result), getEntityList(cursor));
			}catch(Exception e){
				Logger.error("BsContactLoader loadInBackground error", e);
			}finally{
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
			}
			
			return map;
		}
	}
	
	/**
	 * Only drops the cached map so the next start loads again; the canceled map itself is not
	 * stored.
	 */
	@Override
	public void onCanceled(HashMap<String, ArrayList<BsContactEntity>> hashData) {
		mTempData = null;
	}

}
