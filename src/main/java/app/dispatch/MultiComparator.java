package app.dispatch;

public class MultiComparator {
}
