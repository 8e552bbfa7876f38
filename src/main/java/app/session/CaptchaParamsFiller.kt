/*
 * Copies captcha results, given as a JSON string, into a request body map under the keys the
 * backend expects for each provider. Each provider block checks its own fields and writes only
 * when all are non-blank. A blank ticket, one not starting with '{', or invalid JSON leaves the
 * body untouched. The blocks run in fixed order and each writes captchaProvider, so if the JSON
 * holds fields for several providers, the last matching block sets captchaProvider while keys
 * written by earlier blocks stay in the map.
 */
package app.session

import org.json.JSONObject

object CaptchaParamsFiller {

    /**
     * 将验证码 JSON 中的参数写入请求体 Map（builtin / geetest3 / geetest4 / aliyun / 腾讯）。
     */
    fun putCaptchaParams(body: MutableMap<String, Any>, captchaTicket: String) {
        if (captchaTicket.isBlank()) return
        val raw = captchaTicket.trim()
        // Only object-shaped input is parsed; a plain string ticket adds nothing here.
        if (raw.startsWith("{")) {
            try {
                // Parses the untrimmed string. Malformed JSON throws here, before any key is
                // written, and the empty catch leaves the body as it was.
                val json = JSONObject(captchaTicket)
                val builtinId = json.optString("captchaId").takeIf { it.isNotBlank() }
                val builtinValue = json.optString("captchaValue").takeIf { it.isNotBlank() }
                // Builtin needs captchaProvider equal to builtin plus both id and value. optString
                // returns empty for a missing key, which takeIf turns into null.
                if (json.optString("captchaProvider").takeIf { it.isNotBlank() } == "builtin" && builtinId != null && builtinValue != null) {
                    body["captchaProvider"] = "builtin"
                    body["captchaId"] = builtinId
                    body["captchaValue"] = builtinValue
                }
                val geetestChallenge = json.optString("geetestChallenge").takeIf { it.isNotBlank() }
                val geetestValidate = json.optString("geetestValidate").takeIf { it.isNotBlank() }
                val geetestSeccode = json.optString("geetestSeccode").takeIf { it.isNotBlank() }
                // geetest3 is recognised by its three fields alone; captchaProvider in the JSON is
                // not checked.
                if (geetestChallenge != null && geetestValidate != null && geetestSeccode != null) {
                    body["captchaProvider"] = "geetest3"
                    body["geetestChallenge"] = geetestChallenge
                    body["geetestValidate"] = geetestValidate
                    body["geetestSeccode"] = geetestSeccode
                }
                val gt4LotNumber = json.optString("gt4LotNumber").takeIf { it.isNotBlank() }
                val gt4CaptchaOutput = json.optString("gt4CaptchaOutput").takeIf { it.isNotBlank() }
                val gt4PassToken = json.optString("gt4PassToken").takeIf { it.isNotBlank() }
                val gt4GenTime = json.optString("gt4GenTime").takeIf { it.isNotBlank() }
                // geetest4 likewise needs all four gt4 fields to be non-blank, regardless of the
                // provider name in the JSON.
                if (gt4LotNumber != null && gt4CaptchaOutput != null && gt4PassToken != null && gt4GenTime != null) {
                    body["captchaProvider"] = "geetest4"
                    body["gt4LotNumber"] = gt4LotNumber
                    body["gt4CaptchaOutput"] = gt4CaptchaOutput
                    body["gt4PassToken"] = gt4PassToken
                    body["gt4GenTime"] = gt4GenTime
                }
                // Either key name is accepted, but the value is always sent as
                // aliyunCaptchaVerifyParam.
                val aliyunVerify = json.optString("captchaVerifyParam").takeIf { it.isNotBlank() }
                    ?: json.optString("aliyunCaptchaVerifyParam").takeIf { it.isNotBlank() }
                if (json.optString("captchaProvider") == "aliyun" && aliyunVerify != null) {
                    body["captchaProvider"] = "aliyun"
                    body["aliyunCaptchaVerifyParam"] = aliyunVerify
                }
                if (json.optString("captchaProvider") == "tencent-official") {
                    // The Tencent ticket arrives in captchaId and is sent under both captchaId and
                    // captchaTicket. randstr is optional, and a blank ticket skips the whole
                    // block.
                    val ticket = json.optString("captchaId").trim()
                    val randstr = json.optString("captchaRandStr").trim()
                    if (ticket.isNotEmpty()) {
                        body["captchaProvider"] = "tencent-official"
                        body["captchaId"] = ticket
                        body["captchaTicket"] = ticket
                        if (randstr.isNotEmpty()) {
                            body["captchaRandStr"] = randstr
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }
}
