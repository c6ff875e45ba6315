package settings;

public class Page {
}
