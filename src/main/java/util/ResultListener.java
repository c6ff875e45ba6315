package util;

public interface ResultListener {
}
