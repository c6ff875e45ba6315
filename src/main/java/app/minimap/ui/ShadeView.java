package app.minimap.ui;

public class ShadeView extends android.view.View{
}
