package settings;

public class PetPage extends settings.SettingsPage{
}
