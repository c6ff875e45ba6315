package core;

public class JobRunner {
}
