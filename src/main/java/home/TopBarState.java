package home;

public class TopBarState {
}
