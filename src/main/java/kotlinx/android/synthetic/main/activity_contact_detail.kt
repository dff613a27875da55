// Stands in for the view properties that the kotlin-android-extensions plugin generated for
// layout activity_contact_detail (the plugin is gone from Kotlin).
package kotlinx.android.synthetic.main.activity_contact_detail

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.pririvan.clocall.R

val Activity.layout_call_log: LinearLayout get() = findViewById(R.id.layout_call_log)
val Activity.layout_phone: LinearLayout get() = findViewById(R.id.layout_phone)
val Activity.name_tv: TextView get() = findViewById(R.id.name_tv)
