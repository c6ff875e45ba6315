package common;

public interface ProgressListener {
}
