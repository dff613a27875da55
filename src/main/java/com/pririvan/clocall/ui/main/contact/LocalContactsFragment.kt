/*
 * Lists the device's contacts from a cursor loader, with a letter sidebar for jumping through the
 * list and a search box that filters it. initData registers a content observer and starts loader
 * 1, and each contact change restarts loader 1; the query-text callback restarts loader 0. Both
 * ids build a ContactLoader from the current mQueryText. When a load finishes, the loader's
 * letter-to-position map is stored and passed to the adapter with the cursor, and the empty
 * message is shown or hidden by row count. The observer is unregistered in onDestroyView.
 */
package com.pririvan.clocall.ui.main.contact

import android.database.ContentObserver
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.pririvan.clocall.R
import com.pririvan.clocall.database.ContactLoader
import com.pririvan.clocall.database.DbContract
import com.pririvan.clocall.ui.adapter.LocalContactsAdapter
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.view.AlphaView
import com.miguelcatalan.materialsearchview.MaterialSearchView

class LocalContactsFragment : BaseContactFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    override fun layoutId(): Int {
        return R.layout.fragment_local_contacts
    }

    /**
     * 联系人 Adapter, 懒加载模式
     */
    private val mAdapter by lazy {
        LocalContactsAdapter(mContext)
    }

    /**
     * Letter-to-list-position map from the last finished ContactLoader; it stays null until the
     * first load, so sidebar touches before then do nothing.
     */
    private var mAlphaIndex: HashMap<String, Int>? = null

    /**
     * A blank letter, a letter missing from the index, or a null index is ignored, and any
     * exception is logged rather than thrown; if the index maps "M" to 42, touching M calls
     * onIndexSelected(42).
     */
    private fun init(view: AlphaView, onIndexSelected: (Int) -> Unit) {
        view.setOnAlphaChangedListener(object: AlphaView.OnLetterChangedListener {
            override fun onLetterChanged(s: String) {
                try {
                    if (mAlphaIndex != null
                        && s.trim().isNotEmpty()
                        && mAlphaIndex!!.containsKey(s)) {

                        val position = mAlphaIndex!![s]
                        if (position != null) {
                            onIndexSelected(position)
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("LocalContactsFragment AlphaView.init: $e")
                }
            }
        })
    }

    private fun init(view: ListView) {
        view.adapter = mAdapter

        view.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    when (event.action) {
                        // A press on the list while the query is empty and search is open only
                        // closes the search box; returning true consumes the event so the list
                        // does not also react to it.
                        MotionEvent.ACTION_DOWN -> {
                            if (mQueryText.isNullOrEmpty()) {
                                mSearchView?.let {
                                    if (it.isSearchOpen) {
                                        it.closeSearch()
                                        return true
                                    }
                                }
                            }
                        }
                    }
                }
                return false
            }
        })

        view.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The adapter item is the cursor moved to the tapped row, and its display name
                    // and lookup key open the detail screen.
                    val cursor = mAdapter.getItem(position) as Cursor
                    val displayName = cursor.getString(cursor.getColumnIndex("display_name"))
                    val lookup = cursor.getString(cursor.getColumnIndex("lookup_key"))
                    ContactDetailActivity.startByNameAndKey(mContext, displayName, lookup)
                }
            }
    }

    override fun initData() {
        // 设置手机通讯录监听器
        mContext.contentResolver.registerContentObserver(DbContract.CONTACT_UPDATED_URI, true, mContactObserver)

        // 初始化本地联系人 Loader
        LoaderManager.getInstance(this).initLoader<Cursor>(1, null, this)
    }

    override fun initView(view:View, bundle: Bundle?) {
        // 初始化 ListView
        val listView =
            requireView().findViewById<ListView>(R.id.list_contacts)
        init(listView)

        // 初始化 AlphaView
        val alphaView =
            requireView().findViewById<AlphaView>(R.id.alphaView)
        // Looks the list up again on each selection and scrolls it to the position the index maps
        // the letter to.
        init(alphaView) { position: Int ->
            requireView().findViewById<ListView>(R.id.list_contacts).setSelection(position)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The loader takes the query text when it is built, so a changed query only applies after
        // a restart.
        return ContactLoader(mContext,  mQueryText)
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so onChange runs
     * there; each change reloads with the current query, and failures are only logged.
     */
    private val mContactObserver: ContentObserver =
        object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                try {
                    LoaderManager.getInstance(this@LocalContactsFragment).restartLoader<Cursor>(1, null, this@LocalContactsFragment)
                } catch (e: Exception) {
                    Logger.error("LocalContactsFragment ContentObserver: $e")
                }
            }
        }

    override fun onDestroyView() {
        super.onDestroyView()
        mContext.contentResolver.unregisterContentObserver(mContactObserver)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Clears the adapter's cursor when the loader resets, so the list stops reading from the
        // cursor the loader is releasing.
        mAdapter.swapCursor(null)
    }

    fun setMaterialSearchView(searchView: MaterialSearchView?) {
        this.setBaseMaterialSearchView(searchView,  { newText: String? ->

            Logger.debug("LocalContactsFragment onQueryTextChange: $newText")

            LoaderManager.getInstance(this).restartLoader<Cursor>(0, null, this)

        },  { isOpen: Boolean ->
            Logger.debug("LocalContactsFragment onSearchViewShown: $isOpen")

            val alphaView =
                requireView().findViewById<AlphaView>(R.id.alphaView)

            // The sidebar is hidden while search is open and shown again when it closes.
            if (isOpen) {
                alphaView?.visibility = View.GONE
            } else {
                alphaView?.visibility = View.VISIBLE
            }
        })
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null cursor shows the empty message but leaves the previous cursor and letter index in
        // place.
        if (data == null) {
            val emptyView = requireView().findViewById<TextView>(R.id.text_empty)
            emptyView.visibility = View.VISIBLE
            return
        }
        Logger.debug("LocalContactsFragment onLoadFinished")

        // The cast holds for both loader ids because onCreateLoader only ever returns a
        // ContactLoader.
        mAlphaIndex = (loader as ContactLoader).alphaIndex
        mAdapter.swapCursor(data, mQueryText, mAlphaIndex)

        val emptyView = requireView().findViewById<TextView>(R.id.text_empty)
        if (data.count == 0) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }
}
