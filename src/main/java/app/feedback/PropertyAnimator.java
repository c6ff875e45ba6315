package app.feedback;

public class PropertyAnimator {
}
