package common;

public class ApiCompat {
}
