/*
 * Shows company contacts in an expandable list grouped into sections, with swipe-to-refresh and
 * search. Opening the view or swiping hands this fragment to ContactUpdateScheduler as the
 * callback. onTaskResult then stops the refresh spinner and restarts loader 0. The BsContactLoader
 * behind that loader is built with the current mQueryText and yields a map from group to entities.
 * onLoadFinished takes the group order from the loader and passes both to the adapter. Search text
 * changes restart the same loader, and tapping a child opens CallActivity with that contact's
 * number.
 */
package com.pririvan.clocall.ui.main.contact

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pririvan.clocall.App
import com.pririvan.clocall.R
import com.pririvan.clocall.contacts.BaseTask
import com.pririvan.clocall.contacts.ContactUpdateScheduler
import com.pririvan.clocall.contacts.TaskCallback
import com.pririvan.clocall.database.BsContactLoader
import com.pririvan.clocall.ext.gone
import com.pririvan.clocall.ext.visible
import com.pririvan.clocall.ui.adapter.BsContactExpandableAdapter
import com.pririvan.clocall.ui.dial.CallActivity
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.view.ViewPagerSwipeRefreshLayout
import com.pririvan.clocall.vo.BsContactEntity
import com.miguelcatalan.materialsearchview.MaterialSearchView

class CompanyContactsFragment : BaseContactFragment(), LoaderManager.LoaderCallbacks<HashMap<String, ArrayList<BsContactEntity>>>,
    ExpandableListView.OnChildClickListener, SwipeRefreshLayout.OnRefreshListener,
    TaskCallback {

    /**
     * Created lazily on first use in initView and reused for every load, so each result replaces
     * the adapter's data instead of building a new adapter.
     */
    private val mAdapter : BsContactExpandableAdapter by lazy { BsContactExpandableAdapter() }
    /**
     * Group names and child map last handed to the adapter; both are replaced on every non-null
     * load result.
     */
    private var mGroupList: ArrayList<String>? = null
    private var mChildMap: HashMap<String, ArrayList<BsContactEntity>>? = null

    override fun layoutId(): Int = R.layout.fragment_company_contacts

    private fun fetchData() {
        ContactUpdateScheduler.runWithCallback(App.context, this)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        Logger.log("CompanyContactsFragment, initView ")

        val mSwipeRefreshLayout = requireView().findViewById<ViewPagerSwipeRefreshLayout>(R.id.swipe_refresh_layout)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)

        // Posting runs this after the view is attached, so the refresh indicator shows while the
        // first update runs.
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.isRefreshing = true
            fetchData()
        }

        val listView = requireView().findViewById<ExpandableListView>(R.id.list_contact)
        listView.setOnChildClickListener(this)
        listView.setAdapter(mAdapter)
    }


    override fun onChildClick(
        parent: ExpandableListView?,
        v: View?,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // The cast relies on the adapter's children being BsContactEntity objects.
        val entity = mAdapter.getChild(groupPosition,childPosition) as BsContactEntity
        CallActivity.start(mContext,entity.number,true,false,true)
        // Returning false reports the click as not consumed.
        return false
    }

    override fun onLoaderReset(loader: Loader<HashMap<String, ArrayList<BsContactEntity>>>) {

    }

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<HashMap<String, ArrayList<BsContactEntity>>> {
        // The loader keeps the query text it was built with, so a new query only takes effect
        // through restartLoader.
        return BsContactLoader(mContext, mQueryText)
    }

    override fun onRefresh() {
        Logger.log("CompanyContactsFragment, onRefresh ")
        fetchData()
    }

    /**
     * The success flag is not checked, so the list is reloaded after both successful and failed
     * updates.
     */
    override fun onTaskResult(task: BaseTask<*, *>?, success: Boolean) {
        val mSwipeRefreshLayout =
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        mSwipeRefreshLayout.isRefreshing = false
        // This uses the same loader id 0 as the search callback, so a restart here replaces any
        // loader started by a search.
        LoaderManager.getInstance(this).restartLoader(0, null, this)
    }

    fun setMaterialSearchView(view: MaterialSearchView?) {
        mSearchView = view
        super.setBaseMaterialSearchView(view,
            {
                Logger.log("CompanyContactsFragment onQueryTextChange: ${it}")
                // Restarting builds a new BsContactLoader that reads the current mQueryText.
                LoaderManager.getInstance(this).restartLoader(0,null,this)
            },{
                Logger.log("CompanyContactsFragment onSearchViewShown: $it")
            }
        )
    }

    override fun onLoadFinished(
        loader: Loader<HashMap<String, ArrayList<BsContactEntity>>>,
        data: HashMap<String, ArrayList<BsContactEntity>>?
    ) {

        // Null and empty results both show the empty text. An empty result also clears the adapter.
        if (data == null) {
            val emptyView: TextView = requireView().findViewById(R.id.text_empty)
            emptyView.visible()
            return
        }

        Logger.log("CompanyContactsFragment  onLoadFinished data: ${data}")
        if (data.isEmpty()) {
            val emptyView: TextView = requireView().findViewById(R.id.text_empty)
            emptyView.visible()
            mGroupList = ArrayList()
            mChildMap = data
            mAdapter.setData(mGroupList,mChildMap,mQueryText)
        } else {
            val emptyView: TextView = requireView().findViewById(R.id.text_empty)
            emptyView.gone()
            // Group order comes from the loader, not from the map's keys; the cast holds because
            // onCreateLoader only creates BsContactLoader.
            mGroupList = (loader as BsContactLoader).getGroups()
            mChildMap = data
            mAdapter.setData(mGroupList,mChildMap,mQueryText)

            val groupSize: Int = mGroupList?.size ?: 0
            // With a query, every group is expanded so matches are visible; without one, every
            // group is collapsed. For example, with three groups and query "ann", groups 0, 1 and
            // 2 are expanded.
            if (!TextUtils.isEmpty(mQueryText)) {
                var i = 0
                while (i < groupSize) {
                    requireView().findViewById<ExpandableListView>(R.id.list_contact).expandGroup(i)
                    i++
                }
            } else {
                var i = 0
                while (i < groupSize) {
                    requireView().findViewById<ExpandableListView>(R.id.list_contact).collapseGroup(i)
                    i++
                }
            }
        }
    }


}
