package config;

import java.util.ArrayList;
import java.util.List;

/** 桌面一个格子里放的东西：应用（pkg）、一条组件栏（bar）、单个组件（type 是组件名）或空着。 */
public class TaskConfig {
    public String type;
    public String pkg;
    public ArrayList<String> widgets = new ArrayList<>();

    /** 有 pkg 就是应用；多个组件是一条栏；一个组件用它自己的名字；都没有是空格子。 */
    public static TaskConfig of(List<String> widgets, String pkg) {
        TaskConfig t = new TaskConfig();
        if (widgets != null) t.widgets.addAll(widgets);
        t.pkg = pkg;
        if (pkg != null) t.type = "app";
        else if (t.widgets.size() > 1) t.type = "bar";
        else if (t.widgets.size() == 1) t.type = t.widgets.get(0);
        return t;
    }

    public boolean isBlank() {
        return type == null || type.isEmpty() || (isApp() && (pkg == null || pkg.isEmpty()));
    }

    public boolean isApp() {
        return "app".equals(type);
    }

    public boolean isBar() {
        return "bar".equals(type);
    }
}
