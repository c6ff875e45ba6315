/*
 * Carries one immutable key string naming an image to decode ahead of use.
 */
package core;

/** 要预先解码的一张图：key 是图片文件路径。 */
public class PreloadItem {
    public final String key;

    public PreloadItem(String key) {
        this.key = key;
    }
}
