/*
 * Holds process-wide volatile slots for a skip backend and a seek-preview flag provider, which
 * outside code sets and players read; an unset slot yields null, or false for the preview flag.
 */
package cn.zentetra.av.play;

/**
 * 简单服务定位器：从业务层注入实现。无注入时返回 null。
 */
public final class AvServiceLocator {

    private static volatile SkipBackend sSkipBackend;
    private static volatile SeekPreviewConfigProvider sSeekPreviewConfigProvider;

    private AvServiceLocator() {}

    public static void setSkipBackend(SkipBackend backend) {
        sSkipBackend = backend;
    }

    public static SkipBackend getSkipBackend() {
        return sSkipBackend;
    }

    public interface SeekPreviewConfigProvider {
        boolean isSeekPreviewEnabled();
    }

    public static void setSeekPreviewConfigProvider(SeekPreviewConfigProvider provider) {
        sSeekPreviewConfigProvider = provider;
    }

    public static boolean isSeekPreviewEnabled() {
        // Reads the field once, so a concurrent reset to null cannot fall between the null check
        // and the call.
        SeekPreviewConfigProvider provider = sSeekPreviewConfigProvider;
        return provider != null && provider.isSeekPreviewEnabled();
    }
}
