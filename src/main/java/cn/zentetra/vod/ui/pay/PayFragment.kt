/*
 * Runs a pay screen that fetches storefront settings from the server and adapts the card-redeem
 * controls to them. loadData starts the request, and both the success and error paths end in
 * applyStorefront, which sets the shared cardEnabled flag and updates hints and labels. Taps on
 * the money and online-pay views validate the amount and open the membership screen. The card view
 * forwards the trimmed card key to the redeem screen only while cardEnabled is true.
 */
package cn.zentetra.vod.ui.pay

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import exception.ApiException
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2
import kotlin.text.isBlank
import kotlin.text.trim
import api.VodApi
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.UcPayStorefrontBean
import cn.zentetra.vod.ui.member.CardRedeemActivity
import cn.zentetra.vod.ui.member.MembershipActivity
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment

class PayFragment : BaseFragment() {

    /**
     * Starts true, so card redemption works before or without a storefront response; each
     * applyStorefront call rewrites it.
     */
    private var cardEnabled = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_pay
    }

    override fun bindListeners() {
        super.bindListeners()
        requireView().findViewById<TextView>(R.id.tvMoney).setOnClickListener { v: View -> submitAmount() }
        requireView().findViewById<TextView>(R.id.tvCard).setOnClickListener { v: View -> redeemCard() }
        requireView().findViewById<TextView>(R.id.tvOnlinePay).setOnClickListener { v: View? -> submitAmount() }
    }

    override fun loadData() {
        super.loadData()
        loadStorefront()
    }

    fun applyStorefront(bean: UcPayStorefrontBean?) {
        val setting = bean?.setting
        // A missing bean or setting counts as enabled, so the error path, which passes null, keeps
        // the card control visible and usable.
        cardEnabled = setting == null || setting.isRechargeCardEnabled
        val tvCard = requireView().findViewById<TextView>(R.id.tvCard)
        tvCard.setVisibility(if (cardEnabled) View.VISIBLE else View.GONE)
        // Hidden on every storefront result regardless of the settings.
        requireView().findViewById<TextView>(R.id.tvOnlinePay).setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.tvHit).setText(getString(R.string.pay_hit))
        // Blank server strings are treated like absent ones, leaving the layout's own hint and
        // button text in place.
        setting?.cardInputPlaceholder?.let { raw ->
            val value = if (raw.isBlank()) null else raw
            if (value != null) requireView().findViewById<EditText>(R.id.etCardPassword).setHint(value)
        }
        setting?.cardButtonText?.let { raw ->
            val value = if (raw.isBlank()) null else raw
            if (value != null) tvCard.setText(value)
        }
    }

    fun loadStorefront() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // With no service, nothing is requested and applyStorefront never runs, so cardEnabled
        // stays true and the layout defaults remain.
        if (ApiGuard.isNull(api)) return
        // On failure the defaults are applied as if no storefront settings exist
        RequestSubscriber.subscribeForFragment(this, api.getPayStorefront(), object : ApiCallback<UcPayStorefrontBean>() {
            override fun onSuccess(data: UcPayStorefrontBean) = applyStorefront(data)
            override fun onError(e: ApiException) = applyStorefront(null)
        })
    }

    fun redeemCard() {
        val cardKey = requireView().findViewById<EditText>(R.id.etCardPassword).text.trim().toString()
        // When the latest storefront result disabled cards, only a toast is shown and nothing is
        // launched.
        if (!cardEnabled) {
            ToastUtils2.showShort(requireContext(), "card redeem disabled")
            return
        }
        CardRedeemActivity.startWithCardKey(requireContext(), cardKey)
    }

    fun submitAmount() {
        val amount = requireView().findViewById<EditText>(R.id.etMoney).text.trim().toString()
        // Empty input skips the number check and goes straight to the membership screen; "12"
        // passes, while "1.5" or a value beyond Int range fails parsing, shows a toast and
        // returns.
        if (!TextUtils.isEmpty(amount)) {
            try { Integer.parseInt(amount) } catch (e: Exception) {
                ToastUtils2.showShort(requireContext(), "amount invalid")
                return
            }
        }
        MembershipActivity.launch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
