package common;

public class HomeRef {
}
