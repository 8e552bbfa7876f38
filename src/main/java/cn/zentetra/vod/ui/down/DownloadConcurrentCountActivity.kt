/*
 * Builds a screen for choosing how many downloads may run at once, with one row for each tier from
 * 1 up to a configured maximum. onCreate inflates the rows and records each row's views and count
 * in rows. refreshRowChecks uses that list to show the check mark on the row whose count equals
 * the selected one. The choice is stored in SPUtils under "download_max_concurrent" and is clamped
 * to the current allowance when the screen opens. Tapping a row above that allowance leads to
 * login or membership instead of saving.
 */
package cn.zentetra.vod.ui.down

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.zentetra.vod.R
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.member.MembershipActivity
import cn.zhuzhumeiju.android.R as AndroidR
import com.blankj.utilcode.util.SPUtils
import app.config.StartSettings
import app.session.UserSession

/** 下载并发数选择页：每行含数量、档位标签与选中标记；超出当前上限时引导登录或升级会员。 */
class DownloadConcurrentCountActivity : AppCompatActivity() {

    /**
     * Filled in onCreate before refreshRowChecks first reads it, so every check refresh sees all
     * rows.
     */
    private val rows = mutableListOf<CountRow>()

    private data class CountRow(
        val root: View,
        val check: ImageView,
        val badge: TextView,
        val count: Int,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_concurrent_count)

        findViewById<ImageView>(AndroidR.id.iv_back).setOnClickListener { finish() }

        val list: ViewGroup = findViewById<LinearLayout>(R.id.ll_count_list)
        val maxTiers = StartSettings.getMaxDownloadConcurrency()
        val currentMax = StartSettings.getCurrentDownloadConcurrency()
        val inflater = LayoutInflater.from(this)

        rows.clear()
        list.removeAllViews()
        // When maxTiers is below 1 the range is empty and no rows are built.
        for (i in 1..maxTiers) {
            // Dividers go only between rows, so three rows get two dividers.
            if (i > 1) list.addView(createDivider())
            val item = inflater.inflate(R.layout.item_download_concurrent_count_row, list, false)
            item.findViewById<TextView>(R.id.tv_count_label).text =
                getString(R.string.download_count_item_fmt, i)
            val badge = item.findViewById<TextView>(R.id.tv_tier_badge)
            val check = item.findViewById<ImageView>(R.id.iv_check)
            setTierBadge(badge, i)
            rows.add(CountRow(item, check, badge, i))
            list.addView(item)
        }

        val saved = SPUtils.getInstance().getInt("download_max_concurrent", 1)
        // Clamps the saved value into 1..currentMax: saved 5 with currentMax 3 gives 3, and saved
        // 0 gives 1; a currentMax of 0 still yields 1.
        val effectiveSelected = saved.coerceAtMost(currentMax).coerceAtLeast(1)
        // Writes back only when clamping changed the value, so storage matches the shown
        // selection.
        if (effectiveSelected != saved) {
            SPUtils.getInstance().put("download_max_concurrent", effectiveSelected)
        }
        refreshRowChecks(effectiveSelected)

        // currentMax is captured here and not re-read on tap.
        rows.forEach { row ->
            row.root.setOnClickListener { selectCountOrUpgrade(row.count, currentMax) { saveCount(it) } }
        }
    }

    private fun setTierBadge(badge: TextView, tier: Int) {
        val levelName = StartSettings.getVipLevelName(tier)
        // Tiers with no level name show no badge.
        if (levelName.isNullOrBlank()) {
            badge.visibility = View.GONE
        } else {
            badge.text = levelName
            badge.visibility = View.VISIBLE
        }
    }

    private fun selectCountOrUpgrade(count: Int, currentMax: Int, onAllowed: (Int) -> Unit) {
        // Only counts within the allowance reach onAllowed.
        if (count > currentMax) {
            if (!UserSession.hasSession()) {
                Toast.makeText(this, R.string.please_login_to_upgrade_vip, Toast.LENGTH_SHORT).show()
                LoginActivity.start()
                return
            }
            // Fallback label when the tier has no name.
            val levelName = StartSettings.getVipLevelName(count) ?: "会员"
            Toast.makeText(
                this,
                getString(R.string.upgrade_tier_concurrent_download_fmt, levelName, count),
                Toast.LENGTH_SHORT,
            ).show()
            MembershipActivity.launch()
            return
        }
        onAllowed(count.coerceAtLeast(1))
    }

    private fun saveCount(count: Int) {
        SPUtils.getInstance().put("download_max_concurrent", count)
        // Keeps the check mark in step with the stored value.
        refreshRowChecks(count)
    }

    private fun refreshRowChecks(selected: Int) {
        rows.forEach { it.check.visibility = if (it.count == selected) View.VISIBLE else View.GONE }
    }

    private fun createDivider(): View = View(this).apply {
        val dm = resources.displayMetrics
        // 16 dp in pixels; at density 2.0 this is 32 px.
        val marginStart = (16f * dm.density).toInt()
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1,
        ).apply { this.marginStart = marginStart }
        setBackgroundColor(0xFF222222.toInt())
    }
}
