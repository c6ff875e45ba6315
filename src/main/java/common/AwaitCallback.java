package common;

public class AwaitCallback {
}
