package common;

public class ResultCallback {
}
