package config;

/** 悬浮球上的一个动作，按 id 区分（如 "system_home"、"garden_on"、"wifi_toggle"）。 */
public class BallAction {
    public final String id;

    public BallAction(String id) {
        this.id = id;
    }
}
