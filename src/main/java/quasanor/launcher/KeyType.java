package quasanor.launcher;

/** 一种按键能设的动作：存进配置的值（keys）和显示的名字（labels）一一对应。 */
public final class KeyType {
    /** 屏幕上的主页键：home 跟系统一样，launcher 回到野菜桌面。 */
    public static final KeyType HOME = new KeyType(new String[] {"home", "launcher"}, new String[] {"跟系统一样", "回到野菜桌面"});

    public final String[] keys;
    public final String[] labels;

    public KeyType(String[] keys, String[] labels) {
        this.keys = keys;
        this.labels = labels;
    }

    /** Index of a stored value; unknown values count as the first. */
    public int indexOf(String key) {
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return i;
        return 0;
    }
}
