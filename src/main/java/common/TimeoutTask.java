package common;

public class TimeoutTask {
}
