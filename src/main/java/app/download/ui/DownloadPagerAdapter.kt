/*
 * Supplies a fixed list of fragments to a ViewPager and titles pages 0 and 1 from string
 * resources; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
 * state.
 */
package app.download.ui

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import cn.zentetra.av.R

class DownloadPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>, private val context: Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Titles are looked up by position, so this holds only two, one each for positions 0 and 1.
     */
    private val titles = arrayOf(context.getString(R.string.downloading), context.getString(R.string.downloaded))

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
