/*
 * Shows VIP order records in a RecyclerView, one item_vip_order row per record. setData replaces
 * the contents of one internal list and addData appends to it. getItemCount, getItem and
 * onBindViewHolder all read that same list. Each bind resolves a title and a status label with
 * fallbacks, then passes the six detail lines through bindLine. bindLine hides any line whose
 * value is blank and otherwise fills that line's format string.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VipOrderBean;

/**
 * Rows of the VIP order history (VipOrderHistoryActivity): package, status, order number, amount,
 * order and pay times, pay method and remark. Empty values hide their line.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * This list is owned by the adapter and never reassigned; getData returns this same list
     * object rather than a copy.
     */
    private final List<VipOrderBean.VipOrderItem> orders = new ArrayList<>();

    /** Replaces the rows with a copy of list (null clears them). */
    public void setData(List<VipOrderBean.VipOrderItem> list) {
        orders.clear();
        if (list != null) {
            orders.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends a copy of list (null or empty adds nothing). */
    public void addData(List<VipOrderBean.VipOrderItem> list) {
        if (list == null || list.isEmpty()) return;
        // start is read before appending so the inserted range begins at the old end; for example,
        // 10 rows plus 5 more gives notifyItemRangeInserted(10, 5).
        int start = orders.size();
        orders.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public List<VipOrderBean.VipOrderItem> getData() {
        return orders;
    }

    public VipOrderBean.VipOrderItem getItem(int position) {
        // An out-of-range position such as -1 or size() yields null instead of throwing.
        return position >= 0 && position < orders.size() ? orders.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        VipOrderBean.VipOrderItem item = orders.get(position);
        String title = item.getPackageName();
        // The title falls back from the package name to the group name, then to the default string
        // resource; a name that is only whitespace counts as missing.
        if (isBlank(title)) title = item.getGroupName();
        holder.title.setText(isBlank(title) ? holder.itemView.getContext().getString(R.string.order_default_title) : title);

        String statusText = item.getOrderStatusText();
        // The server's own status text wins; a local label is chosen from the numeric status only
        // when that text is blank.
        if (isBlank(statusText)) statusText = statusText(holder, item.getOrderStatus());
        holder.status.setText(statusText);
        // The colour depends only on the numeric status, so status 1 is painted as paid whatever
        // text was shown.
        holder.status.setTextColor(holder.itemView.getContext().getResources().getColor(
                item.getOrderStatus() == 1 ? R.color.order_status_paid : R.color.order_status_other));

        bindLine(holder.orderNo, R.string.order_no_format, item.getOrderCode());
        String price = item.getOrderPrice();
        bindLine(holder.amount, R.string.order_amount_format, isBlank(price) ? null : price);
        bindLine(holder.createTime, R.string.order_time_format, item.getOrderTimeFormat());
        bindLine(holder.payTime, R.string.order_pay_time_format, item.getOrderPayTimeFormat());
        bindLine(holder.payMethod, R.string.order_pay_method_format, item.getOrderPayType());
        bindLine(holder.remark, R.string.order_remark_format, item.getOrderRemarks());
    }

    private static String statusText(OrderViewHolder holder, int status) {
        // Status 1 maps to paid and 0 to unpaid; any other value, for example 2 or -1, maps to
        // closed.
        int res = status == 1 ? R.string.order_status_paid : status == 0 ? R.string.order_status_unpaid : R.string.order_status_closed;
        return holder.itemView.getContext().getString(res);
    }

    /**
     * Visibility is set in both branches because a recycled holder can still carry GONE from an
     * earlier row. The value becomes the format's single argument.
     */
    private static void bindLine(TextView view, int formatRes, String value) {
        if (isBlank(value)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(view.getContext().getString(formatRes, value));
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Each holder looks its eight views up once at creation and reuses them on every later bind.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView status;
        public TextView orderNo;
        public TextView amount;
        public TextView createTime;
        public TextView payTime;
        public TextView payMethod;
        public TextView remark;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_order_title);
            status = itemView.findViewById(R.id.tv_order_status_text);
            orderNo = itemView.findViewById(R.id.tv_order_no);
            amount = itemView.findViewById(R.id.tv_order_amount);
            createTime = itemView.findViewById(R.id.tv_order_create_time);
            payTime = itemView.findViewById(R.id.tv_order_pay_time);
            payMethod = itemView.findViewById(R.id.tv_order_pay_method);
            remark = itemView.findViewById(R.id.tv_order_remark);
        }
    }
}
