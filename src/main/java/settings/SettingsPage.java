package settings;

public class SettingsPage extends app.feedback.Page{
}
