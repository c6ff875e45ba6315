package app.minimap.ui;

public class LabelView extends android.widget.TextView{
}
