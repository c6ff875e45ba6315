package settings;

public class UploadRequest {
}
