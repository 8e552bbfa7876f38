/*
 * Each invocation returns the shared player state manager, creating it first if needed.
 */
package cn.zentetra.vod.download

import app.player.PlayerStateManager

internal object PlayerStateManagerFactory : () -> PlayerStateManager {
    override fun invoke(): PlayerStateManager = PlayerStateManager.getOrCreateInstance()
}
