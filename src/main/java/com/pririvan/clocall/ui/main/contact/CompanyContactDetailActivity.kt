/*
 * Reads the number from the intent in initView and fills in the name and a single callable phone
 * row. initData then starts one loader whose cursor of company calls with that number is turned
 * into rows under the call log header each time it finishes. Tapping the phone row starts an
 * outgoing company call through CallActivity.
 */
package com.pririvan.clocall.ui.main.contact

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.pririvan.clocall.R
import com.pririvan.clocall.database.CompanyCallLogLoader
import com.pririvan.clocall.database.ContactDao
import com.pririvan.clocall.ext.getColor2
import com.pririvan.clocall.ui.base.BaseActivity
import com.pririvan.clocall.ui.dial.CallActivity
import com.pririvan.clocall.util.CallKeys
import com.pririvan.clocall.util.TimeUtils
import com.pririvan.clocall.view.PhoneItemView

/**
 * A company contact, by number: the name from the company directory, the number to call, and
 * the company calls with it.
 */
class CompanyContactDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor>,
    PhoneItemView.OnPhoneItemClickListener {

    /**
     * Set in initView before initData starts the loader, so onCreateLoader sees it.
     */
    private var mNumber: String? = null

    override fun layoutId() = R.layout.activity_contact_detail

    override fun initView() {
        mNumber = intent.getStringExtra(CallKeys.KEY_CALL_NUMBER)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.contact_detail)
        }
        findViewById<TextView>(R.id.name_tv).text =
            ContactDao.getInstance(this).getCompanyDisplayName(mNumber) ?: mNumber
        findViewById<LinearLayout>(R.id.layout_phone).addView(PhoneItemView(this).apply {
            setPhoneNumber(mNumber)
            setPhoneColor(getColor2(R.color.black))
            setShowDivider(false)
            setOnPhoneItemClickListener(this@CompanyContactDetailActivity)
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        // initLoader reconnects to an existing loader with id 0 rather than making a new one, so a
        // recreated screen keeps the same loader.
        LoaderManager.getInstance(this).initLoader(0, null, this)
    }

    override fun onPhoneItemClick(number: String?) {
        // Passing true for isCompanyUser makes CallActivity take the name from the company
        // directory.
        CallActivity.start(this, number, true, false, true)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> = CompanyCallLogLoader(this, mNumber)

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val callLogLayout = findViewById<LinearLayout>(R.id.layout_call_log)
        // Child 0 is the header; the rows after it are rebuilt from the cursor.
        callLogLayout.removeViews(1, callLogLayout.childCount - 1)
        // With no calls the whole block is hidden, header included.
        callLogLayout.visibility = if (data == null || data.count == 0) View.GONE else View.VISIBLE
        data ?: return
        // A loader can hand over the same cursor again after it was read to the end, so it is
        // rewound before iterating.
        data.moveToPosition(-1)
        while (data.moveToNext()) {
            val item = View.inflate(this, R.layout.item_detail_list_call_log, null)
            // call_log columns: 1 number, 2 date, 3 type, 5 duration
            val type = data.getInt(3)
            item.findViewById<ImageView>(R.id.img_call_type).setImageResource(
                when (type) {
                    1 -> R.drawable.vector_call_in
                    4 -> R.drawable.vector_call_miss
                    5 -> R.drawable.vector_call_hangup
                    else -> R.drawable.vector_call_out
                }
            )
            item.findViewById<TextView>(R.id.text_name).text = data.getString(1)
            item.findViewById<TextView>(R.id.text_date).text = TimeUtils.formatSmartDate(data.getLong(2))
            // Types 4 and 5 show a text instead of a duration; every other type formats column 5
            // through TimeUtils.
            item.findViewById<TextView>(R.id.text_duration).text = when (type) {
                4 -> getString(R.string.missed_call)
                5 -> getString(R.string.call_reject)
                else -> TimeUtils.formatCallDuration(this, data.getLong(5))
            }
            callLogLayout.addView(item)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    companion object {
        fun start(context: Context, number: String?) {
            context.startActivity(
                Intent(context, CompanyContactDetailActivity::class.java)
                    .putExtra(CallKeys.KEY_CALL_NUMBER, number)
            )
        }
    }
}
