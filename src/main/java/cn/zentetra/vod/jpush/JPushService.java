/*
 * Subclasses the JPush SDK's JCommonService without overriding anything.
 */
package cn.zentetra.vod.jpush;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
