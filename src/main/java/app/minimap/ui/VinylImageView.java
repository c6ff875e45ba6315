package app.minimap.ui;

public class VinylImageView extends android.widget.ImageView{
}
