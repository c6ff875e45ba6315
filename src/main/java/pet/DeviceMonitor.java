package pet;

public class DeviceMonitor {
}
