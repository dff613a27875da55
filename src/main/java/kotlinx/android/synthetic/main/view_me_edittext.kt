// Stands in for the view properties that the kotlin-android-extensions plugin generated for
// layout view_me_edittext (the plugin is gone from Kotlin).
package kotlinx.android.synthetic.main.view_me_edittext.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pririvan.clocall.R

val View.et: EditText get() = findViewById(R.id.et)
val View.edit_img: ImageView get() = findViewById(R.id.edit_img)
val View.line: View get() = findViewById(R.id.line)
val View.left_tv: TextView get() = findViewById(R.id.left_tv)
