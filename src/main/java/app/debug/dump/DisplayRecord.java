package app.debug.dump;

/** 一个正在出声的播放器（InputHelper.listPlayers）：dumpPlayers 逐行输出这几项。 */
public final class DisplayRecord {
    /** 播放器编号（piid）。 */
    public int playerId;
    /** 所属应用包名。 */
    public String packageName;
    /** 音频用途（AudioAttributes usage）。 */
    public int usage;
    /** 播放器状态（2 表示在播）。 */
    public int state;
    /** 内容类型（AudioAttributes content type）。 */
    public int contentType;
    /** 所属应用 uid。 */
    public int uid;
}
