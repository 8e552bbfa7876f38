package app.player

/**
 * A state of the player as [VideoPlaybackManager] publishes it: [IdleState], [LoadingState] or one
 * of the PlayerPlayback* states (prepared, buffering, playing, paused, error).
 */
interface PlaybackState

/** Nothing is loaded or playing. */
object IdleState : PlaybackState

/** A play URL is being resolved (parse task running). */
object LoadingState : PlaybackState
