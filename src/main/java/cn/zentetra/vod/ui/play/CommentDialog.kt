/*
 * Shows a bottom sheet for writing a comment. It fills in the title and any starting text, then
 * passes the trimmed text to the listener's onSubmit. It does not dismiss itself on submit. On
 * creation it asks the server for AI capabilities through an RxJava request, which is held in a
 * CompositeDisposable. The reply decides whether the @AI button is shown, and dismiss clears the
 * pending request. The emoji grid, keyboard handling and height toggle all work on etComment and
 * flip the emojiPanelVisible and expanded flags on each click. The sheet is kept expanded the
 * whole time.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.session.RetrofitManager
import api.VodApi
import cn.zentetra.vod.R
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.config.ThemeUtils

/**
 * A null context fails at once on the `!!`. An empty dialogTitle falls back to the default title
 * in onCreate, so the header is never blank.
 */
class CommentDialog(
    context: Context?,
    private val dialogTitle: String = "发表评论",
    private val initialText: String = "",
    private val listener: CommentListener? = null
) : BottomSheetDialog(context!!, R.style.BottomSheetDialogTheme) {

    /**
     * Only onSubmit has to be implemented, because onCancel and onPreview have empty defaults.
     * This class never calls either of them, not even from the cancel button.
     */
    interface CommentListener {
        fun onSubmit(commentText: String)
        fun onCancel() {}
        fun onPreview(message: String) {}
    }

    private lateinit var tvDialogTitle: TextView
    private lateinit var etComment: EditText
    private lateinit var btnEmoji: ImageView
    private lateinit var emojiContainer: FrameLayout
    /**
     * Both flags start false, and each click inverts one of them. They are never synced with the
     * keyboard or the layout from any other source.
     */
    private var emojiPanelVisible = false
    private var expanded = false

    /**
     * Holds the AI-capabilities request. Clearing it in dismiss stops the subscribe callbacks from
     * touching views after the dialog has closed.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    // 常用emoji表情列表
    private val emojiList = listOf(
        "😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆",
        "😉", "😊", "😋", "😎", "😍", "😘", "🥰", "😗",
        "😙", "😚", "🙂", "🤗", "🤩", "🤔", "🤨", "😐",
        "😑", "😶", "🙄", "😏", "😣", "😥", "😮", "🤐",
        "😯", "😪", "😫", "🥱", "😴", "😌", "😛", "😜",
        "😝", "🤤", "😒", "😓", "😔", "😕", "🙃", "🤑",
        "😲", "☹️"
    )

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_comment)

        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // ADJUST_RESIZE shrinks the window so the input stays above the keyboard. STATE_VISIBLE
        // asks for the keyboard as soon as the window gets focus.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        tvDialogTitle = findViewById<TextView>(R.id.tvDialogTitle)!!
        etComment = findViewById<EditText>(R.id.etComment)!!
        btnEmoji = findViewById<ImageView>(R.id.btnEmoji)!!
        val mentionAI: ImageView = findViewById<ImageView>(R.id.btnMentionAI)!!
        // 插入@AI：光标处加入文本
        mentionAI.setOnClickListener {
            // selectionStart is -1 when the field has no selection. Clamping it to 0 puts "@AI "
            // at the front in that case instead of throwing.
            val start = etComment.selectionStart.coerceAtLeast(0)
            etComment.text.insert(start, "@AI ")
        }

        // 运行时拉取AI图标URL并加载
        disposables.add(
            RetrofitManager.createJsonService(VodApi::class.java)
                .getAiCapabilities()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    val ok = res.isSuccess && res.data?.comment == true
                    // The button is shown only when the call succeeds and data.comment is true. A
                    // null data or null comment hides it.
                    if (ok) {
                        mentionAI.visibility = View.VISIBLE
                        val url = res.data?.commentUi?.buttonIconUrl?.trim().orEmpty()
                        if (url.isNotEmpty()) {
                            // A remote icon keeps its own colours. The bundled fallback is tinted
                            // with the primary icon colour, and the same drawable is used if the
                            // Glide load fails.
                            mentionAI.clearColorFilter()
                            Glide.with(context).load(url).fitCenter().error(R.drawable.ic_ai_letter).into(mentionAI)
                        } else {
                            mentionAI.setImageResource(R.drawable.ic_ai_letter)
                            mentionAI.setColorFilter(ContextCompat.getColor(context, R.color.color_icon_primary))
                        }
                    } else {
                        mentionAI.visibility = View.GONE
                        // Clears text that is nothing but the mention. For example, "@AI " trims
                        // to "@AI" and is emptied, while "@AI hello" is kept.
                        if (etComment.text.toString().trim() == "@AI") etComment.setText("")
                    }
                }, { _ ->
                    mentionAI.visibility = View.GONE
                    // A failed request is treated the same as an unsupported one: the button is
                    // hidden and a lone "@AI" is cleared.
                    if (etComment.text.toString().trim() == "@AI") etComment.setText("")
                })
        )
        val submitButton: TextView = findViewById<TextView>(R.id.btnSubmit)!!
        val cancelButton: TextView = findViewById<TextView>(R.id.btnCancel)!!
        // The submit button gets a solid theme-colour background with corners of 5dp converted to
        // pixels.
        val shape = GradientDrawable()
        shape.setColor(ThemeUtils.getThemeColor(context));
        shape.cornerRadius = dpToPx(5f).toFloat();
        submitButton.background = shape;
        btnExpand = findViewById<ImageView>(R.id.btnExpand)!!
        emojiContainer = findViewById<FrameLayout>(R.id.emojiContainer)!!
        val emojiRecyclerView: RecyclerView = findViewById<RecyclerView>(R.id.rvEmoji)!!

        // 设置标题
        tvDialogTitle.text = if (dialogTitle.isNotEmpty()) dialogTitle else "发表评论"

        // 设置初始文本
        if (initialText.isNotEmpty()) {
            // Puts the cursor after the prefilled text, so typing continues at the end.
            etComment.setText(initialText)
            etComment.setSelection(initialText.length)
        }

        // 设置按钮点击事件
        submitButton.setOnClickListener {
            // An empty or whitespace-only comment is still passed on as "". The dialog stays open,
            // so closing it is up to the listener.
            val commentText = etComment.text.toString().trim()
            listener?.onSubmit(commentText)
        }

        cancelButton.setOnClickListener {
            // Cancel only dismisses, and the dismiss override below releases the pending request.
            dismiss()
        }

        btnEmoji.setOnClickListener {
            toggleEmojiPanel()
        }

        btnExpand.setOnClickListener {
            toggleExpand()
        }

        // 设置表情网格
        setupEmojiGrid(emojiRecyclerView)

        // 获取BottomSheetBehavior并设置回调
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)

        // With collapsed skipped, the sheet moves straight from expanded to hidden.
        behavior.setSkipCollapsed(true)
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // 状态改变回调
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Any drag snaps the sheet back to expanded, so the user cannot drag it down.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // 滑动偏移回调
            }
        })

    }

    /**
     * Posting defers showKeyboard until etComment has been attached, so that focus and the input
     * request take effect. The dim sets the background overlay to half strength.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 显示键盘
        etComment.post {
            showKeyboard()
        }
        // 设置遮罩效果
        window?.setDimAmount(0.5f)
    }

    private fun showKeyboard() {
        etComment.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED requests the keyboard even without an explicit user tap. The sheet is then
        // re-expanded inside the design_bottom_sheet container.
        imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED)

        val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
        bottomSheet?.let {
            val behavior = BottomSheetBehavior.from(it)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    private fun setupEmojiGrid(recyclerView: RecyclerView) {
        // Eight columns: the 50 emojis fill six full rows and a seventh row of two.
        recyclerView.layoutManager = GridLayoutManager(context, 8)
        recyclerView.adapter = EmojiAdapter(emojiList) { emoji ->
            val cursorPosition = etComment.selectionStart
            // Inserts the tapped emoji at the cursor without moving focus or hiding the panel.
            etComment.text.insert(cursorPosition, emoji)
        }
    }

    private fun toggleEmojiPanel() {
        // Opening the panel hides the keyboard. Closing it refocuses the input and asks implicitly
        // for the keyboard back.
        emojiPanelVisible = !emojiPanelVisible

        if (emojiPanelVisible) {
            // 显示表情面板，隐藏键盘
            emojiContainer.visibility = View.VISIBLE
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(etComment.windowToken, 0)
        } else {
            // 隐藏表情面板，显示键盘
            emojiContainer.visibility = View.GONE
            etComment.requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Minimum height of the expanded input in dp. It applies only when 60% of the screen is
     * smaller than this.
     */
    private val collapsedHeightDp = 130

    /**
     * Adds 0.5 before truncating, so the result is rounded. For example, 5dp at density 2.75 gives
     * 13.75 + 0.5 = 14.25, which becomes 14px.
     */
    private fun dpToPx(dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    private lateinit var btnExpand: ImageView

    private fun toggleExpand() {
        expanded = !expanded
        val params = etComment.layoutParams
        if (expanded) {
            val displayMetrics = context.resources.displayMetrics
            val maxHeight = (displayMetrics.heightPixels * 0.6).toInt()
            // On a 2000px-tall screen at density 3, 60% gives 1200px against 130dp = 390px, so
            // 1200px is used. Collapsing goes back to WRAP_CONTENT.
            params.height = maxOf(maxHeight, (collapsedHeightDp * displayMetrics.density).toInt())

            btnExpand.setImageResource(R.drawable.ic_collapse)
            btnExpand.contentDescription = "收起"
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            btnExpand.setImageResource(R.drawable.ic_expand)
            btnExpand.contentDescription = "展开"
        }
        // Assigning the params back makes the view lay out again with the new height.
        etComment.layoutParams = params
    }

    override fun dismiss() {
        // Clears the subscriptions before the window goes away, for both cancel and programmatic
        // dismissal.
        disposables.clear()
        super.dismiss()
    }

    // Emoji适配器
    inner class EmojiAdapter(
        private val emojiList: List<String>,
        private val onEmojiClick: (String) -> Unit
    ) : RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            // Cells are built in code rather than inflated. The padding values are raw pixels, not
            // dp.
            val textView = TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                textSize = 24f
                setPadding(12, 12, 12, 12)
                setBackgroundResource(android.R.drawable.list_selector_background)
            }
            return EmojiViewHolder(textView)
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            val emoji = emojiList[position]
            (holder.itemView as TextView).text = emoji
            // A fresh listener is set on every bind, so a recycled cell always sends the emoji it
            // currently shows.
            holder.itemView.setOnClickListener {
                onEmojiClick(emoji)
            }
        }

        override fun getItemCount(): Int = emojiList.size

        inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
