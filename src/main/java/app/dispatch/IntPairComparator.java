package app.dispatch;

public class IntPairComparator {
}
