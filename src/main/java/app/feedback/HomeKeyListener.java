package app.feedback;

public class HomeKeyListener {
}
