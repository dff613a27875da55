// Stands in for the view properties that the kotlin-android-extensions plugin generated for
// layout activity_pwd_init (the plugin is gone from Kotlin).
package kotlinx.android.synthetic.main.activity_pwd_init

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.pririvan.clocall.R

val Activity.edit_pwd: EditText get() = findViewById(R.id.edit_pwd)
val Activity.edit_pwd_confirm: EditText get() = findViewById(R.id.edit_pwd_confirm)
val Activity.btn_done: Button get() = findViewById(R.id.btn_done)
