/*
 * Shows the account's devices in a list and lets the user rename a device, unbind one, or sign out
 * everywhere else. On start, initView calls loadSessions, which fills three per-device maps from
 * the session list; loadDevices then fetches the devices, and showDevices turns each one into a
 * DeviceBean via toDeviceBean, sorts them and hands them to the adapter. toDeviceBean reads those
 * maps, so sessions must be loaded before devices are shown. Each successful rename, unbind or
 * sign-out-all calls loadSessions again, which clears the maps and reloads the whole screen.
 */
package cn.zentetra.vod.ui.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.VodApi
import app.invite.DeviceAdapter
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber
import app.session.DeviceInfo2
import app.session.DeviceLimitCache
import app.session.DrawableUtil
import app.session.RetrofitManager
import app.session.ToastUtils2
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.DeviceBean
import cn.zentetra.vod.bean.UcSessionItemBean
import cn.zentetra.vod.bean.UserDeviceItemBean
import com.blankj.utilcode.util.BarUtils
import exception.ApiException
import java.text.SimpleDateFormat
import java.util.Locale

class DeviceManagementActivity : BaseActivity() {

    private lateinit var backButton: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var statusBar: View
    private lateinit var logoutAllButton: TextView
    private lateinit var emptyView: TextView
    private lateinit var deviceStatsView: TextView
    private lateinit var adapter: DeviceAdapter
    /**
     * Holds the sorted beans last shown; confirmLogoutAll checks it to decide whether there is
     * anything to sign out.
     */
    private val devices = ArrayList<DeviceBean>()
    /**
     * Device fingerprint of this phone, resolved once in initView and passed to the adapter before
     * any data arrives.
     */
    private var currentDeviceId: String = ""

    /** deviceId -> sessionNo */
    private val deviceTypes = LinkedHashMap<String, String>()
    /** deviceId -> clientRegion，作为设备别名的备选 */
    private val deviceAliases = LinkedHashMap<String, String>()
    /** deviceId -> lastActiveAt，优先作为登录时间 */
    private val deviceNicknames = LinkedHashMap<String, String>()

    companion object {
        // Launches this screen with no extras, so every load starts from the network calls in
        // initView.
        fun start(context: Context) {
            val intent = Intent(context, DeviceManagementActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_device_management

    override fun isUseEventBus(): Boolean = false

    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        // Sizes the placeholder view to the system status bar height so the content starts below
        // the bar.
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusBarHeight
        statusBar.layoutParams = layoutParams

        backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        recyclerView = findViewById(R.id.rv_devices)
        logoutAllButton = findViewById(R.id.btn_logout_all)
        emptyView = findViewById(R.id.tv_empty)
        deviceStatsView = findViewById(R.id.tv_device_stats)
        DrawableUtil.setCornerRadius(logoutAllButton, 8f)

        // 获取当前设备标识
        currentDeviceId = DeviceInfo2.resolveFingerprint(this)

        // 设置 RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = DeviceAdapter()
        // Set before the adapter is attached and before any list is loaded.
        adapter.setCurrentDeviceId(currentDeviceId)
        recyclerView.adapter = adapter

        // 设置点击监听
        adapter.setClickListener(object : DeviceAdapter.DeviceClickListener {
            override fun onRename(device: DeviceBean, position: Int) {
                showRenameDialog(device)
            }

            override fun onLogout(device: DeviceBean, position: Int) {
                showLogoutDialog(device)
            }
        })

        // 优先加载会话，再加载设备列表
        loadSessions()
    }

    /**
     * 从 Session 接口获取会话列表，构建 deviceId → sessionNo / clientRegion / lastActiveAt 映射，
     * 完成后（无论成功或失败）加载设备列表。
     */
    private fun loadSessions() {
        // Clears all three maps before the request, so entries from an earlier load never leak
        // into a refresh.
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        deviceTypes.clear()
        deviceAliases.clear()
        deviceNicknames.clear()
        // The session callback shows no loading UI of its own; the loading subscriber comes with
        // the later device request.
        RequestSubscriber.subscribeForActivity(this, api.getSessionList(), object : ApiCallback<List<UcSessionItemBean>>() {
            // onNext forwards to onSuccess, so both entry points run the same handling.
            override fun onNext(data: List<UcSessionItemBean>) { onSuccess(data) }

            override fun onSuccess(data: List<UcSessionItemBean>) {
                // Skips sessions with an empty device id; when several sessions share a device id,
                // the later one in the list wins in each map.
                for (s in data) {
                    // deviceId → sessionNo
                    if (s.deviceIdValue.isNotEmpty() && s.sessionNoValue.isNotEmpty()) {
                        deviceTypes[s.deviceIdValue] = s.sessionNoValue
                    }
                    if (s.deviceIdValue.isNotEmpty()) {
                        // deviceId → clientRegion
                        if (!s.clientRegionValue.isBlank()) {
                            deviceAliases[s.deviceIdValue] = s.clientRegionValue
                        }
                        // deviceId → lastActiveAt（登录时间）
                        if (!s.lastActiveAtValue.isNullOrBlank()) {
                            deviceNicknames[s.deviceIdValue] = s.lastActiveAtValue!!
                        }
                    }
                }
                // Runs only after every session has been processed, so toDeviceBean sees complete
                // maps.
                loadDevices()
            }

            // A failed session request still loads devices; aliases and login times then fall back
            // to the device record's own fields.
            override fun onError(e: ApiException) { loadDevices() }
        })
    }

    private fun loadDevices() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(this, api.getDeviceList(), object : LoadingSubscriber<List<UserDeviceItemBean>>(this) {
            override fun onNext(data: List<UserDeviceItemBean>) { onSuccess(data) }

            override fun onSuccess(data: List<UserDeviceItemBean>) {
                showDevices(data)
            }

            override fun onError(e: ApiException) {
                // Uses the server message when it has one, otherwise a fixed text, then hides the
                // list and the stats line.
                ToastUtils2.showShort(this@DeviceManagementActivity, e.errorMessage ?: "获取设备列表失败")
                showEmptyState()
            }
        })
    }

    /**
     * 将 UserDeviceItemBean 转换为 DeviceBean。
     */
    private fun toDeviceBean(item: UserDeviceItemBean, fakeId: Int): DeviceBean {
        // The raw type is matched case-insensitively: "HarmonyOS" lowercases to "harmonyos" and
        // maps to 3, while any unmatched value maps to 4.
        val rawDeviceType = item.deviceType
        val type = when (rawDeviceType.lowercase()) {
            "1", "ios" -> 1
            "2", "app", "tablet", "android", "phone" -> 2
            "3", "鸿蒙", "harmony", "harmonyos" -> 3
            "5", "cn", "tv", "androidtv", "android_tv" -> 5
            else -> 4
        }
        // Code 4 keeps the raw string as its label, e.g. "Web" is shown as "Web"; only an empty
        // raw type falls back to the browser label.
        val typeName = when (type) {
            1 -> "iOS"
            2 -> "Android"
            3 -> "鸿蒙"
            5 -> "电视"
            else -> rawDeviceType.ifEmpty { "浏览器" }
        }
        // 别名：优先 location，其次会话中的 clientRegion
        var sessLocation: String? = item.locationText
        // A blank location counts as missing, so the elvis below can fall through to the session's
        // clientRegion.
        if (sessLocation.isNullOrBlank()) sessLocation = null
        val alias: String? = sessLocation ?: deviceAliases[item.deviceId]
        // 登录时间：优先使用 session 中的 lastActiveAt
        val loginTime: String? = deviceNicknames[item.deviceId]?.takeIf { !it.isBlank() } ?: item.lastLoginAt
        // deviceId is only the 1-based list position passed by showDevices; the server's device id
        // travels in deviceFingerprint and is what rename and unbind send.
        return DeviceBean(
            deviceId = fakeId,
            deviceName = item.deviceName.ifEmpty { "未知设备" },
            deviceType = type,
            deviceTypeName = typeName,
            deviceBrand = item.brand.ifEmpty { null },
            deviceModel = item.model.ifEmpty { null },
            null,
            appVersion = item.appVersion.ifEmpty { null },
            isTrusted = if (item.isTrusted) 1 else 0,
            null,
            null,
            lastLoginTime = parseLoginTime(loginTime),
            lastLoginIp = item.lastLoginIp.ifEmpty { null },
            null,
            null,
            lastLocationText = alias,
            1,
            status = if (item.onlineStatus) 1 else 0,
            isCurrent = item.isCurrent,
            deviceFingerprint = item.deviceId
        )
    }

    private fun parseLoginTime(raw: String?): Long {
        // Null, blank and unparseable input all give 0, which places the device last under
        // LoginTimeComparator.
        if (raw == null || raw.isBlank()) return 0
        return try {
            // Converts the parsed milliseconds to seconds: 1,700,000,000,000 ms becomes
            // 1,700,000,000. The pattern uses the device's default locale and time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(raw.trim())?.time?.div(1000) ?: 0
        } catch (e: Exception) {
            0
        }
    }

    private fun logoutAllDevices() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // The result body is ignored; only success or failure matters.
        RequestSubscriber.subscribeForActivity(this, api.logoutAllSessions(), object : LoadingSubscriber<Any?>(this) {
            override fun onNext(data: Any) { onSuccess(data) }

            override fun onSuccess(data: Any?) {
                // Success triggers a full reload so the list reflects the sessions that remain.
                ToastUtils2.showShort(this@DeviceManagementActivity, "已退出其它设备")
                loadSessions()
            }

            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@DeviceManagementActivity, e.errorMessage ?: "操作失败")
            }
        })
    }

    private fun removeDevice(deviceFingerprint: String, isCurrent: Boolean) {
        // Refuses to unbind the device currently in use without making any request.
        if (isCurrent) {
            ToastUtils2.showShort(this, "不能移除当前正在使用的设备")
            return
        }
        // Sends the fingerprint string, not the positional DeviceBean id.
        val params = mapOf("deviceId" to deviceFingerprint)
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(this, api.unbindDevice(params), object : LoadingSubscriber<Any?>(this) {
            override fun onNext(data: Any) { onSuccess(data) }

            override fun onSuccess(data: Any?) {
                ToastUtils2.showShort(this@DeviceManagementActivity, "设备已移除")
                loadSessions()
            }

            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@DeviceManagementActivity, e.errorMessage ?: "移除失败")
            }
        })
    }

    private fun renameDevice(deviceFingerprint: String, newName: String) {
        // newName arrives already trimmed and length-checked by showRenameDialog.
        val params = mapOf("deviceId" to deviceFingerprint, "deviceName" to newName)
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(this, api.renameDevice(params), object : LoadingSubscriber<Any?>(this) {
            override fun onNext(data: Any) { onSuccess(data) }

            override fun onSuccess(data: Any?) {
                ToastUtils2.showShort(this@DeviceManagementActivity, "重命名成功")
                // Reloads everything rather than patching the one row, so the list order and stats
                // are recomputed.
                loadSessions()
            }

            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@DeviceManagementActivity, e.errorMessage ?: "重命名失败")
            }
        })
    }

    private fun showDeviceList() {
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun showEmptyState() {
        emptyView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        // Unlike showDeviceList, this also hides the stats line; showDeviceStats makes it visible
        // again on the next non-empty load.
        deviceStatsView.visibility = View.GONE
    }

    override fun initListener() {
        super.initListener()
        backButton.setOnClickListener { finish() }
        logoutAllButton.setOnClickListener { confirmLogoutAll() }
    }

    private fun confirmLogoutAll() {
        // Empty only before the first non-empty load has filled the list.
        if (devices.isEmpty()) {
            ToastUtils2.showShort(this, "没有可移除的设备")
            return
        }
        AlertDialog.Builder(this, R.style.DeviceDialogTheme)
            .setTitle(R.string.logout_all_devices)
            .setMessage(R.string.logout_all_devices_confirm_msg)
            .setPositiveButton(R.string.dialog_ok) { dialog, _ ->
                logoutAllDevices()
                dialog.dismiss()
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showLogoutDialog(device: DeviceBean) {
        val builder = AlertDialog.Builder(this, R.style.DeviceDialogTheme)
        builder.setTitle("退出登录")
        builder.setMessage("退出登录后，\"${device.deviceName}\"保存的账号密码将被清空，需要重新登录，是否继续？")
        builder.setPositiveButton("确定") { dialog, _ ->
            removeDevice(device.deviceFingerprint ?: "", device.isCurrent)
            dialog.dismiss()
        }
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    private fun showRenameDialog(device: DeviceBean) {
        val builder = AlertDialog.Builder(this, R.style.DeviceDialogTheme)
        builder.setTitle("重命名设备")

        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Builds the dialog body in code: a vertical container padded by dimension resources,
            // holding the text field and a 2 px underline.
            val px = resources.getDimensionPixelSize(R.dimen.dp_25)
            val py = resources.getDimensionPixelSize(R.dimen.dp_10)
            setPadding(px, py, px, py)
        }

        val input = EditText(this).apply {
            setText(device.deviceName)
            // Puts the cursor after the existing name so the user can edit it straight away.
            setSelection(device.deviceName.length)
            hint = "请输入设备名称"
            setTextColor(resources.getColor(R.color.white, null))
            setHintTextColor(resources.getColor(R.color.app_bt9, null))
            // A transparent background removes the field's default underline; the View added below
            // draws one instead.
            setBackgroundColor(0)
            textSize = 16f
            setPadding(0, resources.getDimensionPixelSize(R.dimen.dp_10), 0, resources.getDimensionPixelSize(R.dimen.dp_10))
        }
        container.addView(input, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val underline = View(this).apply {
            setBackgroundColor(resources.getColor(R.color.app_bt9, null))
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 2
            )
        }
        container.addView(underline)

        builder.setView(container)

        builder.setPositiveButton("确定") { dialog, _ ->
            val newName = input.text.toString().trim()
            if (newName.isEmpty()) {
                ToastUtils2.showShort(this, "设备名称不能为空")
                // Returns without calling renameDevice, so no request is made for an invalid name.
                return@setPositiveButton
            }
            if (newName.length > 50) {
                ToastUtils2.showShort(this, "设备名称不能超过50个字符")
                return@setPositiveButton
            }
            renameDevice(device.deviceFingerprint ?: "", newName)
            dialog.dismiss()
        }

        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }

        // The dialog is created and shown first, because its buttons are only available after
        // that; the safe calls below cover a missing button.
        val dialog = builder.create()
        dialog.show()

        // 调整按钮宽度
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        // Both buttons get the same fixed width from a dimension resource and 14 sp text.
        val buttonWidth = resources.getDimensionPixelSize(R.dimen.dp_80)
        positiveButton?.layoutParams?.width = buttonWidth
        negativeButton?.layoutParams?.width = buttonWidth
        positiveButton?.textSize = 14f
        negativeButton?.textSize = 14f
    }

    private fun showDevices(deviceList: List<UserDeviceItemBean>) {
        // An empty response shows the empty state and returns without clearing devices or updating
        // the adapter.
        if (deviceList.isEmpty()) {
            showEmptyState()
            return
        }

        devices.clear()
        for (i in deviceList.indices) {
            // Passing i + 1 gives positional ids 1..n in server order, before sorting.
            devices.add(toDeviceBean(deviceList[i], i + 1))
        }

        // Sorts by the current-device flag first and only then by login time, so the current
        // device leads even with a login time of 0.
        val sortedDevices = devices.sortedWith(
            CurrentDeviceComparator().then(LoginTimeComparator())
        )
        // The sorted copy is written back into the same list, which is then handed to the adapter.
        devices.clear()
        devices.addAll(sortedDevices)

        adapter.setNewData(devices)
        showDeviceList()

        // 显示设备数量统计
        showDeviceStats(deviceList)
    }

    /**
     * 显示设备数量统计：已绑定数量与最大设备数
     */
    private fun showDeviceStats(data: List<UserDeviceItemBean>) {
        // Reads the limit from a local cache, not from this screen's requests.
        val cachedDeviceLimit = DeviceLimitCache.load()
        var max = "—"  // default placeholder
        // A cached limit of 0 or below keeps the dash: 3 devices with no limit show as 3 and "—",
        // while a limit of 5 shows 3 and 5.
        if (cachedDeviceLimit.maxDevices > 0) {
            max = cachedDeviceLimit.maxDevices.toString()
        }
        val boundCount = data.size
        deviceStatsView.text = getString(R.string.bound_devices_limit_fmt, boundCount, max)
        deviceStatsView.visibility = View.VISIBLE
    }

    /** 当前设备排在前面（true 在前） */
    private class CurrentDeviceComparator : Comparator<DeviceBean> {
        override fun compare(a: DeviceBean, b: DeviceBean): Int {
            // The arguments are swapped, so with false < true a current device compares as smaller
            // and sorts first.
            return compareValues(b.isCurrent, a.isCurrent)
        }
    }

    /** 登陆时间降序 */
    private inner class LoginTimeComparator : Comparator<DeviceBean> {
        override fun compare(a: DeviceBean, b: DeviceBean): Int {
            // Swapped arguments give newest first: 1,700,000,000 sorts before 1,600,000,000, and 0
            // (unknown) sorts last.
            return compareValues(b.lastLoginTime, a.lastLoginTime)
        }
    }
}
