package minimap;

public class HomeObserver {
}
