package cloud;

public class CloudClient {
}
