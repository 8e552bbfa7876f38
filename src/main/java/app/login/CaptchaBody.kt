/*
 * Copies captcha results from a JSON ticket string into a request body map. The ticket is parsed
 * once and checked against five field groups in a fixed order. Each complete group writes its own
 * fields plus a captchaProvider entry, so when several groups are complete, the later block's
 * provider value overwrites the earlier one. Blank tickets, tickets that are not JSON objects and
 * tickets that fail to parse leave the body unchanged.
 */
package app.login

import org.json.JSONObject

fun addCaptchaFields(body: MutableMap<String, Any>, ticket: String) {
    if (ticket.isBlank()) return
    val clean = ticket.trim()
    // Only tickets that look like a JSON object are parsed; a plain token string returns here with
    // no fields added.
    if (!clean.startsWith("{")) return

    try {
        val obj = JSONObject(ticket)

        // 内置验证码
        val builtinId = obj.optString("captchaId").takeIf { it.isNotBlank() }
        val builtinValue = obj.optString("captchaValue").takeIf { it.isNotBlank() }
        if (obj.optString("captchaProvider").takeIf { it.isNotBlank() } == "builtin") {
            if (builtinId != null && builtinValue != null) {
                body["captchaProvider"] = "builtin"
                body["captchaId"] = builtinId
                body["captchaValue"] = builtinValue
            }
        }

        // 极验 3
        val gt3Challenge = obj.optString("geetestChallenge").takeIf { it.isNotBlank() }
        val gt3Validate = obj.optString("geetestValidate").takeIf { it.isNotBlank() }
        val gt3Seccode = obj.optString("geetestSeccode").takeIf { it.isNotBlank() }
        // No captchaProvider check is made here: any ticket carrying all three non-blank geetest
        // fields is treated as geetest3.
        if (gt3Challenge != null && gt3Validate != null && gt3Seccode != null) {
            body["captchaProvider"] = "geetest3"
            body["geetestChallenge"] = gt3Challenge
            body["geetestValidate"] = gt3Validate
            body["geetestSeccode"] = gt3Seccode
        }

        // 极验 4
        val gt4Lot = obj.optString("gt4LotNumber").takeIf { it.isNotBlank() }
        val gt4Output = obj.optString("gt4CaptchaOutput").takeIf { it.isNotBlank() }
        val gt4Token = obj.optString("gt4PassToken").takeIf { it.isNotBlank() }
        val gt4Gen = obj.optString("gt4GenTime").takeIf { it.isNotBlank() }
        if (gt4Lot != null && gt4Output != null && gt4Token != null && gt4Gen != null) {
            body["captchaProvider"] = "geetest4"
            body["gt4LotNumber"] = gt4Lot
            body["gt4CaptchaOutput"] = gt4Output
            body["gt4PassToken"] = gt4Token
            body["gt4GenTime"] = gt4Gen
        }

        // 阿里云验证码
        val aliParam = obj.optString("captchaVerifyParam").takeIf { it.isNotBlank() }
        // The verify param is sent under a renamed key. For example,
        // {"captchaProvider":"aliyun","captchaVerifyParam":"p"} adds captchaProvider=aliyun and
        // aliyunCaptchaVerifyParam=p.
        if (obj.optString("captchaProvider") == "aliyun" && aliParam != null) {
            body["captchaProvider"] = "aliyun"
            body["aliyunCaptchaVerifyParam"] = aliParam
        }

        // 腾讯官方验证码
        if (obj.optString("captchaProvider") == "tencent-official") {
            // Unlike the builtin block, the id is trimmed and no value field is needed; a blank id
            // adds nothing.
            val id = obj.optString("captchaId").trim()
            if (id.length > 0) {
                body["captchaProvider"] = "tencent-official"
                body["captchaId"] = id
            }
        }

    } catch (e: Exception) {
        // 解析失败时忽略
    }
}
