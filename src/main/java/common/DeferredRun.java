package common;

public class DeferredRun {
}
