// Stands in for the view properties that the kotlin-android-extensions plugin generated for
// layout fragment_contacts (the plugin is gone from Kotlin).
package kotlinx.android.synthetic.main.fragment_contacts

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.pririvan.clocall.R
import net.lucode.hackware.magicindicator.MagicIndicator

val Fragment.toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
val Fragment.search_contact_view: MaterialSearchView get() = requireView().findViewById(R.id.search_contact_view)
val Fragment.title_tv: TextView get() = requireView().findViewById(R.id.title_tv)
val Fragment.view_pager: ViewPager get() = requireView().findViewById(R.id.view_pager)
val Fragment.magic_indicator: MagicIndicator get() = requireView().findViewById(R.id.magic_indicator)
