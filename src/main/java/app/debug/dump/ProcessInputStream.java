package app.debug.dump;

public class ProcessInputStream {
}
