package app.feedback;

public class RefreshTask {
}
