/*
 * Shows one contact's detail screen, with its phone numbers and call log, loaded for a number
 * and/or a lookup key. Callers enter through the companion starters, which put name, number and
 * lookup key into the intent. initView reads these extras, registers a local broadcast receiver
 * and starts a PhoneLoader. Each load result is a list whose first cursor holds phone numbers and
 * whose second holds call log rows, and onLoadFinished turns them into PhoneItemView rows and
 * inflated log items. A call-log broadcast restarts the loader so both lists refresh, and tapping
 * a number opens CallActivity.
 */
package com.pririvan.clocall.ui.main.contact

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pririvan.clocall.App
import com.pririvan.clocall.R
import com.pririvan.clocall.database.ContactDao
import com.pririvan.clocall.database.PhoneLoader
import com.pririvan.clocall.ext.getColor2
import com.pririvan.clocall.ext.gone
import com.pririvan.clocall.ext.visible
import com.pririvan.clocall.ui.base.BaseActivity
import com.pririvan.clocall.ui.dial.CallActivity
import com.pririvan.clocall.util.KeyboardUtils
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.util.TimeUtils
import com.pririvan.clocall.view.PhoneItemView
import kotlinx.android.synthetic.main.activity_contact_detail.*

class ContactDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<List<Cursor>>,
    PhoneItemView.OnPhoneItemClickListener {

    // Lookup key from the intent; passed to PhoneLoader together with mNumber.
    private var mLookupKey: String? = null

    // Number from the intent. It is used for loading, as the only phone entry when no phone cursor
    // arrives, and to choose which number gets the accent colour.
    private var mNumber: String? = null

    // Rebuilds the call log rows from the cursor columns: 1 is the name, 2 the date, 3 the call
    // type and 5 the duration. Child 0 of layout_call_log is kept, and the rows are added from
    // index 1 on.
    private fun setupCallLogView(cursor: Cursor?) {
        if (cursor == null || cursor.count < 1) {
            layout_call_log.gone()
            return
        }

        //如果数据库记录和界面相同行数，不刷新
        if (cursor.count == layout_call_log.childCount - 1) {
            // Example: three rows already shown means four children, so a three-row cursor returns
            // here without redrawing.
            return
        }

        //校正布局
        if (layout_call_log.childCount > 1) {
            layout_call_log.removeViews(1, layout_call_log.childCount - 1)
        }

        layout_call_log.visible()

        if (layout_call_log.childCount > 1) {
            for (i in 1 until layout_call_log.childCount) {
                layout_call_log.removeViewAt(1)
            }
        }

        if (cursor.count > 0) {
            // Rewinds to before the first row so every row is read, even if the cursor was already
            // traversed.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val item =
                    View.inflate(this, R.layout.item_detail_list_call_log, null)
                val imageView = item.findViewById<ImageView>(R.id.img_call_type)
                val nameTextView = item.findViewById<TextView>(R.id.text_name)
                val dateTextView = item.findViewById<TextView>(R.id.text_date)
                val durationTextView = item.findViewById<TextView>(R.id.text_duration)

                // A null name in column 1 shows the unknown label instead.
                var displayName = cursor.getString(1)
                if (displayName == null) {
                    displayName = getString(R.string.unknown)
                }
                nameTextView.text = displayName
                // The duration text set here is replaced below for missed and rejected calls.
                durationTextView?.let {
                    it.text = TimeUtils.formatCallDuration(
                        App.context,
                        cursor.getLong(5)
                    )
                    it.setTextColor(it.getColor2(R.color.text_detail))
                }
                val date = cursor.getLong(2)
                dateTextView.text = TimeUtils.formatSmartDate(date)

                // call type: 1 incoming, 4 missed, 5 rejected, anything else outgoing
                when (cursor.getInt(3)) {
                    1 -> {
                        imageView.setImageResource(R.drawable.vector_call_in)
                        nameTextView.setTextColor(nameTextView.getColor2(R.color.text_primary))
                    }

                    4 -> {
                        imageView.setImageResource(R.drawable.vector_call_miss)
                        nameTextView.setTextColor(nameTextView.getColor2(R.color.red))
                        durationTextView.text = getString(R.string.missed_call)
                    }

                    5 -> {
                        imageView.setImageResource(R.drawable.vector_call_hangup)
                        nameTextView.setTextColor(nameTextView.getColor2(R.color.red))
                        durationTextView.setText(R.string.call_reject)
                    }

                    else -> {
                        imageView.setImageResource(R.drawable.vector_call_out)
                        nameTextView.setTextColor(nameTextView.getColor2(R.color.text_primary))
                    }
                }

                layout_call_log.addView(item)
            }
            // The cursor stays open: the loader delivers it again, and PhoneLoader closes it.
            return
        }

        layout_call_log.gone()
    }

    // Builds one PhoneItemView per distinct number. Only sizes are compared: if the layout already
    // has as many children as the list has entries, nothing is rebuilt.
    private fun setupPhoneView(phoneList: List<String>?) {
        if (phoneList == null || phoneList.isEmpty()) {
            return
        }

        if (phoneList.size == layout_phone.childCount) {
            return
        }
        layout_phone.removeAllViews()

        val iterator = phoneList.iterator()
        layout_phone.removeAllViews()
        while (iterator.hasNext()) {
            val number = iterator.next()
            var exists = false
            //排除已经显示过的
            for (i in 0 until layout_phone.childCount) {
                // The cast holds because the layout was emptied above and this loop adds only
                // PhoneItemView children.
                val view = layout_phone.getChildAt(i) as PhoneItemView
                // A number already added is skipped, so duplicates in the list show once.
                if (TextUtils.equals(
                        number,
                        view.getPhoneNumber()
                    )
                ) {
                    exists = true
                    break
                }
            }
            if (exists) {
                continue
            }

            val view = PhoneItemView(this)
            view.setPhoneNumber(number)
            // The accent colour is used only when there are several numbers. For example, mNumber
            // "555123" and entry "+1555123" match by containment in either direction, so that
            // entry is accented and the others are black. A single number is always black.
            if (phoneList.size > 1 && mNumber != null) {
                if (number.contains(mNumber!!) || mNumber!!.contains(number)) {
                    view.setPhoneColor(view.getColor2(R.color.colorAccent))
                } else {
                    view.setPhoneColor(view.getColor2(R.color.black))
                }
            } else {
                view.setPhoneColor(view.getColor2(R.color.black))
            }

            // A divider is drawn under each row until the final list entry.
            view.setShowDivider(iterator.hasNext())
            view.setOnPhoneItemClickListener(this)
            layout_phone.addView(view)
        }
    }


    // Must fill mNumber and mLookupKey before initLoader, because onCreateLoader reads them.
    override fun initView() {
        val hasName: String? = intent.getStringExtra("name")
        mNumber = intent.getStringExtra("number")
        mLookupKey = intent.getStringExtra("lookupKey")

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.contact_detail)
        }

        // The name is hidden when it is missing, empty, or just repeats the number; startByNumber
        // sends "" when no display name is found.
        if (hasName == null || (hasName.isEmpty() || hasName == mNumber)) {
            name_tv.gone()
        } else {
            name_tv.text = hasName
            name_tv.visible()
        }

        //监听通话记录变化
        val callLogChangeFilter = IntentFilter()
        // The receiver stays registered until onDestroy.
        callLogChangeFilter.addAction("com.pririvan.totalk.call_log")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mCallLogChangeReceiver, callLogChangeFilter)

        LoaderManager.getInstance(this).initLoader(0, null, this)
    }

    override fun layoutId(): Int {
        return R.layout.activity_contact_detail
    }

    // Each call-log broadcast restarts the loader with id 1. This builds a fresh PhoneLoader
    // through onCreateLoader and ends in onLoadFinished again.
    private val mCallLogChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            LoaderManager.getInstance(this@ContactDetailActivity).restartLoader(
                1,
                null,
                this@ContactDetailActivity
            )
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Cursor>> {
        // Every loader id gets the same loader type, and args are ignored.
        return PhoneLoader(this, mNumber, mLookupKey)
    }

    override fun onLoadFinished(loader: Loader<List<Cursor>>, data: List<Cursor>?) {
        val phoneList: ArrayList<String> = ArrayList()

        // data[0] is the phone number cursor and data[1] the call log cursor.
        val phoneCursor = data?.get(0)
        // run returns Unit when the cursor exists, so the elvis branch runs only when the phone
        // cursor or data is null. In that case mNumber is used if it is not empty.
        phoneCursor?.run {
            moveToPosition(-1)
            while (moveToNext()) {
                // Numbers are normalized through KeyboardUtils before they are compared and shown.
                val phone = KeyboardUtils.normalizeNumber(getString(0))
                phoneList.add(phone)
            }
        } ?: mNumber?.let {
            if (it.isNotEmpty()) {
                phoneList.add(it)
            }
        }

        setupPhoneView(phoneList)
        setupCallLogView(data?.get(1))
    }

    override fun onLoaderReset(loader: Loader<List<Cursor>>) {

    }

    // Each PhoneItemView row calls this with its number, because setupPhoneView registers this
    // activity as the row's listener.
    override fun onPhoneItemClick(number: String?) {
        CallActivity.start(this, number, true, false, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallLogChangeReceiver)
    }

    companion object {
        fun startByNumber(context: Context, number: String? = null) {
            val intent = Intent(context, ContactDetailActivity::class.java)
            // Looks up the display name and lookup key through ContactDao before launching.
            var name = ContactDao.getInstance(context).getCallLogDisplayName(number, "N")
            val lookupKey = ContactDao.getInstance(context).getLookupKey(number)

            Logger.log("ContactDetailActivity, name:$name, lookupKey:$lookupKey")
            // A null name becomes "", which initView treats as no name.
            name = if (name.isNullOrEmpty()) {
                ""
            } else {
                name
            }

            intent.putExtra("name", name)
            intent.putExtra("number", number)
            // The lookup key extra is added only when it is non-empty, so mLookupKey stays null
            // otherwise.
            if (!TextUtils.isEmpty(lookupKey)) {
                intent.putExtra("lookupKey", lookupKey)
            }

            context.startActivity(intent)
        }

        /**
         * Sends only the name and lookup key, so mNumber is null in the opened screen.
         */
        fun startByNameAndKey(context: Context, name: String, lookupKey: String) {
            val intent = Intent(context, ContactDetailActivity::class.java)
            intent.putExtra("name", name)
            intent.putExtra("lookupKey", lookupKey)
            context.startActivity(intent)
        }
    }


}
