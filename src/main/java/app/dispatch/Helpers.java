package app.dispatch;

public class Helpers {
}
