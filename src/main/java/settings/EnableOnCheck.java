package settings;

public class EnableOnCheck {
}
