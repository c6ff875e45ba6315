package app.kit;

public class ViewKit {
}
