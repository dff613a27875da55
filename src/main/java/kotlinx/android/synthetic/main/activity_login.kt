// Stands in for the view properties that the kotlin-android-extensions plugin generated for
// layout activity_login (the plugin is gone from Kotlin).
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.pririvan.clocall.R
import net.lucode.hackware.magicindicator.MagicIndicator

val Activity.view_pager: ViewPager get() = findViewById(R.id.view_pager)
val Activity.magic_indicator: MagicIndicator get() = findViewById(R.id.magic_indicator)
