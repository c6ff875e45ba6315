package app.function;

public class TaskValueFunction {
}
