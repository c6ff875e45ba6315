package util;

public class FrameUploader {
}
