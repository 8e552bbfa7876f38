/*
 * Binds each discovered Lelink receiver to an item_cast_device row, showing its name and its IP
 * when one is known. Row taps go through a single optional listener, which can be set after
 * construction.
 */
package adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import cn.zentetra.vod.R;

/**
 * Rows of the cast device list (LeboCastActivity): each found receiver's name and address. A tap on a
 * row hands its device and position to the OnDeviceClickListener.
 */
public class DeviceListAdapter extends BaseQuickAdapter<LelinkServiceInfo, BaseViewHolder> {

    public interface OnDeviceClickListener {
        void onDeviceClick(LelinkServiceInfo device, int position);
    }

    private OnDeviceClickListener onDeviceClickListener;

    public DeviceListAdapter() {
        super(R.layout.item_cast_device);
        // The click hook is installed once and reads the listener field at tap time, so a listener
        // set or replaced later takes effect without rebinding; while it is null, taps are
        // ignored.
        setOnItemClickListener((adapter, view, position) -> {
            if (onDeviceClickListener != null) {
                onDeviceClickListener.onDeviceClick(getItem(position), position);
            }
        });
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.onDeviceClickListener = listener;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, LelinkServiceInfo item) {
        helper.setText(R.id.tv_device_name, item.getName());
        String ip = item.getIp();
        helper.setText(R.id.tv_device_ip, ip == null ? "" : ip);
        helper.setGone(R.id.tv_device_ip, ip != null && !ip.isEmpty());
    }
}
