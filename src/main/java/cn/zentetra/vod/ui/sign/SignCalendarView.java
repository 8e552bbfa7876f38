/*
 * Shows one month as a vertical calendar: a year/month title above a 6×7 grid of day cells built
 * from the shared `calendar` field. `setSignData` swaps in the signed-day map and calls
 * `fillDays`, which clears the grid and rebuilds every cell. Each day is styled by precedence:
 * signed, then today, then all others in gray. `updateTitle` needs `monthTitle`, so it runs only
 * after inflation.
 */
package cn.zentetra.vod.ui.sign;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.DrawableUtil;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.SignInfoBean;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignCalendarView extends LinearLayout {

    public TextView monthTitle;
    public GridLayout gridCalendar;
    public Calendar calendar;
    /**
     * Keyed by the unpadded day-of-month string, such as "5"; only key presence is checked.
     */
    public Map<String, SignInfoBean.MonthSign> signedDays = new HashMap<>();

    public SignCalendarView(Context context) { this(context, null); }
    public SignCalendarView(Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }
    public SignCalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_sign_calendar, this, true);

        monthTitle = findViewById(R.id.tv_month_title);
        gridCalendar = findViewById(R.id.grid_calendar);

        // Starts at the current date; `updateTitle` must follow the `findViewById` calls because
        // it writes into `monthTitle`.
        calendar = Calendar.getInstance();
        updateTitle();
    }

    public void fillDays() {
        gridCalendar.removeAllViews();
        // Moving to the 1st changes the shared calendar, so `DAY_OF_WEEK` then gives the weekday
        // the month starts on.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // `DAY_OF_WEEK` is 1 for Sunday, so this gives a Sunday-first column from 0 to 6; a month
        // starting Wednesday (4) yields 3.
        int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Compares only the day-of-month number, not month or year.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // 6 rows x 7 columns; cells outside the month are empty placeholders
        for (int i = 0; i < 42; i++) {
            int row = i / 7;
            int col = i % 7;
            // With offset 3, cell 3 is day 1. The largest case is offset 6 plus 31 days, which
            // uses 37 of the 42 cells.
            int day = i - firstDayOfWeek + 1;
            if (day <= 0 || day > daysInMonth) {
                View emptyView = new View(getContext());
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Zero-size placeholders still take their row and column, which keeps later cells
                // aligned.
                params.width = 0;
                params.height = 0;
                params.rowSpec = GridLayout.spec(row, 1, 1f);
                params.columnSpec = GridLayout.spec(col, 1, 1f);
                gridCalendar.addView(emptyView, params);
                continue;
            }
            // Inflated without a parent; the layout params are attached at `addView`.
            View dayView = LayoutInflater.from(getContext()).inflate(R.layout.item_sign_calendar_day, null);
            TextView tvDay = dayView.findViewById(R.id.tv_day);
            View signdBgView = dayView.findViewById(R.id.view_signed_mark);
            tvDay.setText(String.valueOf(day));

            final String dayKey = String.valueOf(day);
            // The signed check comes first, so a signed today gets the filled background instead
            // of the stroke.
            if (signedDays.containsKey(dayKey)) {
                // 已签到
                tvDay.setBackground(DrawableUtil.createFilledBackground(getContext(), 18.f));
                tvDay.setTextColor(getResources().getColor(R.color.white));
                signdBgView.setVisibility(GONE);
            } else if (day == today) {
                // 今天
                tvDay.setBackground(DrawableUtil.createStrokeBackground(getContext(),  1f, 30.f));
                tvDay.setTextColor(getResources().getColor(R.color.white));
            } else if (day > today) {
                // 未来日期
                tvDay.setTextColor(getResources().getColor(android.R.color.darker_gray));
            } else {
                // 过去未签到
                tvDay.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with weight 1 makes the seven columns share the grid width equally.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.rowSpec = GridLayout.spec(row, 1, 1f);
            params.columnSpec = GridLayout.spec(col, 1, 1f);
            params.setMargins(2, 2, 2, 2);
            gridCalendar.addView(dayView, params);
        }
    }

    public final void updateTitle() {
        // `Calendar.MONTH` is zero-based, so January (0) prints as 1.
        String title = String.format(Locale.getDefault(), "%d年%d月",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        monthTitle.setText(title);
    }

    public void setSignData(Map<String, SignInfoBean.MonthSign> signedDays) {
        // A null map becomes empty, so `containsKey` in `fillDays` still works; the title is not
        // refreshed here.
        this.signedDays = signedDays != null ? signedDays : new HashMap<>();
        fillDays();
    }
}
