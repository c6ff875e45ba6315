package app.function;

import java.util.function.ToIntFunction;

import app.minimap.task.StackSnapshot;

/** Sort key of a stack: 0 display id, 1 stack id, 2 position (z-order on its display). */
public class TaskValueFunction implements ToIntFunction<StackSnapshot> {
    public final int code;

    public TaskValueFunction(int code) {
        this.code = code;
    }

    @Override
    public int applyAsInt(StackSnapshot s) {
        switch (code) {
            case 0: return s.displayId;
            case 1: return s.stackId;
            default: return s.position;
        }
    }
}
