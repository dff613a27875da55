/*
 * Lets a subclass attach an optional MaterialSearchView so that Back closes an open search first.
 * setBaseMaterialSearchView stores the view, saves each reported query before forwarding it, and
 * reports open or close to showListener.
 */
package com.pririvan.clocall.ui.main.contact

import com.pririvan.clocall.ext.setSearchQueryListener
import com.pririvan.clocall.ui.base.BackHandledFragment
import com.miguelcatalan.materialsearchview.MaterialSearchView

abstract class BaseContactFragment : BackHandledFragment() {

    var mSearchView: MaterialSearchView? = null
    var mQueryText: String? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns true, consuming the press, only when the search view is open; otherwise the parent
     * decides.
     */
    override fun onBackPressed(): Boolean {
        mSearchView?.let {
            if (it.isSearchOpen) {
                it.closeSearch()
                return true
            }
        }
        return super.onBackPressed()
    }

    fun setBaseMaterialSearchView(
        materialSearchView: MaterialSearchView?,
        searchEvent: (query: String?) -> Unit,
        showListener: (shouldShow: Boolean) -> Unit
    ) {
        mSearchView = materialSearchView
        materialSearchView?.setSearchQueryListener {
            mQueryText = it
            searchEvent(it)
        }

        materialSearchView?.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewClosed() {
                showListener(false)
                // The query is cleared after showListener(false) runs, so that callback can still
                // read the last query from mQueryText.
                mQueryText = null
            }

            override fun onSearchViewShown() = showListener(true)
        })
    }

}
