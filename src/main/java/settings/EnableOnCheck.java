package settings;

import android.widget.Button;
import android.widget.CompoundButton;

/** Enables a dialog button only while a box is checked. */
public final class EnableOnCheck implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public EnableOnCheck(Button button) {
        this.button = button;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        if (button != null) button.setEnabled(checked);
    }
}
