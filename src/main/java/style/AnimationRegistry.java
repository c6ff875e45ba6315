package style;

public class AnimationRegistry {
}
