package quasanor.launcher;

public class HomeCompanyReceiver {
}
