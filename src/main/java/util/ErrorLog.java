package util;

public class ErrorLog {
}
