package app.debug.dump;

public interface DisplayHost {
}
