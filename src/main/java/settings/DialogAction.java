package settings;

public class DialogAction {
}
