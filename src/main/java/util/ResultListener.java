package util;

/** Gets a JSON document twice: the cached copy (live = false), then the server's (live = true). */
public interface ResultListener {
    void onResult(String json, boolean live);
}
