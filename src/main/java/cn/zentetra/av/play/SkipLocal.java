/*
 * Keeps each site's skip mode and each episode's pending submission id in the av_skip_prefs
 * SharedPreferences file, opened with mode 0 (MODE_PRIVATE). Every method catches any Throwable,
 * so writes fail silently and reads fall back to null or 0. Save, get and clear of pending ids all
 * build their key through pendingKey, so the same site, episode and quality reach the same entry.
 */
package cn.zentetra.av.play;

import android.content.Context;

final class SkipLocal {
    private static final String KEY_MODE_PREFIX="mode_";
    private static final String KEY_PENDING_PREFIX="pending_";
    private static final String SP_NAME="av_skip_prefs";

    private SkipLocal(){}

    public static void clearPendingId(Context ctx,int siteId,int episode,String quality){
        try{
            ctx.getSharedPreferences(SP_NAME,0).edit().remove(pendingKey(siteId,episode,quality)).apply();
        }catch(Throwable ignore){}
    }

    public static String getMode(Context ctx,int siteId){
        try{ return ctx.getSharedPreferences(SP_NAME,0).getString(KEY_MODE_PREFIX+siteId,null);}catch(Throwable t){return null;}
    }

    /** 0 表示无 */
    public static int getPendingId(Context ctx, int siteId, int episode, String quality){
        // A read failure also returns 0, the same value as when no id is saved.
        try{
            return ctx.getSharedPreferences(SP_NAME,0).getInt(pendingKey(siteId,episode,quality),0);
        }catch(Throwable t){return 0;}
    }

    /**
     * A null quality becomes "default"; e.g. site 3, episode 12 with null quality gives
     * pending_3_12_default.
     */
    private static String pendingKey(int siteId,int episode,String quality){
        return KEY_PENDING_PREFIX+siteId+"_"+episode+"_"+(quality==null?"default":quality);
    }

    /**
     * Stores "manual" or "share", the same strings SkipConfig uses, but in this separate
     * preferences file.
     */
    public static void saveMode(Context ctx,int siteId,boolean manual){
        try{
            ctx.getSharedPreferences(SP_NAME,0).edit().putString(KEY_MODE_PREFIX+siteId,manual?"manual":"share").apply();
        }catch(Throwable ignore){}
    }

    public static void savePendingId(Context ctx,int siteId,int episode,String quality,int pendingId){
        try{
            ctx.getSharedPreferences(SP_NAME,0).edit().putInt(pendingKey(siteId,episode,quality),pendingId).apply();
        }catch(Throwable ignore){}
    }
}
