/*
 * Binds each DeviceBean into an item_device row through convert, which BaseQuickAdapter calls for
 * each row it shows. The host passes the current device's fingerprint through setCurrentDeviceId,
 * and isCurrentDevice uses it together with the bean's own flag to set the current tag and the
 * logout visibility. The rename and logout clicks go to the DeviceClickListener with the bound
 * device and a position read at click time.
 */
package app.invite

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.DeviceBean

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows of the signed-in device list (DeviceManagementActivity): icon by device type, name, type
 * and model, last login time / IP / location, a "current device" tag and an online mark, with
 * rename and logout actions. The current device (isCurrent, or its fingerprint equal to the one
 * set by setCurrentDeviceId) cannot be logged out from here, so its logout action is hidden.
 */
class DeviceAdapter : BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.item_device) {

    /**
     * Gets the bound device and its adapter position, taken when the click happens and falling
     * back to the position at bind time.
     */
    interface DeviceClickListener {
        fun onRename(device: DeviceBean, position: Int)
        fun onLogout(device: DeviceBean, position: Int)
    }

    /**
     * Empty means no fingerprint is known, so only DeviceBean.isCurrent marks a row as current.
     */
    private var currentDeviceId: String = ""
    private var clickListener: DeviceClickListener? = null

    /**
     * A null id clears the fingerprint. Every row is rebound because any row's current tag and
     * logout visibility may change.
     */
    fun setCurrentDeviceId(deviceId: String?) {
        currentDeviceId = deviceId.orEmpty()
        notifyDataSetChanged()
    }

    fun setClickListener(listener: DeviceClickListener?) {
        clickListener = listener
    }

    /**
     * An empty currentDeviceId is never compared, so a device with an empty fingerprint is not
     * taken for the current one.
     */
    fun isCurrentDevice(device: DeviceBean): Boolean =
        device.isCurrent || (currentDeviceId.isNotEmpty() && device.deviceFingerprint == currentDeviceId)

    override fun convert(helper: BaseViewHolder, item: DeviceBean?) {
        // A null item binds nothing and leaves the row's views as they were.
        val device = item ?: return
        val current = isCurrentDevice(device)
        val context = helper.itemView.context

        helper.getView<ImageView>(R.id.iv_device_icon).setImageResource(
            when (device.deviceType) {
                5 -> R.drawable.ic_device_tv
                4 -> R.drawable.ic_device_computer
                else -> R.drawable.ic_device_mobile_small
            }
        )
        helper.setText(R.id.tv_device_name, device.deviceName)

        // Type label plus brand/model when known, e.g. "Android · Xiaomi 13".
        val model = listOfNotNull(device.deviceBrand, device.deviceModel)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // A non-empty deviceTypeName wins; otherwise the bean builds its own label.
        val typeLabel = device.deviceTypeName.ifEmpty { device.getDeviceTypeLabel() }
        val typeText = buildString {
            append(typeLabel)
            if (model.isNotEmpty()) append(" · ").append(model)
            // A version of "2.1" extends the label to "… · v2.1"; a blank or null version adds
            // nothing.
            if (!device.appVersion.isNullOrBlank()) append(" · v").append(device.appVersion)
        }
        helper.setText(R.id.tv_device_type, typeText)

        helper.setText(R.id.tv_login_time, context.getString(R.string.device_item_login_time_fmt, formatTime(context, device.lastLoginTime)))

        val ip = device.lastLoginIp.orEmpty()
        helper.setText(R.id.tv_login_ip, context.getString(R.string.device_item_login_ip_fmt, ip.ifEmpty { "—" }))
        // The text is set on every bind, with a dash when there is no IP, so a recycled row never
        // keeps another device's IP.
        helper.setGone(R.id.tv_login_ip, ip.isNotEmpty())

        val location = device.lastLocationText.orEmpty()
        helper.setText(R.id.tv_location, location)
        helper.setGone(R.id.tv_location, location.isNotBlank())

        helper.setGone(R.id.tv_current_tag, current)
        // Status 1 shows the online text in green; any other value shows offline in gray.
        helper.setText(
            R.id.tv_online_status,
            context.getString(if (device.status == 1) R.string.device_item_online else R.string.device_item_offline)
        )
        helper.setTextColor(
            R.id.tv_online_status,
            context.resources.getColor(if (device.status == 1) R.color.green else R.color.gray_999, null)
        )

        // The position at bind time, used only when the holder has no position at click time.
        val position = helper.adapterPosition
        helper.getView<TextView>(R.id.tv_rename).setOnClickListener {
            // The position is read when the click happens because rows may have moved since
            // binding. NO_POSITION falls back to the position at bind time.
            val pos = helper.adapterPosition.takeIf { it != androidx.recyclerview.widget.RecyclerView.NO_POSITION } ?: position
            clickListener?.onRename(device, pos)
        }
        val logout = helper.getView<TextView>(R.id.tv_logout)
        // Both cases are set on every bind, because a recycled holder may have shown the current
        // device before.
        logout.visibility = if (current) View.GONE else View.VISIBLE
        logout.setOnClickListener {
            val pos = helper.adapterPosition.takeIf { it != androidx.recyclerview.widget.RecyclerView.NO_POSITION } ?: position
            clickListener?.onLogout(device, pos)
        }
    }

    /** lastLoginTime is in epoch seconds; 0 or less means unknown. */
    private fun formatTime(context: android.content.Context, seconds: Long): String {
        // Seconds are multiplied by 1000 because Date takes milliseconds. The result is formatted
        // in the device's default locale and time zone.
        if (seconds <= 0) return context.getString(R.string.device_item_unknown)
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(seconds * 1000))
    }
}
