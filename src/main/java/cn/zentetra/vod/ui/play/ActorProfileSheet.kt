/*
 * Shows a bottom sheet dialog that loads one person's profile by id and fills it in. onCreate
 * inflates the layout, expands the sheet once it is attached, and subscribes to the profile
 * request on an IO thread with results delivered on the main thread. A successful result goes
 * through bindProfile, which fills the header, the info rows, the biography with its expand and
 * collapse controls, the share action and the works timeline; a failed result or error goes
 * through showError. The only shared state is the subscription handle, which dismiss disposes.
 * Tapping a timeline work dismisses the sheet and then hands its content id to onWorkPick.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import app.session.ApiGuard
import app.session.RetrofitManager

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.PersonProfileBean

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import observer.BaseObserver
import retry.RetryWithDelay

import io.reactivex.disposables.Disposable

import kotlin.math.roundToInt

/**
 * Bottom sheet showing a person's profile loaded from [VodApi.getPersonProfile].
 *
 * It renders:
 *  - the header (name, avatar) and a share action
 *  - info rows and the biography
 *  - a horizontal year-grouped works timeline, ordered by year desc, then contentId desc
 */
class ActorProfileSheet(
    context: Context,
    private val actorId: Int,
    private val onWorkPick: (Int) -> Unit,
) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    /**
     * Subscription handle, set in onSubscribe and disposed in dismiss so that a response arriving
     * after dismissal is no longer delivered to this sheet's views.
     */
    private var disposable: Disposable? = null

    /**
     * Views are looked up once here and passed as arguments to the bind helpers rather than kept
     * as fields, so they are only reachable from this call and the observer created below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_actor_profile, null)
        setContentView(layout)

        // The sheet container is only available once the content is attached.
        layout.post {
            // The sheet container is the content's parent; if it is not a View yet, no behavior is
            // configured and the sheet keeps its default sizing.
            val parent = layout.parent as? View ?: return@post
            val behavior = BottomSheetBehavior.from(parent)
            val screenHeight = context.resources.displayMetrics.heightPixels
            // Peek height is 72% of the screen height, for example 2000 px gives 1440 px.
            behavior.setPeekHeight((screenHeight * 0.72f).roundToInt())
            behavior.setHideable(true)
            // With skipCollapsed set and the state forced to expanded, the sheet opens fully and a
            // drag down hides it instead of stopping at the peek height.
            behavior.setSkipCollapsed(true)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        val btnClose: ImageView = layout.findViewById(R.id.iv_sheet_close)
        val progress: ProgressBar = layout.findViewById(R.id.progress_actor_profile)
        val tvError: TextView = layout.findViewById(R.id.tv_actor_profile_error)
        val nsv: NestedScrollView = layout.findViewById(R.id.nsv_actor_profile)

        val ivAvatar: ImageView = layout.findViewById(R.id.iv_actor_avatar)
        val tvName: TextView = layout.findViewById(R.id.tv_actor_name)
        val ivShare: ImageView = layout.findViewById(R.id.iv_actor_share)
        val tvBio: TextView = layout.findViewById(R.id.tv_actor_bio)
        val tvBioMore: TextView = layout.findViewById(R.id.tv_actor_bio_more)
        val rowBioCollapse: LinearLayout = layout.findViewById(R.id.row_actor_bio_collapse)
        val tvBioCollapse: TextView = layout.findViewById(R.id.tv_actor_bio_collapse)
        val tvSectionMeta: TextView = layout.findViewById(R.id.tv_actor_section_meta)
        val tvSectionWorks: TextView = layout.findViewById(R.id.tv_section_works)
        val llMeta: LinearLayout = layout.findViewById(R.id.ll_actor_meta)

        val hsvTimeline: HorizontalScrollView = layout.findViewById(R.id.hsv_actor_timeline)
        val llTimeline: LinearLayout = layout.findViewById(R.id.ll_actor_timeline)

        btnClose.setOnClickListener { dismiss() }

        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        // When the guard reports the service unusable, the error view is shown with a fixed
        // message and no request is made, so disposable stays null.
        if (ApiGuard.isUnavailable(vodApi)) {
            showError(progress, nsv, tvError, "网络不可用")
            return
        }

        // subscribeOn runs the request on the IO scheduler and observeOn moves every callback to
        // the main thread, which the view updates in the observer depend on.
        vodApi.getPersonProfile(actorId)
            .retryWhen(RetryWithDelay(3, 3))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<BaseResult<PersonProfileBean>> {
                override fun onSubscribe(d: Disposable) {
                    this@ActorProfileSheet.disposable = d
                }

                override fun onNext(t: BaseResult<PersonProfileBean>) {
                    // A result that is not marked successful, or that has no data, shows the
                    // server message, or a fixed fallback text when the message is null.
                    if (!t.isSuccess() || t.data == null) {
                        showError(progress, nsv, tvError, t.msg ?: "加载失败")
                        return
                    }
                    bindProfile(
                        progress = progress,
                        tvError = tvError,
                        nsv = nsv,
                        tvName = tvName,
                        ivAvatar = ivAvatar,
                        llMeta = llMeta,
                        tvBio = tvBio,
                        tvBioMore = tvBioMore,
                        rowBioCollapse = rowBioCollapse,
                        tvBioCollapse = tvBioCollapse,
                        tvSectionMeta = tvSectionMeta,
                        ivShare = ivShare,
                        llTimeline = llTimeline,
                        tvSectionWorks = tvSectionWorks,
                        hsvTimeline = hsvTimeline,
                        data = t.data!!
                    )
                }

                override fun onError(e: Throwable) {
                    // Errors that are still raised after the retry operator gives up end here,
                    // showing the exception message or the fallback text.
                    showError(progress, nsv, tvError, e.message ?: "加载失败")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Disposing before super.dismiss stops pending callbacks; disposable is cleared so a second
     * dismiss does nothing extra.
     */
    override fun dismiss() {
        disposable?.dispose()
        disposable = null
        super.dismiss()
    }

    /**
     * Switches from the loading state to the content, then binds each section in turn; the works
     * section returns early and stays hidden when the list is empty.
     */
    private fun bindProfile(
        progress: ProgressBar,
        tvError: TextView,
        nsv: NestedScrollView,
        tvName: TextView,
        ivAvatar: ImageView,
        llMeta: LinearLayout,
        tvBio: TextView,
        tvBioMore: TextView,
        rowBioCollapse: LinearLayout,
        tvBioCollapse: TextView,
        tvSectionMeta: TextView,
        ivShare: ImageView,
        llTimeline: LinearLayout,
        tvSectionWorks: TextView,
        hsvTimeline: HorizontalScrollView,
        data: PersonProfileBean,
    ) {
        progress.visibility = View.GONE
        tvError.visibility = View.GONE
        nsv.visibility = View.VISIBLE

        val name = data.name?.trim().orEmpty()
        // A blank name shows a dash, and shareProfile later reads this displayed text, so a shared
        // profile also shows the dash.
        tvName.text = if (name.isEmpty()) "—" else name

        val avatarUrl = data.avatar?.trim().orEmpty()
        // An empty URL is turned into a null model so Glide shows the fallback drawable instead of
        // attempting a load; the application context ties the request to the app rather than to
        // this dialog.
        Glide.with(context.applicationContext)
            .load(avatarUrl.ifEmpty { null })
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(CircleCrop())
                    .placeholder(R.drawable.ic_actor_default_avatar)
                    .error(R.drawable.ic_actor_default_avatar)
                    .fallback(R.drawable.ic_actor_default_avatar)
            )
            .into(ivAvatar)

        fillInfoRows(llMeta, data)
        val bio = data.biography?.trim().orEmpty()
        bindBio(tvBio, tvBioMore, rowBioCollapse, tvBioCollapse, tvSectionMeta, llMeta, bio)

        // The listener captures this data object, so sharing reflects the profile from the latest
        // bind.
        ivShare.setOnClickListener { shareProfile(data, tvName) }

        // Works timeline, grouped by releaseYear
        llTimeline.removeAllViews()
        val works = data.works.orEmpty()
        if (works.isEmpty()) {
            tvSectionWorks.visibility = View.GONE
            hsvTimeline.visibility = View.GONE
            return
        }
        tvSectionWorks.visibility = View.VISIBLE
        hsvTimeline.visibility = View.VISIBLE

        // Example: works (2020, id 5), (2021, id 3), (2020, id 9) sort to (2021, 3), (2020, 9),
        // (2020, 5).
        val sortedWorks = works.sortedWith(
            compareByDescending<PersonProfileBean.PersonProfileWorkBean> { it.releaseYear }
                .thenByDescending { it.contentId }
        )

        // A year label is shown only on the first work of each year run; for the example order
        // this gives true, true, false.
        val showYearList = sortedWorks.mapIndexed { index, w ->
            if (index == 0) true else w.releaseYear != sortedWorks[index - 1].releaseYear
        }
        // Marks works followed by a work of the same year so their connecting lines join; the
        // example order gives false, true, false, and the last work is always false.
        val sameYearAsNextList = sortedWorks.mapIndexed { index, w ->
            index < sortedWorks.lastIndex && w.releaseYear == sortedWorks[index + 1].releaseYear
        }

        for (index in sortedWorks.indices) {
            val isFirst = index == 0
            val isLast = index == sortedWorks.lastIndex
            val showYear = showYearList[index]
            val sameYearAsNext = sameYearAsNextList[index]

            val node = createTimelineNode(
                parent = llTimeline,
                isFirst = isFirst,
                isLast = isLast,
                showYear = showYear,
                sameYearAsNext = sameYearAsNext,
                work = sortedWorks[index]
            )
            llTimeline.addView(node)
        }
    }

    /**
     * Hides both the progress bar and the content and shows the message in their place.
     */
    private fun showError(
        progress: ProgressBar,
        nsv: NestedScrollView,
        tvError: TextView,
        msg: String,
    ) {
        progress.visibility = View.GONE
        nsv.visibility = View.GONE
        tvError.visibility = View.VISIBLE
        tvError.text = msg
    }

    private fun dpToPx(dp: Int): Int {
        // Rounds to the nearest pixel; at density 2.75, 8 dp becomes 22 px.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    private fun translateGender(code: Int): String {
        // Codes 1 and 2 map to their labels; any other value, including 0, maps to the unknown
        // label.
        return when (code) {
            1 -> "男"
            2 -> "女"
            else -> "未知"
        }
    }

    /**
     * Returns an empty string for null or blank input; known career keys are matched
     * case-insensitively after trimming, and any other value is returned trimmed with its casing
     * unchanged.
     */
    private fun translateCareerType(raw: String?): String {
        val c = raw?.trim().orEmpty()
        if (c.isEmpty()) return ""
        val s = c.lowercase()
        return when (s) {
            "actor" -> "演员"
            "director" -> "导演"
            "writer" -> "编剧"
            "producer" -> "制片"
            "host" -> "主持"
            "guest" -> "嘉宾"
            "dubber" -> "配音"
            else -> c
        }
    }

    /**
     * Appends one label and value row to parent; both columns have width 0 so the 0.34 and 0.66
     * weights split the row about one third to two thirds.
     */
    private fun addInfoRow(parent: LinearLayout, label: String, value: String) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(8)
            }
        }

        val left = TextView(context).apply {
            text = label
            setTextColor(ContextCompat.getColor(context, R.color.app_fbt))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.34f
            )
        }

        val right = TextView(context).apply {
            // Blank values show a dash so that every row keeps a visible value.
            text = if (value.isBlank()) "—" else value
            setTextColor(ContextCompat.getColor(context, R.color.app_bt))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.66f
            )
        }

        row.addView(left)
        row.addView(right)
        parent.addView(row)
    }

    /**
     * Inflates one timeline column for a work. The year label and line margins depend on whether
     * the work starts or continues a year run, and a tap forwards the work's content id. isFirst
     * and isLast are accepted but are not read here.
     */
    private fun createTimelineNode(
        parent: LinearLayout,
        isFirst: Boolean,
        isLast: Boolean,
        showYear: Boolean,
        sameYearAsNext: Boolean,
        work: PersonProfileBean.PersonProfileWorkBean,
    ): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_actor_timeline_node, parent, false)

        val tvYear: TextView = view.findViewById(R.id.tv_timeline_year)
        val vLine: View = view.findViewById(R.id.v_timeline_line)
        val ivPoster: ImageView = view.findViewById(R.id.iv_timeline_poster)
        val tvBadge: TextView = view.findViewById(R.id.tv_timeline_badge)
        val tvTitle: TextView = view.findViewById(R.id.tv_timeline_title)

        val year = work.releaseYear
        // Years of 0 or below share a single fallback label, and since sorting is descending they
        // fall at the end of the timeline.
        tvYear.text = if (year > 0) year.toString() else "其它"

        val yearLp = tvYear.layoutParams as LinearLayout.LayoutParams
        val lineLp = vLine.layoutParams as LinearLayout.LayoutParams

        // The first work of a year gets a 44 dp year column and a 1 dp line offset; later works of
        // that year collapse the column to width 0 and drop the offset so the line runs on without
        // a gap.
        if (showYear) {
            tvYear.visibility = View.VISIBLE
            yearLp.width = dpToPx(44)
            lineLp.marginStart = dpToPx(1)
        } else {
            tvYear.visibility = View.GONE
            yearLp.width = 0
            lineLp.marginStart = 0
        }
        tvYear.layoutParams = yearLp

        vLine.visibility = View.VISIBLE
        // The 10 dp end margin leaves a break in the line only where the next work belongs to a
        // different year.
        lineLp.marginEnd = if (sameYearAsNext) 0 else dpToPx(10)
        vLine.layoutParams = lineLp

        val cover = work.coverImg?.trim().orEmpty()
        if (cover.isEmpty()) {
            // With no cover URL, the poster is left without a drawable and no Glide request is
            // started.
            ivPoster.setImageDrawable(null)
        } else {
            Glide.with(context.applicationContext)
                .load(cover)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                )
                .into(ivPoster)
        }

        val updateRemark = work.updateRemark?.trim().orEmpty()
        // The badge is shown only for a non-blank update remark and is otherwise removed from the
        // layout.
        if (updateRemark.isNotEmpty()) {
            tvBadge.visibility = View.VISIBLE
            tvBadge.text = updateRemark
        } else {
            tvBadge.visibility = View.GONE
        }

        tvTitle.text = work.title?.trim().orEmpty().ifEmpty { "—" }

        // Works with a content id of 0 or below ignore taps. For valid ids the sheet is dismissed
        // first and the callback is posted twice to the main looper, so it runs after the click
        // handler returns and after messages already queued ahead of each post.
        view.setOnClickListener {
            val contentId = work.contentId
            if (contentId <= 0) return@setOnClickListener
            dismiss()
            // Deliver the pick two main-loop turns after dismissing.
            Handler(Looper.getMainLooper()).post {
                Handler(Looper.getMainLooper()).post {
                    onWorkPick.invoke(contentId)
                }
            }
        }
        return view
    }

    private fun shareProfile(
        data: PersonProfileBean,
        tvName: TextView,
    ) {
        // Uses the displayed name, so an empty profile name is shared as the dash set in
        // bindProfile.
        val name = tvName.text.toString()
        val shareText = buildShareText(data, name)
        // A plain-text ACTION_SEND is wrapped in a chooser so the user picks the receiving app
        // each time.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        context.startActivity(Intent.createChooser(intent, "分享"))
    }

    /**
     * Builds five labelled lines (name, career, gender, birthday, birthplace), a blank line, and
     * then at most the first 800 characters of the trimmed biography; blank fields become a dash,
     * while gender always has a label from translateGender.
     */
    private fun buildShareText(
        data: PersonProfileBean,
        name: String,
    ): String {
        val career = translateCareerType(data.careerType)
        val gender = translateGender(data.gender)
        val birthday = data.birthday?.trim().orEmpty()
        val birthplace = data.birthplace?.trim().orEmpty()
        val bio = data.biography?.trim().orEmpty()
        return buildString {
            append(name).append('\n')
            append("职业：").append(if (career.isBlank()) "—" else career).append('\n')
            append("性别：").append(gender).append('\n')
            append("生日：").append(if (birthday.isBlank()) "—" else birthday).append('\n')
            append("出生地：").append(if (birthplace.isBlank()) "—" else birthplace).append('\n')
            append('\n')
            append(bio.take(800))
        }
    }

    private fun fillInfoRows(
        llMeta: LinearLayout,
        data: PersonProfileBean,
    ) {
        // Rows are rebuilt from scratch in a fixed order: name, career, gender, birthday,
        // birthplace.
        llMeta.removeAllViews()
        addInfoRow(llMeta, "姓名", data.name?.trim().orEmpty())
        addInfoRow(llMeta, "职业", translateCareerType(data.careerType))
        addInfoRow(llMeta, "性别", translateGender(data.gender))
        addInfoRow(llMeta, "生日", data.birthday?.trim().orEmpty())
        addInfoRow(llMeta, "出生地", data.birthplace?.trim().orEmpty())
    }

    /**
     * Has three cases: no biography shows a placeholder, a biography of 180 characters or fewer is
     * shown in full, and a longer one starts at five lines with a more button. The info section is
     * hidden while a long biography is collapsed and shown again when it is expanded.
     */
    private fun bindBio(
        tvBio: TextView,
        tvBioMore: TextView,
        rowBioCollapse: LinearLayout,
        tvBioCollapse: TextView,
        tvSectionMeta: TextView,
        llMeta: LinearLayout,
        biography: String,
    ) {
        fun setMetaVisible(show: Boolean) {
            tvSectionMeta.visibility = if (show) View.VISIBLE else View.GONE
            llMeta.visibility = if (show) View.VISIBLE else View.GONE
        }

        // Resets the collapse row and both listeners before choosing a case, so a rebind does not
        // keep handlers or visibility from an earlier, longer biography.
        rowBioCollapse.visibility = View.GONE
        tvBioCollapse.setOnClickListener(null)
        tvBioMore.setOnClickListener(null)

        val text = biography.trim()
        if (text.isEmpty()) {
            tvBio.text = "暂无简介"
            tvBio.maxLines = Int.MAX_VALUE
            tvBioMore.visibility = View.GONE
            setMetaVisible(true)
            return
        }

        // The limit is set before the length check, and the short case below then lifts it again.
        tvBio.maxLines = 5

        tvBio.text = text
        // The check counts characters, not rendered lines; for example, 150 characters are shown
        // in full, while 300 characters are cut to five lines even if they would fit in six.
        if (text.length <= 180) {
            tvBio.maxLines = Int.MAX_VALUE
            tvBioMore.visibility = View.GONE
            setMetaVisible(true)
            return
        }

        tvBioMore.visibility = View.VISIBLE
        tvBioMore.text = "更多"
        setMetaVisible(false)

        // Expanding removes the line limit, hides the more button, shows the info rows again and
        // reveals the collapse row.
        tvBioMore.setOnClickListener {
            tvBio.maxLines = Int.MAX_VALUE
            tvBioMore.visibility = View.GONE
            setMetaVisible(true)
            rowBioCollapse.visibility = View.VISIBLE
        }

        // Collapsing restores the five-line state set up above, so the two listeners can be
        // toggled back and forth any number of times.
        tvBioCollapse.setOnClickListener {
            tvBio.maxLines = 5
            tvBioMore.visibility = View.VISIBLE
            tvBioMore.text = "更多"
            setMetaVisible(false)
            rowBioCollapse.visibility = View.GONE
        }
    }
}
