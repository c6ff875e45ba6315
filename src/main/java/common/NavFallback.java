package common;

public class NavFallback {
}
