package app.minimap.task;

public class MapCoordinates {
}
