package home;

/** 顶部状态栏：state 负数还没数据、0 隐藏、1 显示；高度由桌面量出来后写进来。 */
public class TopBarState {
    public static volatile int state = -1;
    /** 系统报的状态栏高度（px）。 */
    public static volatile int reportedHeight;
    /** 系统没报时桌面按标准高度自己留出的 px，0 表示没留。 */
    public static volatile int reservedHeight;
}
