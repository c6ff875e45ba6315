package widget;

public class StatusBar {
}
