package media;

/** When the last key reached the key-map service (uptimeMillis; set by TaskRunner 21). */
public class InputClock {
    public static volatile long lastEventTime;
}
