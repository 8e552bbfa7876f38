/*
 * Holds fixed timing, retry, cache and logging constants, and bundles some of them into three
 * immutable value holders for cache, parsing and the player. The default...Config methods are
 * instance methods, so callers reach them through the shared INSTANCE. Each call builds a fresh
 * holder from the current constants. The holders compare, hash and print by their field values,
 * and copy or copy$default derive a changed holder without touching the original. getTagsTitle is
 * the one member that reads runtime configuration rather than a constant.
 */
package app.config;

import org.jetbrains.annotations.NotNull;
import androidx.annotation.Nullable;

/**
 * 应用配置管理
 * 
 * 统一管理应用的各种配置参数，包括：
 * - 缓存配置
 * - 解析配置  
 * - 播放器配置
 * - 其他全局配置
 */
public final class AppConfig {
    
    /**
     * Both values are in milliseconds: 3600000 ms is 60 minutes for expiry, and 1800000 ms is 30
     * minutes between cleanups. Both feed defaultCacheConfig.
     */
    public static final long CACHE_EXPIRE_MS = 3600000L;
    public static final long CACHE_CLEANUP_MS = 1800000L;
    
    /**
     * Bounds a single parse attempt in milliseconds (30 s). It becomes ParseConfig.timeoutMs.
     */
    public static final long PARSE_TIMEOUT_MS = 30000L;
    
    /**
     * Together with PARSE_RETRY_DELAY_MS this forms the retry part of defaultParseConfig: up to 4
     * retries, 1000 ms apart.
     */
    public static final int PARSE_MAX_RETRIES = 4;
    public static final long PARSE_RETRY_DELAY_MS = 1000L;
    
    /**
     * Player timings in milliseconds. defaultPlayerConfig passes them in the order prepare,
     * buffer, switch delay, switch timeout, which differs from the order they are declared here.
     */
    public static final long PLAYER_SWITCH_DELAY_MS = 300L;      
    public static final long PLAYER_SWITCH_TIMEOUT_MS = 15000L;   
    public static final long PLAYER_PREPARE_TIMEOUT_MS = 10000L; 
    public static final long PLAYER_BUFFER_TIMEOUT_MS = 5000L;   
    
    /**
     * A general retry timeout in milliseconds, separate from the parse and player timeouts above.
     * None of the holders in this file use it.
     */
    public static final long RETRY_TIMEOUT_MS = 10000L;           
    
    /**
     * Heartbeat period and request timeout are both in milliseconds. MAX_RETRY_COUNT (3) is a
     * separate limit from PARSE_MAX_RETRIES (4).
     */
    public static final long HEARTBEAT_INTERVAL_MS = 5000L;       
    public static final long REQUEST_TIMEOUT_MS = 20000L;         
    public static final int MAX_RETRY_COUNT = 3;                   
    
    /**
     * Page load timeout in milliseconds (1.5 s).
     */
    public static final long PAGE_LOAD_TIMEOUT_MS = 1500L;        
    
    /**
     * Written as a Unicode escape sequence, so the literal carries no ASCII text.
     */
    @NotNull
    public static final java.lang.String DEFAULT_LABEL = "\u81ea\u52a8";
    
    /**
     * Cache size cap in items, plus a 1000 ms delay applied to cache writes.
     */
    public static final int MAX_CACHE_ITEMS = 100;               
    public static final long CACHE_WRITE_DELAY_MS = 1000L;       
    
    /**
     * Compile-time constants, so code that reads them gets the values inlined when it is compiled.
     */
    public static final boolean LOGGING_ENABLED = true;
    
    @NotNull
    public static final java.lang.String LOG_LEVEL = "DEBUG";
    
    /**
     * Shared instance through which the instance factory methods below are reached.
     */
    @NotNull
    public static final AppConfig INSTANCE = new AppConfig();
    
    /** Title of the all-tags dialog: the bootstrap "tag_filter" name, as "全部标签" by default. */
    @NotNull
    public static String getTagsTitle() {
        // When TagConfig has no configuration, the Chinese literal is returned instead, so the
        // result is never null.
        cn.zentetra.vod.bean.AppTagFilterConfigBean config = TagConfig.getTagConfig();
        return config != null ? config.getAllLabel() : "全部标签";
    }

    /**
     * Returns a new CacheConfig on every call. Mutating nothing, callers cannot affect each other
     * through the result.
     */
    @NotNull
    public final CacheConfig defaultCacheConfig() {
        return new CacheConfig(CACHE_EXPIRE_MS, CACHE_CLEANUP_MS);
    }
    
    /**
     * The argument order is timeout, retry count, retry delay, matching the ParseConfig
     * constructor.
     */
    @NotNull
    public final ParseConfig defaultParseConfig() {
        return new ParseConfig(PARSE_TIMEOUT_MS, PARSE_MAX_RETRIES, PARSE_RETRY_DELAY_MS);
    }
    
    /**
     * Returns a new PlayerConfig on every call.
     */
    @NotNull
    public final PlayerConfig defaultPlayerConfig() {
        return new PlayerConfig(PLAYER_PREPARE_TIMEOUT_MS, PLAYER_BUFFER_TIMEOUT_MS,
                PLAYER_SWITCH_DELAY_MS, PLAYER_SWITCH_TIMEOUT_MS);
    }
    
    /**
     * An immutable pair of cache timings. Both fields are public and final, so the getters and
     * componentN methods return the same values as direct field reads.
     */
    public static final class CacheConfig {
        public final long expireTimeMs;
        public final long cleanupIntervalMs;
        
        public CacheConfig(long expireTimeMs, long cleanupIntervalMs) {
            super();
            this.expireTimeMs = expireTimeMs;
            this.cleanupIntervalMs = cleanupIntervalMs;
        }
        
        /**
         * componentN returns the Nth constructor argument, in constructor order, so these
         * accessors allow positional access.
         */
        public final long component1() {
            return expireTimeMs;
        }
        
        public final long getExpireTimeMs() {
            return expireTimeMs;
        }
        
        public final long component2() {
            return cleanupIntervalMs;
        }
        
        public final long getCleanupIntervalMs() {
            return cleanupIntervalMs;
        }
        
        /**
         * Builds a new instance from the given values. The receiver's own values are ignored
         * unless copy$default supplies them.
         */
        @NotNull
        public final CacheConfig copy(long expireTimeMs, long cleanupIntervalMs) {
            return new CacheConfig(expireTimeMs, cleanupIntervalMs);
        }
        
        // 掩码中置位的参数改用当前实例的值
        public static CacheConfig copy$default(CacheConfig config, long expireTimeMs, long cleanupIntervalMs,
                                               int mask, Object marker) {
            // Example with mask 2: the bit-1 test fails, so the expireTimeMs argument is used,
            // while the bit-2 test passes, so config.cleanupIntervalMs is kept. A mask of 0 takes
            // every argument as given.
            return config.copy((mask & 1) != 0 ? config.expireTimeMs : expireTimeMs,
                    (mask & 2) != 0 ? config.cleanupIntervalMs : cleanupIntervalMs);
        }
        
        /**
         * Value equality: the same instance, or another CacheConfig whose two fields are both
         * equal. null and other types fall through the instanceof check to false.
         */
        @java.lang.Override()
        public boolean equals(@Nullable
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CacheConfig)) {
                return false;
            }
            CacheConfig config = (CacheConfig) other;
            if (expireTimeMs != config.expireTimeMs) {
                return false;
            }
            return cleanupIntervalMs == config.cleanupIntervalMs;
        }
        
        @java.lang.Override()
        public int hashCode() {
            // Uses the same fields as equals, so equal configs hash equally. For the defaults,
            // 3600000 * 31 + 1800000 = 113400000.
            return Long.hashCode(expireTimeMs) * 31 + Long.hashCode(cleanupIntervalMs);
        }
        
        @java.lang.Override()
        @NotNull
        public java.lang.String toString() {
            return "CacheConfig(expireTimeMs=" + expireTimeMs + ", cleanupIntervalMs=" + cleanupIntervalMs + ")";
        }
    }
    
    /**
     * An immutable set of parse settings: a per-attempt timeout, a retry count and a delay between
     * retries, with times in milliseconds.
     */
    public static final class ParseConfig {
        public final long timeoutMs;
        public final int maxRetryCount;
        public final long retryDelayMs;
        
        public ParseConfig(long timeoutMs, int maxRetryCount, long retryDelayMs) {
            super();
            this.timeoutMs = timeoutMs;
            this.maxRetryCount = maxRetryCount;
            this.retryDelayMs = retryDelayMs;
        }
        
        public final long component1() {
            return timeoutMs;
        }
        
        public final long getTimeoutMs() {
            return timeoutMs;
        }
        
        public final int component2() {
            return maxRetryCount;
        }
        
        public final int getMaxRetryCount() {
            return maxRetryCount;
        }
        
        public final long component3() {
            return retryDelayMs;
        }
        
        public final long getRetryDelayMs() {
            return retryDelayMs;
        }
        
        /**
         * Creates a fresh ParseConfig. The receiver is only consulted when the call comes through
         * copy$default.
         */
        @NotNull
        public final ParseConfig copy(long timeoutMs, int maxRetryCount, long retryDelayMs) {
            return new ParseConfig(timeoutMs, maxRetryCount, retryDelayMs);
        }
        
        // 掩码中置位的参数改用当前实例的值
        public static ParseConfig copy$default(ParseConfig config, long timeoutMs, int maxRetryCount,
                                               long retryDelayMs, int mask, Object marker) {
            // The mask bits map to the parameters in order: 1 is timeoutMs, 2 is maxRetryCount and
            // 4 is retryDelayMs. For example, mask 6 keeps the current retry count and delay and
            // takes only the new timeout.
            return config.copy((mask & 1) != 0 ? config.timeoutMs : timeoutMs,
                    (mask & 2) != 0 ? config.maxRetryCount : maxRetryCount,
                    (mask & 4) != 0 ? config.retryDelayMs : retryDelayMs);
        }
        
        /**
         * Compares all three fields, checking them in constructor order.
         */
        @java.lang.Override()
        public boolean equals(@Nullable
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ParseConfig)) {
                return false;
            }
            ParseConfig config = (ParseConfig) other;
            if (timeoutMs != config.timeoutMs) {
                return false;
            }
            if (maxRetryCount != config.maxRetryCount) {
                return false;
            }
            return retryDelayMs == config.retryDelayMs;
        }
        
        @java.lang.Override()
        public int hashCode() {
            // Hashes the fields in constructor order, combining them with a factor of 31 at each
            // step.
            return (Long.hashCode(timeoutMs) * 31 + Integer.hashCode(maxRetryCount)) * 31 + Long.hashCode(retryDelayMs);
        }
        
        @java.lang.Override()
        @NotNull
        public java.lang.String toString() {
            return "ParseConfig(timeoutMs=" + timeoutMs + ", maxRetryCount=" + maxRetryCount + ", retryDelayMs="
                    + retryDelayMs + ")";
        }
    }
    
    /**
     * An immutable set of player timeouts and delays in milliseconds. The constructor order is
     * prepare, buffer, switch delay, switch timeout.
     */
    public static final class PlayerConfig {
        public final long prepareTimeoutMs;
        public final long bufferTimeoutMs;
        public final long switchDelayMs;
        public final long switchTimeoutMs;
        
        public PlayerConfig(long prepareTimeoutMs, long bufferTimeoutMs, long switchDelayMs, long switchTimeoutMs) {
            super();
            this.prepareTimeoutMs = prepareTimeoutMs;
            this.bufferTimeoutMs = bufferTimeoutMs;
            this.switchDelayMs = switchDelayMs;
            this.switchTimeoutMs = switchTimeoutMs;
        }
        
        public final long component1() {
            return prepareTimeoutMs;
        }
        
        public final long getPrepareTimeoutMs() {
            return prepareTimeoutMs;
        }
        
        public final long component2() {
            return bufferTimeoutMs;
        }
        
        public final long getBufferTimeoutMs() {
            return bufferTimeoutMs;
        }
        
        public final long component3() {
            return switchDelayMs;
        }
        
        public final long getSwitchDelayMs() {
            return switchDelayMs;
        }
        
        public final long component4() {
            return switchTimeoutMs;
        }
        
        public final long getSwitchTimeoutMs() {
            return switchTimeoutMs;
        }
        
        @NotNull
        public final PlayerConfig copy(long prepareTimeoutMs, long bufferTimeoutMs, long switchDelayMs, long switchTimeoutMs) {
            return new PlayerConfig(prepareTimeoutMs, bufferTimeoutMs, switchDelayMs, switchTimeoutMs);
        }
        
        // 掩码中置位的参数改用当前实例的值
        public static PlayerConfig copy$default(PlayerConfig config, long prepareTimeoutMs, long bufferTimeoutMs,
                                                long switchDelayMs, long switchTimeoutMs, int mask, Object marker) {
            // Bits 1, 2, 4 and 8 select the current value for prepare, buffer, switch delay and
            // switch timeout respectively. For example, mask 15 reproduces the receiver's values
            // exactly.
            return config.copy((mask & 1) != 0 ? config.prepareTimeoutMs : prepareTimeoutMs,
                    (mask & 2) != 0 ? config.bufferTimeoutMs : bufferTimeoutMs,
                    (mask & 4) != 0 ? config.switchDelayMs : switchDelayMs,
                    (mask & 8) != 0 ? config.switchTimeoutMs : switchTimeoutMs);
        }
        
        /**
         * All four fields must match for two PlayerConfig values to be equal.
         */
        @java.lang.Override()
        public boolean equals(@Nullable
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PlayerConfig)) {
                return false;
            }
            PlayerConfig config = (PlayerConfig) other;
            if (prepareTimeoutMs != config.prepareTimeoutMs) {
                return false;
            }
            if (bufferTimeoutMs != config.bufferTimeoutMs) {
                return false;
            }
            if (switchDelayMs != config.switchDelayMs) {
                return false;
            }
            return switchTimeoutMs == config.switchTimeoutMs;
        }
        
        @java.lang.Override()
        public int hashCode() {
            // Folds the four field hashes in constructor order, multiplying by 31 between steps,
            // which keeps it consistent with equals.
            return ((Long.hashCode(prepareTimeoutMs) * 31 + Long.hashCode(bufferTimeoutMs)) * 31
                    + Long.hashCode(switchDelayMs)) * 31 + Long.hashCode(switchTimeoutMs);
        }
        
        @java.lang.Override()
        @NotNull
        public java.lang.String toString() {
            // Prints every field by name, for logs and debugging.
            return "PlayerConfig(prepareTimeoutMs=" + prepareTimeoutMs + ", bufferTimeoutMs=" + bufferTimeoutMs
                    + ", switchDelayMs=" + switchDelayMs + ", switchTimeoutMs=" + switchTimeoutMs + ")";
        }
    }
}
