package core;

public class ServiceConnector {
}
