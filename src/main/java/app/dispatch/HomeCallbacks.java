package app.dispatch;

public class HomeCallbacks implements overlay.TileListener{
}
