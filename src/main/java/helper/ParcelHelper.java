package helper;

public class ParcelHelper {
}
