package app.minimap.ui;

public class CardClickListener {
}
